#!/usr/bin/env bash
# The app's start: builds it, then runs MainActivity under Robolectric with the real Capacitor bridge, after starting
# the local stand-in servers (stubs/servers) on 127.0.0.1, whose addresses the first line names.
# Plugin calls are read as JSON lines on standard input, e.g.
#   {"pluginId":"Http","methodName":"request","options":{"method":"GET","url":"http://127.0.0.1:8080/"}}
# and every message the bridge sends back (results, rejections, events) is printed as one JSON line.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm install --no-audit --no-fund >&2
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.excludeTypes=aar \
  -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Djava.library.path=target/native \
  -Djavax.net.ssl.trustStore=stubs/tls/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" ru.obrabex.security.Start
