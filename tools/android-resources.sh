#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied the resolved AARs
# to target/aars/{main,test}. Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail
BASEDIR=$1 TARGET=$2 APP_PACKAGE=$3
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AARS=$TARGET/aars OUT=$TARGET/android GEN=$TARGET/generated-sources/r
for f in "$(command -v aapt)" "$(command -v unzip)" "$FRAMEWORK_RES"; do
  [ -e "$f" ] || { echo "missing tool: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
rm -rf "$OUT" "$GEN" && mkdir -p "$OUT" "$GEN" "$TARGET/classes" "$TARGET/test-classes/com/android/tools"

# 1. explode each AAR; classes.jar (+ libs/*.jar) -> target/classes (main AARs) or target/test-classes (test AARs)
explode() { # $1 = dir of *.aar, $2 = class output dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    local dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
  done; return 0
}
explode "$AARS/main" "$TARGET/classes"
explode "$AARS/test" "$TARGET/test-classes"

# 2. library res dirs (overlays after the app's res) + an R class for every library whose R.txt is non-empty
res_args=() packages=()
for dir in "$AARS"/main/*/; do
  dir=${dir%/}
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res_args+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
done
extra_packages=$(printf '%s\n' "${packages[@]}" | grep -vx "$APP_PACKAGE" | sort -u | paste -sd: -)
assets=(); [ -d "$BASEDIR/src/main/assets" ] && assets=(-A "$BASEDIR/src/main/assets")

# 3. aapt: app res first (wins), library res auto-added as overlays. Library manifests (support 28) hold
#    only <uses-sdk>, so the app manifest is used unmerged.
cp "$BASEDIR/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$OUT/AndroidManifest.xml" -I "$FRAMEWORK_RES" \
  -S "$BASEDIR/src/main/res" "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$extra_packages" -J "$GEN" -F "$OUT/resources.ap_"

# 4. Robolectric build-system API (binary resources); 4.18 reads only manifest, resource_apk, custom_package
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_merged_assets=$BASEDIR/src/main/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
