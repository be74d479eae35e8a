#!/usr/bin/env bash
# Puts the classes of the AARs that maven-dependency-plugin copied to target/aars/{compile,test} on Maven's
# class paths, and makes the libraries' R classes and the resource package that Robolectric loads the app from.
# Usage: prepare-android.sh <target dir> <AndroidManifest.xml>
set -euo pipefail
target=$1
manifest=$2
work=$target/aar-unpacked
rm -rf "$work" "$target/r-gen"
mkdir -p "$work" "$target/r-gen" "$target/classes" "$target/test-classes/com/android/tools"
res=()
packages=()
for scope in compile test; do
    out=$target/classes
    [ "$scope" = test ] && out=$target/test-classes
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$work/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
        done
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        if [ -d "$dir/res" ]; then
            # aapt v1 reads neither <id name=.../> nor Android 10's missing android:lStar attribute.
            find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
                -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//g' {} +
            res+=(-S "$dir/res")
        fi
    done
done
aapt package -f -m --auto-add-overlay --non-constant-id -M "$manifest" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/r-gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
javac -nowarn -d "$target/classes" $(find "$target/r-gen" -name R.java)
echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
