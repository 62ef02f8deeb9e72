#!/usr/bin/env bash
# The app's start: builds it, then runs MainActivity under Robolectric with the real Capacitor bridge.
# Plugin calls are read as JSON lines on standard input, e.g.
#   {"pluginId":"Http","methodName":"request","options":{"method":"GET","url":"http://127.0.0.1:8080/"}}
# and every message the bridge sends back (results, rejections, events) is printed as one JSON line.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm install --no-audit --no-fund >&2
mvn -q -B -Dstyle.color=never test-compile </dev/null >&2
MAVEN_OPTS="${MAVEN_OPTS:-} -Djava.library.path=$PWD/target/native" exec mvn -q -B -Dstyle.color=never exec:java -Dexec.classpathScope=test -Dexec.mainClass=ru.obrabex.security.Start \
  -Djavax.net.ssl.trustStore=stubs/tls/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit
