#!/usr/bin/env bash
# Installs MariaDB from Debian's packages if missing, starts it on 127.0.0.1:3306 and creates the
# database and login that the plug-in's default config.yml uses. A second call while it runs does no harm.
set -e
if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1; then
    apt-get update -q >/dev/null
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server >/dev/null
fi
if ! mysqladmin ping -h 127.0.0.1 -P 3306 --silent -uroot -proot >/dev/null 2>&1 && ! mysqladmin ping --silent >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    [ -d /var/lib/mysql/mysql ] || mysql_install_db --user=mysql >/dev/null
    (mysqld_safe --user=mysql --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &)
    for i in $(seq 60); do mysqladmin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -uroot -proot -h 127.0.0.1 -e "SELECT 1" >/dev/null 2>&1 || mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS guiplayershop_db;
ALTER USER 'root'@'localhost' IDENTIFIED VIA mysql_native_password USING PASSWORD('root') OR unix_socket;
CREATE USER IF NOT EXISTS 'root'@'127.0.0.1' IDENTIFIED BY 'root';
GRANT ALL PRIVILEGES ON *.* TO 'root'@'127.0.0.1' WITH GRANT OPTION;
FLUSH PRIVILEGES;
SQL
# The tests start many servers in one JVM, each with its own connection pool.
mysql -uroot -proot -h 127.0.0.1 -e "CREATE DATABASE IF NOT EXISTS guiplayershop_db; SET GLOBAL max_connections = 2000"
echo "MariaDB is running on 127.0.0.1:3306"
