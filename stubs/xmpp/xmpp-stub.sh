#!/usr/bin/env bash
# XMPP stub (prosody 0.12, Debian bookworm) for tests: start | stop | register USER PASS | unregister USER | check | status
# Runs prosody as root in the foreground of a background job (pid kept in $XMPP_STUB_DIR), loopback only.
set -euo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
export XMPP_STUB_DIR="${XMPP_STUB_DIR:-target/xmpp-stub}"
export XMPP_STUB_DATA="$XMPP_STUB_DIR/data"
export XMPP_STUB_CERTS="$XMPP_STUB_DIR/certs"
CFG="$HERE/prosody.cfg.lua"
DOMAIN=im.example
PIDFILE="$XMPP_STUB_DIR/prosody.run.pid"

ready() {   # true once the c2s listener answers an XMPP stream header for im.example (<= ~2 s)
  local buf="" chunk
  exec 3<>/dev/tcp/127.0.0.1/5222 || return 1
  printf "<?xml version='1.0'?><stream:stream to='%s' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>" "$DOMAIN" >&3
  while IFS= read -r -t 2 -d '>' chunk <&3; do
    buf+="$chunk>"; [[ "$buf" == *"</stream:features>"* ]] && break
  done
  exec 3<&- 3>&-
  [[ "$buf" == *"from='$DOMAIN'"* && "$buf" == *"</stream:features>"* ]]
} 2>/dev/null

case "${1:-}" in
  start)
    command -v prosody >/dev/null || { echo "prosody not installed (apt-get install prosody prosody-modules)" >&2; exit 1; }
    mkdir -p "$XMPP_STUB_DATA" "$XMPP_STUB_CERTS"
    : > "$XMPP_STUB_DATA/prosody.log"     # fresh log per start (checked for bind errors below)
    if [[ ! -s "$XMPP_STUB_CERTS/$DOMAIN.key" ]]; then
      openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=$DOMAIN" \
        -addext "subjectAltName=DNS:$DOMAIN,DNS:conference.$DOMAIN" \
        -keyout "$XMPP_STUB_CERTS/$DOMAIN.key" -out "$XMPP_STUB_CERTS/$DOMAIN.crt" 2>/dev/null
    fi
    if [[ -s "$PIDFILE" ]] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then echo "already running: $(cat "$PIDFILE")"; exit 0; fi
    if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
      echo "127.0.0.1:5222 is already in use (stale server? try: $0 stop, or check 'ss -ltnp')" >&2; exit 1
    fi
    prosody -F --config "$CFG" >>"$XMPP_STUB_DIR/prosody.console.log" 2>&1 < /dev/null &
    echo $! > "$PIDFILE"
    for _ in $(seq 1 100); do             # up to ~10 s
      if grep -qs "Failed to open server port" "$XMPP_STUB_DATA/prosody.log"; then
        echo "prosody could not bind its port; stopping it" >&2; kill -TERM "$(cat "$PIDFILE")"; rm -f "$PIDFILE"; exit 1
      fi
      if ready; then echo "prosody up (pid $(cat "$PIDFILE"))"; exit 0; fi
      kill -0 "$(cat "$PIDFILE")" 2>/dev/null || { echo "prosody died:" >&2; tail -20 "$XMPP_STUB_DIR/prosody.console.log" "$XMPP_STUB_DATA/prosody.log" >&2 || true; exit 1; }
      sleep 0.1
    done
    echo "prosody not ready after 10 s" >&2; exit 1 ;;
  stop)
    [[ -s "$PIDFILE" ]] || { echo "not running"; exit 0; }
    pid="$(cat "$PIDFILE")"
    if kill -0 "$pid" 2>/dev/null; then
      kill -TERM "$pid"
      for _ in $(seq 1 100); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
      kill -0 "$pid" 2>/dev/null && { echo "prosody did not stop, KILL" >&2; kill -KILL "$pid"; }
    fi
    rm -f "$PIDFILE"; echo "prosody stopped" ;;
  register)     # register USER PASSWORD  (USER = local part, e.g. a phone number)
    prosodyctl --config "$CFG" register "$2" "$DOMAIN" "$3" ;;
  unregister)
    prosodyctl --config "$CFG" deluser "$2@$DOMAIN" ;;
  check)
    prosodyctl --config "$CFG" check config ;;
  status)
    [[ -s "$PIDFILE" ]] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null && ready && echo running || { echo stopped; exit 1; } ;;
  *) echo "usage: $0 start|stop|register USER PASS|unregister USER|check|status" >&2; exit 2 ;;
esac
