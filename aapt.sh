#!/bin/bash
# Compile res/ of the app + all unpacked AARs with Debian's aapt, generate R.java for the
# app package and every library package, package a resources apk, and write
# com/android/tools/test_config.properties for Robolectric.
# Usage: aapt.sh <basedir> <builddir>
set -euo pipefail
BASE=$(cd "$1" && pwd)
OUT=$(mkdir -p "$2" && cd "$2" && pwd)
AAR_DIR="$OUT/aar"
GEN="$OUT/generated-sources/r"
CFG="$OUT/generated-test-resources/robolectric-config"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST="$BASE/src/main/AndroidManifest.xml"
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

# unzip every AAR copied by the copy-aars execution (target/aars/<group>_<artifact>.aar);
# re-done on every run (a few seconds) so a version change never leaves stale files behind
rm -rf "$AAR_DIR" && mkdir -p "$AAR_DIR"
for a in "$OUT"/aars/*.aar; do
  n=$(basename "$a" .aar)
  mkdir -p "$AAR_DIR/$n" && unzip -q -o "$a" -d "$AAR_DIR/$n"
done

# aapt (v1, API 29) cannot read two things newer AARs contain; rewrite them:
#  - aapt2 shorthand <id name="x"/>  ->  <item type="id" name="x"/>  (e.g. lifecycle-runtime >= 2.3)
#  - <attr name="android:lStar"/> (API 31 framework attr, androidx.core >= 1.7) is dropped; the
#    R field ColorStateListItem_android_lStar is re-added below as an alias of ColorStateListItem_lStar
find "$AAR_DIR" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
  -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +

res_args=(-S "$BASE/src/main/res")
pkgs=()
for d in "$AAR_DIR"/*/; do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  # an R class is needed for every library whose R.txt is non-empty
  if [ -s "$d/R.txt" ] && [ "$p" != "$APP_PKG" ]; then pkgs+=("$p"); fi
done
# com.vodyasov.amr: the app reads R.string.app_name through that package's R (no library needed)
pkgs+=(com.vodyasov.amr)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# AAR code: Maven cannot put classes.jar of an .aar on the classpath, so unzip it into
# target/classes (always on the compile and test classpath). Also any libs/*.jar inside the AAR.
# When the set of AARs changed since the last run, start from an empty target/classes so classes
# of a previous library version cannot linger (app classes are recompiled in the compile phase).
CLASSES="$OUT/classes"
STAMP="$OUT/aars.md5"; NEW_SUM=$(cat "$OUT"/aars/*.aar "$OUT"/test-aars/*.aar 2>/dev/null | md5sum)
if [ ! -f "$STAMP" ] || [ "$(cat "$STAMP")" != "$NEW_SUM" ]; then rm -rf "$CLASSES" "$OUT/test-classes"; fi
echo "$NEW_SUM" > "$STAMP"
mkdir -p "$CLASSES"
for d in "$AAR_DIR"/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qq -o "$j" -d "$CLASSES"; fi
  done
done
rm -f "$CLASSES/META-INF/MANIFEST.MF"

# test-only AARs (androidx.test monitor etc.): classes into target/test-classes
TEST_CLASSES="$OUT/test-classes"; mkdir -p "$TEST_CLASSES"
for a in "$OUT"/test-aars/*.aar; do
  [ -f "$a" ] || continue
  t=$(mktemp -d); unzip -q "$a" -d "$t"
  for j in "$t"/classes.jar "$t"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qq -o "$j" -d "$TEST_CLASSES"; fi
  done
  rm -rf "$t"
done
rm -f "$TEST_CLASSES/META-INF/MANIFEST.MF"

rm -rf "$GEN" && mkdir -p "$GEN" "$CFG/com/android/tools" "$OUT/empty-assets"
ASSETS="$BASE/src/main/assets"; [ -d "$ASSETS" ] || ASSETS="$OUT/empty-assets"

aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${res_args[@]}" -A "$ASSETS" \
  -I "$FRAMEWORK" \
  -J "$GEN" -F "$OUT/resources.ap_" \
  --extra-packages "$extra"

# re-add R.styleable.ColorStateListItem_android_lStar (read by androidx.core's ColorStateListInflaterCompat)
for r in $(grep -rl 'ColorStateListItem_lStar' "$GEN" --include=R.java); do
  grep -q 'ColorStateListItem_android_lStar' "$r" || sed -i \
    's|^\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=.*$|&\n\1public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;|' "$r"
done

cat > "$CFG/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_merged_assets=$ASSETS
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "aapt: $(( ${#res_args[@]} / 2 )) res dirs, $(echo "$extra" | tr : '\n' | wc -l) extra R packages, R.java files: $(find "$GEN" -name R.java | wc -l)"
