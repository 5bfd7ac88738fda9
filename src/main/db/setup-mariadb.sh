#!/usr/bin/env bash
# Starts the local MariaDB server and makes the account the project's programs and tests use
# (jscan / jscan, on localhost).
set -e
service mariadb start >/dev/null 2>&1 || service mysql start
for host in localhost 127.0.0.1; do
  mysql -uroot -e "CREATE USER IF NOT EXISTS 'jscan'@'$host' IDENTIFIED BY 'jscan';
    GRANT ALL PRIVILEGES ON *.* TO 'jscan'@'$host' WITH GRANT OPTION;"
done
