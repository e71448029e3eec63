#!/usr/bin/env bash
# Installs (Debian packages) and starts the services the program and its tests use: MariaDB and Redis on localhost.
set -euo pipefail
if ! command -v mysqld >/dev/null || ! command -v redis-server >/dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server redis-server
fi
redis-cli ping >/dev/null 2>&1 || redis-server --daemonize yes --bind 127.0.0.1 --dir /tmp
mysqladmin ping >/dev/null 2>&1 || service mariadb start
for i in $(seq 1 30); do mysqladmin ping >/dev/null 2>&1 && redis-cli ping >/dev/null 2>&1 && break; sleep 1; done
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS dbtool;
CREATE USER IF NOT EXISTS 'dbtool'@'localhost' IDENTIFIED BY 'dbtool';
CREATE USER IF NOT EXISTS 'dbtool'@'127.0.0.1' IDENTIFIED BY 'dbtool';
GRANT ALL ON *.* TO 'dbtool'@'localhost';
GRANT ALL ON *.* TO 'dbtool'@'127.0.0.1';
SQL
