#!/usr/bin/env bash
# The start (see README.md): builds the app and runs it in Robolectric, with the unit's stand-in;
# "./start.sh unit" runs the stand-in alone. Commands come on standard input.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test < /dev/null
main=com.ixnenor.panasonic.hdvcassistant.AppStart
[ "${1:-}" = unit ] && main=unitstandin.UnitStandIn
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:target/androidx-test-monitor/classes.jar:$(cat target/classpath.txt)" \
  "$main" 2> target/start.log
