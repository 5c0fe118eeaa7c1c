#!/bin/bash
# README's start: builds if needed, runs the station stand-in (stubs/station) on port 80, then the
# app under Robolectric from its launcher activity (src/test/kotlin/.../StartApp.kt).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -Djava.awt.headless=true -cp "target/classes:$(cat target/classpath.txt)" station.StationServerKt stubs/station/playlist.tsv 10 &
STATION=$!
trap 'kill $STATION' EXIT
sleep 1
mvn -B -q surefire:test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
