#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks each AAR dependency that Maven copied to
# target/aars, puts its classes into target/classes, and runs Debian's aapt once over the app's
# resources and every AAR's, giving R classes for the app and each library package and the
# resource apk that Robolectric loads.
# Usage: bash android-res.sh PROJECT_DIR BUILD_DIR
set -euo pipefail
base=$1
out=$2
unpacked=$out/aar-unpacked
rm -rf "$unpacked"
mkdir -p "$unpacked" "$out/classes" "$out/generated-sources/r"
res=(-S "$base/src/main/res")
packages=()
for aar in "$out"/aars/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out/classes"; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" \
    -J "$out/generated-sources/r" \
    -F "$out/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
