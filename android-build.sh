#!/usr/bin/env bash
# Android resource step of an Android module, run by Maven (exec-maven-plugin, generate-sources)
# in the module's folder after maven-dependency-plugin has copied its AARs to target/aars and
# target/test-aars. It unpacks the AARs' classes onto the class paths, runs Debian's aapt to make
# R (into target/generated-sources/r) and the resource package target/resources.ap_, and writes
# Robolectric's test_config.properties.
#   android-build.sh lib          the library (003_down): its R ids are read at run time
#   android-build.sh ../003_down  an app: the library's resources are linked in as well
set -euo pipefail
lib=${1:-lib}
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
    echo "aapt and android-framework-res are needed: apt-get install aapt android-framework-res" >&2
    exit 1
}
manifest=$PWD/src/main/AndroidManifest.xml
package_of() { grep -o 'package="[^"]*"' "$1" | head -n 1 | cut -d'"' -f2; }
own=$(package_of "$manifest")

unpack() { # unpack each AAR of $1 into target/aar and its jars into $2
    mkdir -p "$2"
    for aar in target/"$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=target/aar/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$2"; fi
        done
        echo "$dir"
    done
}
aars=$(unpack aars target/classes)
unpack test-aars target/test-classes >/dev/null

args=(-S src/main/res)
extra=()
if [ "$lib" = lib ]; then
    args+=(--non-constant-id)
else
    args+=(-S "$lib/src/main/res")
    libpkg=$(package_of "$lib/src/main/AndroidManifest.xml")
    [ "$libpkg" = "$own" ] || extra+=("$libpkg")
fi
for dir in $aars; do
    if [ -d "$dir/res" ]; then args+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then extra+=("$(package_of "$dir/AndroidManifest.xml")"); fi
done
if [ ${#extra[@]} -gt 0 ]; then args+=(--extra-packages "$(IFS=:; echo "${extra[*]}")"); fi

mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M "$manifest" -I "$framework" \
    -J target/generated-sources/r -F target/resources.ap_ "${args[@]}"
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$PWD/target/resources.ap_
PROPS
