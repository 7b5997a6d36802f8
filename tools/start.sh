#!/bin/bash
# Starts the app the way a phone starts it, with Robolectric as its host (after tools/build.sh):
#   bash tools/start.sh [content-folder] [app-key] [more mvn args]
#   (defaults: stubs/server/sample YOUR_APP_KEY)
# Starts the stand-in server on the content folder, launches SplashActivity, follows it to
# MainActivity loading the app, and prints the screen reached (activity, title, tabs, the first
# tab's rows). Where Robolectric's native graphics exist it also writes target/app-start.png.
set -uo pipefail
cd "$(dirname "$0")/.."
CONTENT=${1:-stubs/server/sample}
APPKEY=${2:-YOUR_APP_KEY}
MORE=("${@:3}")
export MAVEN_OPTS="${MAVEN_OPTS:--Xmx2g}"

run() {
  mvn -B -q -o test -Dtest=AppStart -Dstart.content="$CONTENT" -Dstart.appkey="$APPKEY" \
    -Dsurefire.failIfNoSpecifiedTests=false "${MORE[@]}" "$@"
}

OUT=$(run -Drobolectric.graphicsMode=NATIVE 2>&1); rc=$?
# native graphics that do not load on this machine: start again without the picture
if [ $rc -ne 0 ] && grep -q 'Robolectric native runtime' <<<"$OUT"; then
  run
else
  printf '%s\n' "$OUT"
  exit $rc
fi
