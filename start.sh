#!/usr/bin/env bash
# The start: builds the app and runs MainActivity in Robolectric (the test class Start) against the stand-ins.
# Start starts `python3 stubs/server.py` on the port of -Dradiolyrics.stub (http://127.0.0.1:8765 by default),
# unless one already listens there, and stops it at the end. Extra arguments go to mvn.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -ntp -q test -Dtest=Start "$@"
echo "PNG of each tab: $PWD/build/app/target/screens/"
