#!/usr/bin/env bash
# Starts the app for a person: builds if needed, starts the replacement backend (stubs/server) on 127.0.0.1,
# then boots the app under Robolectric from the manifest's launcher and plays the TV remote from standard input
# (one key a line: UP DOWN LEFT RIGHT OK BACK MENU SEARCH 0-9, "text WORDS", "wait MS", "shot FILE.png").
# Usage: ./start.sh            (keys typed or piped in; with none it prints the first screen and ends)
set -euo pipefail
cd "$(dirname "$0")"
PORT=${STUB_PORT:-18080}
if [ ! -f target/test-cp.txt ] || [ ! -d target/test-classes ] || [ -n "$(find src stubs pom.xml -newer target/test-cp.txt -print -quit)" ]; then
    mvn -B -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt -Dmdep.includeScope=test >&2
fi
CP="target/test-classes:target/classes:$(tr ':' '\n' < target/test-cp.txt | grep -v '\.aar$' | paste -sd:)"
java -cp "$CP" stubs.server.StubServer "$PORT" > target/stub-server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null && break; sleep 0.1; done
echo "stub server on 127.0.0.1:$PORT (log: target/stub-server.log)" >&2
java -Drobolectric.usePreinstrumentedJars=false -cp "$CP" org.junit.runner.JUnitCore ag.tv.a24h.host.RemoteHost
