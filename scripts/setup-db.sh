#!/usr/bin/env bash
# Run as root on Debian: installs mariadb-server when missing, starts it when it is not running and
# creates the approve database and user. Running it again changes nothing.
set -euo pipefail
if ! dpkg -s mariadb-server >/dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
service mariadb status >/dev/null 2>&1 || service mariadb start
mariadb -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS approve CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'approve'@'localhost' IDENTIFIED BY 'approve';
GRANT ALL PRIVILEGES ON approve.* TO 'approve'@'localhost';
SQL
