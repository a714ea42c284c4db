#!/usr/bin/env bash
# Puts the AARs' classes on the class path (Maven leaves them off) and links the app's resources
# with the AARs' ones by Debian's aapt, writing the R classes of the AAR packages and the
# Robolectric config that names the manifest and the resource apk.
# Usage: android-resources.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$target"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$target/aars/main/$name.aar" ]; then out=$target/classes; main=1; else out=$target/test-classes; main=0; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -q -o "$jar" -d "$out" || [ $? = 11 ]; }
  done
  if [ "$main" = 1 ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 10 rejects the <id name="x"/> shorthand, and framework-res has no android:lStar.
    find "$dir/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>##g'
    res_args+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" \
  -F "$target/resources.ap_" \
  -J "$target/generated-sources/r" -m \
  --extra-packages "$extra"
# The committed R.java keeps the app's own ids.
rm -f "$target/generated-sources/r/com/rennenia/R.java"
# androidx.core reads the lStar index of ColorStateListItem; point it at the lStar attribute.
core_r=$target/generated-sources/r/androidx/core/R.java
if [ -f "$core_r" ]; then
  index=$(sed -n 's/.*int ColorStateListItem_lStar *= *\([0-9]*\);.*/\1/p' "$core_r")
  sed -i "s/\(int ColorStateListItem_lStar *= *[0-9]*;\)/\1 public static final int ColorStateListItem_android_lStar = $index;/" "$core_r"
fi
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.rennenia
PROPS
