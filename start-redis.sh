#!/usr/bin/env bash
# Starts the Redis that the tests and the trial programs use, on 127.0.0.1 only and keeping
# nothing on disk: a single server on port 6379 and a three-node Redis Cluster on 7000-7002.
# Installs Debian's redis-server first where it is missing. Running it again does no harm.
set -e
if ! command -v redis-server >/dev/null || ! command -v redis-cli >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y redis-server
fi
up() { [ "$(redis-cli -p "$1" ping 2>/dev/null)" = PONG ]; }
start() { redis-server --bind 127.0.0.1 --port "$@" --save '' --appendonly no --daemonize yes; }
up 6379 || start 6379
for port in 7000 7001 7002; do
	up $port || start $port --cluster-enabled yes --dir "${dir:=$(mktemp -d)}" --cluster-config-file "nodes-$port.conf"
done
for i in $(seq 50); do
	up 6379 && up 7000 && up 7001 && up 7002 && break
	sleep 0.2
done
if redis-cli -p 7000 cluster info | grep -q '^cluster_slots_assigned:0'; then
	redis-cli --cluster create 127.0.0.1:7000 127.0.0.1:7001 127.0.0.1:7002 --cluster-replicas 0 --cluster-yes
fi
for i in $(seq 100); do
	redis-cli -p 7000 cluster info | grep -q '^cluster_state:ok' && exit 0
	sleep 0.2
done
echo "Redis Cluster on 127.0.0.1:7000-7002 is not ok" >&2
exit 1
