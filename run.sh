#!/usr/bin/env bash
# Starts the MIDlet in MicroEmulator on a 240x320 screen: builds target/game-client-1.0.0.jar
# first when it is missing or older than the sources, and runs under a virtual X display (Xvfb,
# Debian package xvfb) when there is no DISPLAY. Arguments go to MicroEmulator (e.g. --rms memory).
# The record stores persist in MicroEmulator's folder (~/.microemulator) unless --rms memory.
set -euo pipefail
cd "$(dirname "$0")"
jar=target/game-client-1.0.0.jar
if [ ! -f "$jar" ] || [ -n "$(find src pom.xml -newer "$jar" -print -quit)" ]; then
  mvn -B -q package -DskipTests
fi
me="$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar"
[ -f "$me" ] || mvn -B -q dependency:resolve >/dev/null
if [ -z "${DISPLAY:-}" ]; then
  export DISPLAY=:${XVFB_DISPLAY:-99}
  Xvfb "$DISPLAY" -screen 0 640x480x24 >/dev/null 2>&1 &
  xvfb=$!
  trap 'kill $xvfb 2>/dev/null' EXIT
  sleep 1
fi
cd target
java -cp "$me" org.microemu.app.Main \
  --device org/microemu/device/resizable/device.xml --resizableDevice 240 320 --quit "$@" \
  --appclasspath game-client-1.0.0.jar cMIDlet --propertiesjad game-client.jad
