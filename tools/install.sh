#!/usr/bin/env bash
# Installs what Pline needs on this machine, as root, from the repository root: the Debian packages
# the service runs (audio and fax conversion, Nginx with the sudo helper, ping, ifupdown for
# /etc/network/interfaces), the privileged Nginx helper, and the pline database on 127.0.0.1:5432.
set -euo pipefail
cd "$(dirname "$0")/.."
PACKAGES="ffmpeg sox ghostscript libtiff-tools nginx sudo iputils-ping ifupdown postgresql-client-common zip unzip"
missing=$(for p in $PACKAGES; do dpkg -s "$p" >/dev/null 2>&1 || echo "$p"; done)
if [ -n "$missing" ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi
install -D -m 0755 tools/nginx-manager /usr/lib/vendor-cti/nginx-manager
# The helper runs from the service's folder; Asterisk's keys lie under its runtime folder.
install -d -m 0755 /etc/vendor-cti
printf '%s\n' 'ASTERISK_KEYS_DIR=$(pwd)/runtime/base/etc/asterisk/keys' > /etc/vendor-cti/nginx-manager.conf
bash tools/setup-db.sh
