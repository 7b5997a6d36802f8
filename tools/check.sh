#!/bin/bash
# Developer check, no tests: compiles every source (the left-out list ignored unless EXCLUDED is
# given) into a private folder and lists the compiler errors, Kotlin's and javac's.
#   bash tools/check.sh NAME [grep-pattern]     -> errors in /tmp/check-NAME/errors.txt
# javac runs even when Kotlin fails (then with the Kotlin classes of the last good run, if any),
# so Java errors that name Kotlin classes may be noise until Kotlin compiles.
set -uo pipefail
cd "$(dirname "$0")/.."
NAME=${1:-dev}; PAT=${2:-}
OUT=/tmp/check-$NAME; mkdir -p "$OUT"
EXCL=${EXCLUDED:-/dev/null}
[ -f "$OUT/cp.txt" ] || mvn -q -o dependency:build-classpath -Dmdep.outputFile="$OUT/cp.txt" >/dev/null
mvn -B -Dout="$OUT/target" -Dexcluded="$EXCL" antrun:run@stage-sources kotlin:compile@compile > "$OUT/kotlin.log" 2>&1
grep -E '^\[ERROR\] .*\.kt' "$OUT/kotlin.log" | sed "s#file://$OUT/target/staged-src/##; s#$OUT/target/staged-src/##" > "$OUT/errors.txt"
find "$OUT/target/staged-src" -name '*.java' > "$OUT/java-files.txt"
mkdir -p "$OUT/javac"
javac -nowarn -encoding UTF-8 -proc:none -Xmaxerrs 5000 -XDshould-stop.ifError=FLOW -d "$OUT/javac" \
  -cp "$(cat "$OUT/cp.txt"):$OUT/target/classes" @"$OUT/java-files.txt" 2>&1 | grep -E '\.java:[0-9]+: error' \
  | sed "s#$OUT/target/staged-src/##" >> "$OUT/errors.txt"
echo "kotlin: $(grep -c '\.kt' "$OUT/errors.txt") errors, javac: $(grep -c '\.java:' "$OUT/errors.txt") errors -> $OUT/errors.txt"
[ -n "$PAT" ] && grep -E "$PAT" "$OUT/errors.txt"
exit 0
