#!/usr/bin/env bash
# Starts the AIR host stand-in (stubs/host/com/adobe/air/HostAir.java): builds the project, then runs the
# host under Robolectric; it reads "function arg..." lines from standard input and prints each result.
# JAVA_OPTS adds JVM options (for instance a trust store for a local TLS server).
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile </dev/null >&2
exec java $JAVA_OPTS -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" \
    org.junit.runner.JUnitCore com.adobe.air.HostAir
