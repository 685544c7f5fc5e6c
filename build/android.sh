#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AAR dependencies listed in target/aars.txt,
# puts their classes into target/classes, compiles the app's and the AARs' resources with aapt
# into target/generated-sources/r and target/app.ap_, and writes Robolectric's test_config.
# Usage: build/android.sh FRAMEWORK_RES_APK
set -euo pipefail
framework=$1
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
mkdir -p "$target/aars" "$target/classes" "$target/generated-sources/r"

res_args=()
packages=()
IFS=":" read -r -a aars < "$target/aars.txt" || true
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  dir=$target/aars/$(basename "$aar" .aar)
  if [ ! -f "$dir/.unpacked" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    # aapt v1 wants <item type="id"/> where newer AARs write <id/>
    [ -f "$dir/res/values/values.xml" ] &&
      sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' "$dir/res/values/values.xml"
    touch "$dir/.unpacked"
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

stamp=$target/aapt.stamp
if [ ! -f "$stamp" ] || [ -n "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$target/aars.txt" -newer "$stamp" | head -1)" ]; then
  rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
  extra=$(IFS=':'; echo "${packages[*]}")
  aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/app.ap_"
  touch "$stamp"
fi

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
PROPS
