#!/usr/bin/env bash
# Starts the proxy stand-in and the browser in MicroEmulator's window (under Xvfb when there is
# no screen). Usage: bash stubs/run.sh
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/host.classpath
mkdir -p target/stubs
javac -d target/stubs stubs/src/proxy/*.java
java -cp target/stubs proxy.ProxyStub 8077 &
proxy=$!
trap 'kill $proxy 2>/dev/null' EXIT
if [ -z "${DISPLAY:-}" ]; then
    Xvfb :99 -screen 0 640x480x24 & export DISPLAY=:99; sleep 1
fi
java -cp "$(cat target/host.classpath):target/classes:stubs/device" org.microemu.app.Main \
    --device org/microemu/device/default/evdenix.xml --propertiesjad stubs/evdenix.jad evdenix.EvdeNix
