#!/usr/bin/env bash
# Starts MariaDB (Debian's mariadb-server, installed here if missing) on localhost, standing in for
# Doris, and creates the database, user and tables of agent/conf/ezdb.sql. Safe to run again.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
if [ ! -x /usr/sbin/mariadbd ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server
fi
if ! mysqladmin ping > /dev/null 2>&1; then
  service mariadb start
fi
mysql < "$here/../agent/conf/ezdb.sql"
echo "MariaDB is up on localhost:3306 with database ezdb"
