#!/usr/bin/env bash
# Starts the local MariaDB server (port 3306), loads the journal-scan database (jscan), and starts
# a second server on port 3307 that stands for a remote server to copy from; makes the account
# jscan / jscan on both.
set -e
service mariadb start >/dev/null 2>&1 || service mysql start
remote=/var/lib/mysql-remote
sock=/run/mysqld/remote.sock
if ! mysqladmin -uroot --socket=$sock ping >/dev/null 2>&1; then
  [ -d $remote/mysql ] || mariadb-install-db --user=mysql --datadir=$remote >/dev/null
  (mariadbd --user=mysql --datadir=$remote --port=3307 --socket=$sock --pid-file=/run/mysqld/remote.pid >/dev/null 2>&1 &)
  for i in $(seq 30); do mysqladmin -uroot --socket=$sock ping >/dev/null 2>&1 && break; sleep 1; done
fi
for s in /run/mysqld/mysqld.sock $sock; do
  for host in localhost 127.0.0.1; do
    mysql -uroot --socket=$s -e "CREATE USER IF NOT EXISTS 'jscan'@'$host' IDENTIFIED BY 'jscan';
      GRANT ALL PRIVILEGES ON *.* TO 'jscan'@'$host' WITH GRANT OPTION;"
  done
done
# the journal-scan database, its procedures and its sample data
mysql -uroot -e "CREATE DATABASE IF NOT EXISTS jscan"
mysql -uroot jscan < "$(dirname "$0")/jscan-schema.sql"
mysql -uroot jscan < "$(dirname "$0")/jscan-data.sql"
