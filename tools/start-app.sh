#!/usr/bin/env bash
# Starts the app in its host: the stand-in web service on 127.0.0.1:8765, then the launcher
# activity (LoginActivity in IlomaApp) in Robolectric, which prints what the login screen shows.
set -euo pipefail
cd "$(dirname "$0")/.."
python3 stubs/beaconws_server.py 8765 &
server=$!
trap 'kill $server' EXIT
sleep 1
mvn -B -q test -Dtest=AppStartTest -Dsurefire.failIfNoSpecifiedTests=false
