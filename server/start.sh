#!/usr/bin/env bash
# start.sh - starts the local Puddl backend: PostgreSQL (Debian cluster) + Parse Server
# on http://localhost:1337/parse (app id "puddl"). Installs what is missing, waits for /health.
# Idempotent; stop with stop.sh.
set -euo pipefail
cd "$(dirname "$0")"
export DEBIAN_FRONTEND=noninteractive
HEALTH=http://localhost:1337/parse/health
LOG=logs/parse-server.out

apt_install() {
  apt-get install -y --no-install-recommends "$@" || { apt-get update && apt-get install -y --no-install-recommends "$@"; }
}
command -v curl >/dev/null || apt_install curl ca-certificates
healthy() { curl -fsS -m 2 "$HEALTH" 2>/dev/null | grep -q '"status":"ok"'; }

if healthy; then echo "Parse Server already healthy at $HEALTH"; exit 0; fi
command -v node >/dev/null || { echo "node (>= 20.19) is required" >&2; exit 1; }

# --- PostgreSQL ---
if ! command -v pg_ctlcluster >/dev/null || [ -z "$(ls /etc/postgresql 2>/dev/null)" ]; then
  apt_install postgresql
fi
if [ -z "$(ls /etc/postgresql 2>/dev/null)" ]; then
  pg_createcluster "$(ls /usr/lib/postgresql | sort -V | tail -1)" main
fi
PGVER=$(ls /etc/postgresql | sort -V | tail -1)
if ! pg_lsclusters -h | awk -v v="$PGVER" '$1==v && $2=="main" && $4=="online"' | grep -q .; then
  pg_ctlcluster "$PGVER" main start
  echo "$PGVER" > .pg-started
fi
read -r DB_USER DB_PASS DB_NAME < <(node -e '
  const u = new URL(require("./config.json").databaseURI);
  console.log(decodeURIComponent(u.username), decodeURIComponent(u.password), u.pathname.slice(1));')
pgsql() { (cd / && runuser -u postgres -- psql -v ON_ERROR_STOP=1 -tAc "$1"); }
[ "$(pgsql "SELECT 1 FROM pg_roles WHERE rolname='$DB_USER'")" = 1 ] ||
  pgsql "CREATE ROLE \"$DB_USER\" LOGIN PASSWORD '$DB_PASS'"
[ "$(pgsql "SELECT 1 FROM pg_database WHERE datname='$DB_NAME'")" = 1 ] ||
  (cd / && runuser -u postgres -- createdb -O "$DB_USER" "$DB_NAME")

# --- node_modules (npm ci when missing or older than package.json / package-lock.json) ---
STAMP=node_modules/.package-lock.json
if [ ! -f "$STAMP" ] || [ package-lock.json -nt "$STAMP" ] || [ package.json -nt "$STAMP" ]; then
  npm ci --no-audit --no-fund
fi

# --- Parse Server ---
OLD=$(cat parse-server.pid 2>/dev/null || true)  # a recorded server that is not healthy: replace it
if [ -n "$OLD" ] && grep -qa parse-server "/proc/$OLD/cmdline" 2>/dev/null; then kill "$OLD"; sleep 2; fi
rm -f parse-server.pid
if (exec 3<>/dev/tcp/127.0.0.1/1337) 2>/dev/null; then
  echo "port 1337 is taken by something that is not a healthy Parse Server" >&2; exit 1
fi
mkdir -p logs
nohup node node_modules/parse-server/bin/parse-server config.json > "$LOG" 2>&1 < /dev/null &
PID=$!
echo "$PID" > parse-server.pid
for _ in $(seq 60); do
  if healthy; then echo "Parse Server healthy at $HEALTH (pid $PID)"; exit 0; fi
  kill -0 "$PID" 2>/dev/null || break
  sleep 1
done
echo "Parse Server did not become healthy; last log lines:" >&2
tail -n 40 "$LOG" >&2
kill "$PID" 2>/dev/null || true
rm -f parse-server.pid
exit 1
