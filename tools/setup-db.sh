#!/usr/bin/env bash
# Creates the pline database on 127.0.0.1:5432 when it is missing, with the sequence that the
# tbl_cdr id column draws from (JPA makes the tables, but creates that sequence only after them).
set -euo pipefail
PSQL="psql -h 127.0.0.1 -p 5432 -U postgres -v ON_ERROR_STOP=1 -q"
$PSQL -tAc "SELECT 1 FROM pg_database WHERE datname = 'pline'" | grep -q 1 || $PSQL -c "CREATE DATABASE pline"
$PSQL -d pline -c "CREATE SEQUENCE IF NOT EXISTS tbl_cdr_asterisk_id_seq"
