#!/bin/bash
# Clean build + tests: what .ci/run runs. Needs root for apt-get on a new machine.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi
rm -rf build target
python3 tools/android-deps.py android-deps.txt build/android   # AARs -> build/android/android-libs.jar
bash tools/android-res.sh                                       # aapt -> R (r.jar), resources.ap_, test_config
mvn -B clean test "$@"                                          # not -q: keep Surefire's "Tests run:" lines
