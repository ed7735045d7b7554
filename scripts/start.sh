#!/usr/bin/env bash
# Start command: the app under Robolectric with one stand-in speaker in its own process, both inside the private
# network namespace (see test.sh), for a set time; prints the speakers the app lists and what it hears of them.
# Usage: scripts/start.sh [seconds] [ip:uuid:name ...]     e.g. scripts/start.sh 60 127.0.0.2:0123456789abcdef:Piano
set -euo pipefail
cd "$(dirname "$0")/.."
RUN_SECONDS="${1:-60}"
shift || true
SPEAKERS="${*:-127.0.0.2:0123456789abcdef0123456789abcdef:Piano}"
# build and fetch outside: the namespace reaches no registry
mvn -B -q test -Dtest=NoSuchTest -Dsurefire.failIfNoSpecifiedTests=false >/dev/null
mvn -B -q -o dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
CP="target/classes:$(cat target/classpath.txt)"
exec bash scripts/test.sh --run sh -c "java -cp '$CP' standin.speaker.StandInSpeaker $SPEAKERS & SPEAKER=\$!; \
  mvn -o -B -q surefire:test -Dtest=StartRunner -Dstart.seconds=$RUN_SECONDS; STATUS=\$?; kill \$SPEAKER; exit \$STATUS"
