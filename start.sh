#!/usr/bin/env bash
# Starts the stand-in server on 127.0.0.1:8765, then the game in MicroEmulator with the project's
# JAD and key settings. Needs a display (DISPLAY; Xvfb on a machine without one).
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
mvn -q dependency:build-classpath -Dmdep.includeArtifactIds=microemulator -Dmdep.outputFile=target/emulator.classpath
java stubs/StandInServer.java 8765 &
server=$!
trap 'kill $server' EXIT
sleep 3
java -cp "$(cat target/emulator.classpath):emulator" org.microemu.app.Main \
  --device org/microemu/device/default/busybar.xml BusyBar.jad
