#!/usr/bin/env bash
# Starts what the program and its tests need, where it is not running yet: a MariaDB instance with
# case-insensitive table names (own data folder and port), Redis and the Mosquitto MQTT broker.
set -u
DATA=${MAKE_DB_DIR:-/tmp/sytenix-mariadb}
PORT=${MAKE_DB_PORT:-3307}
ping_db() { mariadb-admin --no-defaults -uroot -h127.0.0.1 -P"$PORT" ping >/dev/null 2>&1; }
if ! ping_db; then
  if [ ! -d "$DATA/mysql" ]; then
    mkdir -p "$DATA"
    mariadb-install-db --no-defaults --datadir="$DATA" --user="$(id -un)" \
      --auth-root-authentication-method=normal >"$DATA/install.log" 2>&1 || { cat "$DATA/install.log"; exit 1; }
  fi
  nohup mariadbd --no-defaults --datadir="$DATA" --port="$PORT" --bind-address=127.0.0.1 \
    --socket="$DATA/mysqld.sock" --pid-file="$DATA/mysqld.pid" --user="$(id -un)" \
    --lower-case-table-names=1 --max-connections=500 --character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci \
    >"$DATA/server.log" 2>&1 &
  for _ in $(seq 60); do ping_db && break; sleep 1; done
  ping_db || { cat "$DATA/server.log"; exit 1; }
fi
redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 || redis-server --daemonize yes --bind 127.0.0.1 --port 6379 --save "" --appendonly no
if ! (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null; then
  mosquitto -d -p 1883 2>/dev/null || mosquitto -d -c /etc/mosquitto/mosquitto.conf
  sleep 1
fi
exit 0
