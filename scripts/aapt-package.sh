#!/usr/bin/env bash
# Packages src/main/res + AndroidManifest.xml with Debian's aapt (v1) into
# target/aapt/resources.ap_ under the ids the committed R.java gives, checks that
# every packaged id matches R.java, and writes Robolectric's
# com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
BASE=$(pwd)
BUILD_DIR=${BUILD_DIR:-$BASE/target}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
PKG=com.welratro.client
MANIFEST=$BASE/src/main/AndroidManifest.xml
R_JAVA=$BASE/src/main/java/${PKG//.//}/R.java
OUT=$BUILD_DIR/aapt
APK=$OUT/resources.ap_

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$OUT"
mkdir -p "$OUT/gen"
# public.xml and ids.xml are written from R.java into a copy of res, so that aapt
# gives every resource the project holds the id R.java has for it.
cp -r "$BASE/src/main/res" "$OUT/res"
python3 "$BASE/scripts/public-ids.py" "$R_JAVA" "$OUT/res"

"$AAPT" package -f \
  -M "$MANIFEST" \
  -S "$OUT/res" \
  -I "$FRAMEWORK_RES" \
  -F "$APK" \
  -J "$OUT/gen" \
  --output-text-symbols "$OUT"

# --- check: every id aapt assigned (R.txt) is the one in the committed R.java ---
python3 "$BASE/scripts/public-ids.py" --check "$R_JAVA" "$OUT/R.txt"

# --- Robolectric build-system API file (read from the test classpath) ---
CFG_DIR=$BUILD_DIR/generated-test-resources/robolectric/com/android/tools
mkdir -p "$CFG_DIR"
cat > "$CFG_DIR/test_config.properties" <<PROPS
android_resource_apk=$APK
android_merged_manifest=$MANIFEST
android_custom_package=$PKG
PROPS
