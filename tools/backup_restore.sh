#!/bin/bash
# Backs up and restores the Pline PostgreSQL database; GlobalTools.databaseBackup and
# GlobalTools.databaseRestore run it.
#   backup_restore.sh backup  <name> <user> <password> <database> [<folder>]
#       dumps the database with pg_dump into <folder>/<name>.zip (default folder: <base>/download)
#   backup_restore.sh restore <name> <user> <password> <database>
#       loads <base>/tmp/<name>.zip, a zip made by backup, into the database with psql
# <base> is the folder above tools/, where the service runs. The server is PGHOST:PGPORT,
# 127.0.0.1:5432 unless set. Everything is printed to standard output, which the service logs.
exec 2>&1
usage() { echo "usage: $0 backup|restore <name> <user> <password> <database> [<folder>]"; exit 2; }
mode=${1:-}; name=$(basename "${2:-}"); user=${3:-}; db=${5:-}
export PGPASSWORD=${4:-} PGHOST=${PGHOST:-127.0.0.1} PGPORT=${PGPORT:-5432}
[ -n "$name" ] && [ -n "$user" ] && [ -n "$db" ] || usage
base=$(cd "$(dirname "$0")/.." && pwd)
work=$(mktemp -d) || exit 1
trap 'rm -rf "$work"' EXIT

case "$mode" in
backup)
    folder=${6:-$base/download}
    mkdir -p "$folder" || exit 1
    pg_dump -U "$user" -d "$db" --clean --if-exists --no-owner -f "$work/$name.sql" || exit 1
    (cd "$work" && zip -q "$name.zip" "$name.sql") || exit 1
    mv -f "$work/$name.zip" "$folder/$name.zip" || exit 1
    echo "Backup of $db written to $folder/$name.zip"
    ;;
restore)
    archive=$base/tmp/$name.zip
    unzip -q -o "$archive" -d "$work" || { echo "Cannot open $archive"; exit 1; }
    dump=$(find "$work" -type f -name '*.sql' | head -n 1)
    [ -n "$dump" ] || { echo "No SQL dump in $archive"; exit 1; }
    psql -U "$user" -d "$db" -q -v ON_ERROR_STOP=1 --single-transaction -f "$dump" >/dev/null || exit 1
    rm -f "$archive"
    echo "Database $db restored from $archive"
    ;;
*)
    usage
    ;;
esac
