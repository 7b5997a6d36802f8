#!/bin/bash
# Developer run of some tests in a private build folder (several developers can run at once):
#   bash tools/test.sh NAME 'TestClass[#method]' [more mvn args]   -> log in /tmp/mvn-NAME.log
# Needs build/android from tools/build.sh (or android-deps.py + android-res.sh).
set -uo pipefail
cd "$(dirname "$0")/.."
NAME=$1; TESTS=$2; shift 2
export MAVEN_OPTS="${MAVEN_OPTS:--Xmx2g}"
mvn -B -o -Dout="/tmp/mvn-$NAME" -Dtest="$TESTS" -Dsurefire.failIfNoSpecifiedTests=false test "$@" > "/tmp/mvn-$NAME.log" 2>&1
rc=$?
grep -E 'Tests run:|ERROR\] .*\.(kt|java)|BUILD' "/tmp/mvn-$NAME.log" | head -40
echo "reports: /tmp/mvn-$NAME/surefire-reports  log: /tmp/mvn-$NAME.log  rc=$rc"
exit $rc
