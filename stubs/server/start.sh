#!/usr/bin/env bash
# Starts the local stand-ins (README.md): PostgreSQL, Parse Server + the HTTP service (one Node process),
# then seeds them. Idempotent: a second call finds everything running and only re-checks the seed.
# Needs: Debian's postgresql (initdb/pg_ctl), Node 20 + npm. Works as root (the cluster then runs as
# the "postgres" user) or as any other user. No input is read.
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
cd "$DIR"
PARSE_PORT="${PARSE_PORT:-1337}"
SERVICE_PORT="${SERVICE_PORT:-8090}"
PG_PORT="${PG_PORT:-5433}"
DATA="$DIR/.data"
# The cluster lives in a temp folder that the postgres user can reach, one per checkout.
PGDATA="${BASIRLY_PGDATA:-${TMPDIR:-/tmp}/basirly-pg-$(printf %s "$DIR" | md5sum | cut -c1-8)}"
mkdir -p "$DATA" "$DIR/.outbox"

cat > "$DIR/env.sh" <<ENV
# Written by stubs/server/start.sh: the app's settings for the local stand-ins (source this file).
export BASIRLY_API_URL=http://127.0.0.1:$PARSE_PORT/parse/
export BASIRLY_APP_ID_1=basirly
export BASIRLY_APP_ID_2=-local
export BASIRLY_CLIENT_KEY_1=client
export BASIRLY_CLIENT_KEY_2=-key-local
export BASIRLY_MASTER_KEY=master-key-local
export BASIRLY_ONESIGNAL_ID=local-onesignal
export BASIRLY_MP_SECRET=local-mp-secret
export BASIRLY_SERVICE_URL=http://127.0.0.1:$SERVICE_PORT/
export BASIRLY_OUTBOX_URL=http://127.0.0.1:$PARSE_PORT/outbox
ENV
# shellcheck disable=SC1091
. "$DIR/env.sh"

# ---- PostgreSQL
PGBIN="$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1)"
[ -x "$PGBIN/initdb" ] || PGBIN="$(dirname "$(command -v initdb || command -v pg_ctl || echo /nonexistent/x)")"
[ -x "$PGBIN/initdb" ] || { echo "start.sh: PostgreSQL not found (apt-get install postgresql)" >&2; exit 1; }
as_pg() {
  if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}
if [ "$(id -u)" = 0 ] && ! id postgres >/dev/null 2>&1; then
  echo "start.sh: running as root needs the 'postgres' user (package postgresql)" >&2; exit 1
fi
if [ ! -s "$PGDATA/PG_VERSION" ]; then
  mkdir -p "$PGDATA"
  [ "$(id -u)" = 0 ] && chown postgres: "$PGDATA"
  chmod 700 "$PGDATA"
  as_pg "$PGBIN/initdb" -D "$PGDATA" -U postgres --auth=trust -E UTF8 --locale=C.UTF-8 >"$DATA/initdb.log" 2>&1 \
    || { cat "$DATA/initdb.log" >&2; exit 1; }
fi
if ! as_pg "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
  as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -w -t 60 -l "$PGDATA/server.log" \
    -o "-p $PG_PORT -k $PGDATA -c listen_addresses=127.0.0.1" start >/dev/null \
    || { cat "$PGDATA/server.log" >&2; exit 1; }
fi
psql_pg() { as_pg "$PGBIN/psql" -h 127.0.0.1 -p "$PG_PORT" -U postgres -v ON_ERROR_STOP=1 -qtA "$@"; }
if [ "$(psql_pg -c "SELECT 1 FROM pg_roles WHERE rolname='basirly'")" != 1 ]; then
  psql_pg -c "CREATE ROLE basirly LOGIN PASSWORD 'basirly'"
fi
if [ "$(psql_pg -c "SELECT 1 FROM pg_database WHERE datname='basirly'")" != 1 ]; then
  psql_pg -c "CREATE DATABASE basirly OWNER basirly"
fi
export DATABASE_URI="postgres://basirly:basirly@127.0.0.1:$PG_PORT/basirly"

# ---- Node packages (from the lock file only)
if [ ! -d "$DIR/node_modules/parse-server" ]; then
  (cd "$DIR" && npm ci --no-audit --no-fund --loglevel=error)
fi

# ---- Server
up() { node -e 'Promise.all([fetch(process.argv[1]), fetch(process.argv[2], {method: "POST", body: "{}"})])
  .then(r => process.exit(r.every(x => x.ok) ? 0 : 1), () => process.exit(1))' \
  "http://127.0.0.1:$PARSE_PORT/parse/health" "http://127.0.0.1:$SERVICE_PORT/api/GetConfigurations"; }
if ! up; then
  if [ -f "$DATA/server.pid" ] && kill -0 "$(cat "$DATA/server.pid")" 2>/dev/null; then
    kill "$(cat "$DATA/server.pid")" 2>/dev/null || true; sleep 1
  fi
  (cd "$DATA" && PARSE_PORT="$PARSE_PORT" SERVICE_PORT="$SERVICE_PORT" OUTBOX_DIR="$DIR/.outbox" \
    exec setsid nohup node "$DIR/index.js") >>"$DATA/server.log" 2>&1 </dev/null &
  echo $! >"$DATA/server.pid"
  for _ in $(seq 1 120); do up && break; sleep 0.5; done
  up || { echo "start.sh: the server did not answer; last log lines:" >&2; tail -30 "$DATA/server.log" >&2; exit 1; }
fi

# ---- Seed (idempotent, through the REST API)
node "$DIR/seed.js"

cat <<MSG
Stand-ins are up (loopback only):
  Parse Server   $BASIRLY_API_URL   app id $BASIRLY_APP_ID_1$BASIRLY_APP_ID_2, client key $BASIRLY_CLIENT_KEY_1$BASIRLY_CLIENT_KEY_2
  HTTP service   ${BASIRLY_SERVICE_URL}api/
  files by name  http://127.0.0.1:$PARSE_PORT/files-by-name/<name>
  outbox         $BASIRLY_OUTBOX_URL   (files in $DIR/.outbox)
  settings       . $DIR/env.sh
  PostgreSQL     127.0.0.1:$PG_PORT (data $PGDATA)
MSG
