#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes on the class path (androidx.test's on the test class path only),
# and runs Debian's aapt over the app's resources and the AARs' to make R and target/resources.ap_,
# which Robolectric finds through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=() packages=()
for aar in "$T"/aar/*.aar; do
  dir=$T/aar-x/$(basename "$aar" .aar)
  mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  case $(basename "$aar") in
    androidx.test.*) (cd "$T/test-classes" && jar xf "$dir/classes.jar"); continue ;;
  esac
  [ -f "$dir/classes.jar" ] && (cd "$T/classes" && jar xf "$dir/classes.jar")
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=hmr.pio
EOF
