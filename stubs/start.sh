#!/usr/bin/env bash
# The start: builds the app and runs it under Robolectric (the project's Android host) through the
# host stand-in com.brivero.next.host.Start, reading lines from standard input.
# Usage: bash stubs/start.sh [-Dbrivero.OPTION=VALUE ...] [screenshot.png] < lines
set -euo pipefail
cd "$(dirname "$0")/.."
options=() screenshot=""
for argument in "$@"; do
    case "$argument" in
        -D*) options+=("$argument") ;;
        *) screenshot=$argument ;;
    esac
done
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java --add-opens=java.base/java.io=ALL-UNNAMED -Djava.library.path=target/native \
    -Dbrivero.native=target/native -Drobolectric.usePreinstrumentedJars=false \
    -Dbrivero.screenshot="$screenshot" ${options[@]+"${options[@]}"} \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt):target/aar/monitor/classes.jar" \
    com.brivero.next.host.Start
