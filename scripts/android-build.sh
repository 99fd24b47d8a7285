#!/usr/bin/env bash
# Run by the Maven build (generate-sources), from the project's root, with cordova-android's
# version. It does what the Android Gradle plugin would do for this app:
# - Cordova's framework source from npm's cordova-android into target/generated-sources/cordova;
# - the AARs that maven-dependency-plugin copied to target/aar: classes of the app's into
#   target/classes, of the tests' (target/aar/test) into target/test-classes, resources kept aside;
# - aapt (Debian's) links src/main/res with the AARs' resources against the framework: the
#   resource apk for Robolectric and the R classes of the libraries' packages;
# - Robolectric's test_config.properties, which points it at the manifest and the resource apk.
set -euo pipefail
version=$1
target=$PWD/target
framework_res=/usr/share/android-framework-res/framework-res.apk

if [ ! -d "$target/generated-sources/cordova/org/apache/cordova" ]; then
    rm -rf "$target/npm" && mkdir -p "$target/npm" "$target/generated-sources/cordova"
    (cd "$target/npm" && npm pack --silent "cordova-android@$version" > /dev/null && tar xzf cordova-android-*.tgz package/framework/src)
    cp -r "$target/npm/package/framework/src/." "$target/generated-sources/cordova/"
fi

mkdir -p "$target/classes" "$target/test-classes" "$target/aar-res"
packages=()
resources=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar-res/$name
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' 2>/dev/null || true)
    (cd "$target/classes" && unzip -qo "$dir/classes.jar")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    [ -d "$dir/res" ] || continue
    # The framework that Debian's aapt knows is API 29: it reads ids only as <item type="id">, and
    # core-splashscreen's values-v31 names attributes of API 31.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    rm -rf "$dir/res/values-v31"
    resources+=(-S "$dir/res")
done
for aar in "$target"/aar/test/*.aar; do
    unzip -qo -d "$target/aar-res" "$aar" classes.jar
    (cd "$target/test-classes" && unzip -qo "$target/aar-res/classes.jar")
done

rm -rf "$target/generated-sources/aapt" && mkdir -p "$target/generated-sources/aapt"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
    -I "$framework_res" -F "$target/app.ap_" -J "$target/generated-sources/aapt" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# src/main/java holds the app's own R with the same values.
rm "$target/generated-sources/aapt/gr/prisatra/driver/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=gr.prisatra.driver
PROPERTIES
