#!/bin/bash
# Installs an update package; AppControllers runs it for /app/update and /app/online-update with
# the name of the zip it saved in /tmp. The package's files are unpacked over the base folder
# (the one above tools/, where the service runs), then the service is restarted through systemd
# (unit PLINE_SERVICE, default "pline"). Everything is printed to standard output, which
# AppControllers shows as the update log; the exit code is the restart's when the files went in.
#   update.sh <file name in /tmp>
exec 2>&1
name=$(basename "${1:-}")
archive=/tmp/$name
base=$(cd "$(dirname "$0")/.." && pwd)
[ -n "$name" ] && [ -f "$archive" ] || { echo "Update file $archive not found"; exit 1; }
work=$(mktemp -d) || exit 1
trap 'rm -rf "$work" "$archive"' EXIT

echo "Unpacking $name"
unzip -q -o "$archive" -d "$work" || { echo "The update file is not a valid zip archive"; exit 1; }
echo "Copying files into $base"
cp -a "$work"/. "$base"/ || { echo "Copying the update files failed"; exit 1; }
chmod 0755 "$base"/tools/* 2>/dev/null
echo "Restarting service ${PLINE_SERVICE:-pline}"
systemctl restart "${PLINE_SERVICE:-pline}"
status=$?
[ $status -eq 0 ] || echo "Service restart failed (exit code $status); restart the service by hand"
exit $status
