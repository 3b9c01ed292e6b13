#!/bin/bash
# Makes R and the resource apk with Debian's aapt; invoked by exec-maven-plugin in generate-sources.
# usage: aapt-package.sh <project.basedir> <project.build.directory> <framework-res.apk>
# Expects the AAR files already copied by maven-dependency-plugin:copy-dependencies into
# <build>/aar-files (compile/runtime scope) and <build>/test-aar-files (androidx.test).
#  0. unzips every AAR into <build>/aars/<artifact>/ (classes.jar, res/, R.txt, AndroidManifest.xml)
#  1. unzips every classes.jar into <build>/classes (so they are on compile + test class path)
#  2. runs aapt v1 -> R.java for the app + every library package, and <build>/resources.ap_
#  3. writes com/android/tools/test_config.properties for Robolectric
#  4. unzips the test-scope AARs (androidx.test:monitor, ...) classes.jar into <build>/test-classes
set -euo pipefail
BASE=$1; OUT=$2; FW=$3
AARS=$OUT/aars
GEN=$OUT/generated-sources/aapt
CFG=$OUT/generated-test-resources/robolectric
mkdir -p "$GEN" "$CFG/com/android/tools" "$OUT/classes" "$OUT/test-classes"

rm -rf "$AARS" "$OUT/test-aars"
for f in "$OUT"/aar-files/*.aar; do
  d="$AARS/$(basename "$f" .aar)"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
done
for f in "$OUT"/test-aar-files/*.aar; do
  d="$OUT/test-aars/$(basename "$f" .aar)"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
done

res_args=()
pkgs=()
for d in "$AARS"/*/; do
  d=${d%/}
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$OUT/classes"
done
for d in "$OUT"/test-aars/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$OUT/test-classes"
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

assets_args=()
[ -d "$BASE/src/main/assets" ] && assets_args=(-A "$BASE/src/main/assets")

# App res FIRST: with aapt v1 the left-most -S wins on conflicts (later ones are overlays).
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  "${assets_args[@]}" \
  -I "$FW" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$OUT/resources.ap_"

# Robolectric 4.18.1 (DefaultManifestFactory) reads only these three keys; assets are read
# from the resource apk (aapt -A), android_merged_assets is ignored. android_custom_package is
# only needed when the R package differs from the manifest package.
cat > "$CFG/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
PROPS
echo "aapt: $(find "$GEN" -name R.java | wc -l) R.java files, extra packages: $extra"
