#!/usr/bin/env bash
# The start: builds the app and runs it in Robolectric (see README.md). Commands come on standard input.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:target/androidx-test-monitor/classes.jar:$(cat target/classpath.txt)" \
  com.ixnenor.panasonic.hdvcassistant.AppStart "$@" 2> target/start.log
