#!/bin/bash
# Build step (run by Maven at generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes on the class path (target/classes), and has Debian's aapt build R.java and
# the resource apk that Robolectric loads (named in test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
mkdir -p $T/classes $T/aar-res $T/generated-sources/r $T/test-classes/com/android/tools
pkgs=()
resargs=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" $T/aar-res/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d $T/classes -x 'META-INF/*' >/dev/null; fi
    done
    if [ -d "$dir/res" ]; then
      cp -r "$dir/res" $T/aar-res/$name
      grep -rl '<id name=' $T/aar-res/$name | xargs -r sed -i 's/<id name=/<item type="id" name=/g' || true
    fi
    touch "$dir/.done"
  fi
  if [ -d $T/aar-res/$name ]; then resargs+=(-S $T/aar-res/$name); fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" \
  "${assets[@]}" --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -F $T/sharetrack.apk --extra-packages "$extra"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(realpath $T)/sharetrack.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.nortedex.chenyang.sharetrack
PROPS
