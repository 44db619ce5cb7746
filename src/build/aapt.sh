#!/usr/bin/env bash
# Build step, run by pom.xml: unpacks the AARs that Maven copied, puts their classes on the main
# and test class paths, and has Debian's aapt make R and the compiled resources Robolectric reads.
# Arguments: aar folder, framework-res.apk, R source folder, classes, test classes, target.
set -euo pipefail
aars=$1 framework=$2 gen=$3 classes=$4 testclasses=$5 target=$6
res=()
pkgs=()
for scope in main test; do
    out=$classes
    [ "$scope" = test ] && out=$testclasses
    mkdir -p "$out"
    for aar in "$aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        [ "$scope" = test ] && [ -e "$aars/main/$(basename "$aar")" ] && continue
        dir="$target/unpacked/$(basename "$aar" .aar)"
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        if [ "$scope" = main ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            # aapt 10 reads no <id name="x"/> in values; the same id as an item passes.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
            res+=(-S "$dir/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$gen" -F "$target/resources.ap_"
mkdir -p "$testclasses/com/android/tools"
cat > "$testclasses/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=se.lorronex.navextras
PROPS
