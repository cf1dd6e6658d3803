#!/usr/bin/env bash
# Stops what start.sh started: the Node process (by its pid file) and the PostgreSQL cluster.
set -uo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PGDATA="${BASIRLY_PGDATA:-${TMPDIR:-/tmp}/basirly-pg-$(printf %s "$DIR" | md5sum | cut -c1-8)}"
PID_FILE="$DIR/.data/server.pid"
if [ -f "$PID_FILE" ]; then
  pid="$(cat "$PID_FILE")"
  if kill -0 "$pid" 2>/dev/null; then
    kill "$pid"; for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
    kill -9 "$pid" 2>/dev/null || true
  fi
  rm -f "$PID_FILE"
fi
PGBIN="$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1)"
if [ -s "$PGDATA/PG_VERSION" ] && [ -x "$PGBIN/pg_ctl" ]; then
  if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$PGBIN/pg_ctl" -D "$PGDATA" -m fast stop >/dev/null 2>&1 || true
  else "$PGBIN/pg_ctl" -D "$PGDATA" -m fast stop >/dev/null 2>&1 || true; fi
fi
echo "stand-ins stopped"
