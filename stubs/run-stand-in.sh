#!/bin/sh
# Stand-in servers as their own process: the operator API on 127.0.0.1:443 (443 needs root or
# CAP_NET_BIND_SERVICE) and the data quality test server it points at (ephemeral port, in the log).
#   stubs/run-stand-in.sh start   -> compiles stubs/servers/standin (JDK only), starts it in the background,
#                                    waits until it listens, writes target/stand-in/server.pid
#   stubs/run-stand-in.sh stop    -> stops the process named in the pid file
# STANDIN_ACCOUNTS="accountId:accessToken ..." registers accounts (as if activated).
# STANDIN_SMS_VERIFICATION=1: activation sends a 6-digit code by SMS, printed in $DIR/server.log, that Profile checks.
# STANDIN_XMPP=1 (the XMPP stub runs, stubs/xmpp/xmpp-stub.sh start with the same XMPP_STUB_DIR): activation registers
#   the user's XMPP account (number, device id as password).
# The key store is the one `mvn generate-test-resources` makes; made here with the same keytool call if missing.
set -eu
cd "$(dirname "$0")/.."
DIR=target/stand-in
KS=${STANDIN_KEYSTORE:-$DIR/stand-in.p12}
PW=${STANDIN_PASSWORD:-changeit}
PORTS=${STANDIN_PORTS:-443}
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java
JAVAC=${JAVA_HOME:+$JAVA_HOME/bin/}javac
KEYTOOL=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
SAN=$(sed -n 's:.*<standin.san>\(.*\)</standin.san>.*:\1:p' pom.xml)

case "${1:-start}" in
start)
    mkdir -p "$DIR/classes"
    if [ ! -f "$KS" ]; then
        "$KEYTOOL" -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 36500 -storetype PKCS12 \
            -dname CN=stand-in -ext "SAN=$SAN" -keystore "$KS" -storepass "$PW" -keypass "$PW" >/dev/null 2>&1
    fi
    "$JAVAC" -d "$DIR/classes" $(find stubs/servers/standin -name '*.java')
    ACCOUNTS=""
    for a in ${STANDIN_ACCOUNTS:-}; do ACCOUNTS="$ACCOUNTS --account $a"; done
    # shellcheck disable=SC2086
    "$JAVA" -cp "$DIR/classes" standin.StandInServer --keystore "$KS" --password "$PW" --ports "$PORTS" $ACCOUNTS \
        >"$DIR/server.log" 2>&1 &
    echo $! >"$DIR/server.pid"
    i=0
    until grep -q READY "$DIR/server.log"; do
        if ! kill -0 "$(cat "$DIR/server.pid")" 2>/dev/null || [ $i -ge 300 ]; then
            echo "stand-in failed to start:" >&2; cat "$DIR/server.log" >&2; exit 1
        fi
        i=$((i + 1)); sleep 0.1
    done
    cat "$DIR/server.log"
    ;;
stop)
    if [ -f "$DIR/server.pid" ]; then
        kill "$(cat "$DIR/server.pid")" 2>/dev/null || true
        rm -f "$DIR/server.pid"
    fi
    ;;
*)
    echo "usage: $0 start|stop" >&2; exit 2
    ;;
esac
