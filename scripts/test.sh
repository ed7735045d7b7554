#!/usr/bin/env bash
# Builds and tests inside a private network namespace (only loopback, multicast kept on it).
# Usage: scripts/test.sh [extra mvn args]      e.g. scripts/test.sh -Dtest=DiscoveryTest
# scripts/test.sh --run CMD...                 runs CMD in the same kind of namespace (the start command uses it)
set -euo pipefail
cd "$(dirname "$0")/.."
if [ "${1:-}" != "--run" ]; then
  # prefetch outside: the namespace reaches no registry
  mvn -B -q test "$@" -Dtest=NoSuchTest -Dsurefire.failIfNoSpecifiedTests=false >/dev/null
fi
NETSETUP='ip link set lo up && ip link set lo multicast on && ip route add 224.0.0.0/4 dev lo'
if [ "${1:-}" = "--run" ]; then
  shift
  exec unshare --net sh -c "$NETSETUP && exec \"\$@\"" sh "$@"
fi
exec unshare --net sh -c "$NETSETUP && exec mvn -o -B test \"\$@\"" sh "$@"
