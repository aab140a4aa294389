#!/usr/bin/env bash
# stop.sh - stops the local Puddl backend started by start.sh: the Parse Server by its
# recorded PID, and the PostgreSQL cluster only if start.sh started it. Idempotent.
set -euo pipefail
cd "$(dirname "$0")"

if [ -f parse-server.pid ]; then
  PID=$(cat parse-server.pid)
  if kill -0 "$PID" 2>/dev/null && grep -qa parse-server "/proc/$PID/cmdline"; then
    kill "$PID"
    for _ in $(seq 20); do kill -0 "$PID" 2>/dev/null || break; sleep 0.5; done
    kill -9 "$PID" 2>/dev/null || true
    echo "Parse Server (pid $PID) stopped"
  fi
  rm -f parse-server.pid
fi

if [ -f .pg-started ]; then
  PGVER=$(cat .pg-started)
  pg_ctlcluster "$PGVER" main stop 2>/dev/null || true
  rm -f .pg-started
  echo "PostgreSQL $PGVER/main stopped"
fi
