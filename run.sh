#!/usr/bin/env bash
# Starts the MIDlet in MicroEmulator on a 240x320 screen: builds target/game-client-1.0.0.jar
# first when it is missing or older than the sources, and runs under a virtual X display (Xvfb,
# Debian package xvfb) when there is no DISPLAY. Arguments go to MicroEmulator (e.g. --rms memory).
# The record stores persist in MicroEmulator's folder (~/.microemulator) unless --rms memory.
# The MIDlet's classes load with the system class loader (--usesystemclassloader): MicroEmulator's
# own loader rewrites each class and breaks calls to static interface methods (Flags).
# It also compiles and starts the stand-in server (stubs/src, standin.Main) on 127.0.0.1: its
# gateway on port $STANDIN_HTTP_PORT (default 8080), which the client reaches through the JVM's
# http.proxyHost/http.proxyPort, and its game server on $STANDIN_GAME_PORT (default 9090), which
# the gateway's server list names; the client's jar is on its class path for the record layouts
# of /15 it writes its records by. It logs to target/standin.log and stops with the emulator.
set -euo pipefail
cd "$(dirname "$0")"
jar=target/game-client-1.0.0.jar
if [ ! -f "$jar" ] || [ -n "$(find src pom.xml -newer "$jar" -print -quit)" ]; then
  mvn -B -q package -DskipTests
fi
me="$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar"
[ -f "$me" ] || mvn -B -q dependency:resolve >/dev/null
stubs=target/stubs-classes
if [ ! -d "$stubs" ] || [ -n "$(find stubs/src -newer "$stubs" -print -quit)" ]; then
  rm -rf "$stubs" "$stubs.tmp"
  javac --release 8 -encoding UTF-8 -d "$stubs.tmp" $(find stubs/src -name '*.java')
  mv "$stubs.tmp" "$stubs"
fi
http_port=${STANDIN_HTTP_PORT:-8080}
java -cp "$stubs:$jar" standin.Main "$http_port" "${STANDIN_GAME_PORT:-9090}" >target/standin.log 2>&1 &
standin=$!
pids=$standin
trap 'kill $pids 2>/dev/null' EXIT
sleep 1
if [ -z "${DISPLAY:-}" ]; then
  export DISPLAY=:${XVFB_DISPLAY:-99}
  Xvfb "$DISPLAY" -screen 0 640x480x24 >/dev/null 2>&1 &
  pids="$pids $!"
  sleep 1
fi
cd target
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$http_port" -cp "$me:game-client-1.0.0.jar" \
  org.microemu.app.Main --usesystemclassloader \
  --device org/microemu/device/resizable/device.xml --resizableDevice 240 320 --quit "$@" \
  cMIDlet --propertiesjad game-client.jad
