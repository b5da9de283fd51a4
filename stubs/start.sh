#!/usr/bin/env bash
# Starts the two stand-ins (stubs/xtream_server.py, stubs/panel_server.py) in the background and
# waits until both answer; `bash stubs/start.sh stop` stops them. Logs go to target/stubs/.
cd "$(dirname "$0")/.." || exit 1
mkdir -p target/stubs
if [ "${1:-}" = stop ]; then
  for f in target/stubs/*.pid; do [ -f "$f" ] && kill "$(cat "$f")" 2>/dev/null; rm -f "$f"; done
  exit 0
fi
for s in xtream_server panel_server; do
  python3 "stubs/$s.py" > "target/stubs/$s.log" 2>&1 &
  echo $! > "target/stubs/$s.pid"
done
for port in 8090 8091; do
  for _ in $(seq 50); do
    python3 -c "import socket; socket.create_connection(('127.0.0.1', $port), 1)" 2>/dev/null && break
    sleep 0.2
  done
done
echo "stand-ins up: xtream http://127.0.0.1:8090, panel http://127.0.0.1:8091"
