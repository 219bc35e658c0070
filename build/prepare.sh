#!/usr/bin/env bash
# Build step (generate-sources): puts the AARs' classes on the class path, links the resources
# with Debian's aapt into R.java and target/resources.ap_, writes Robolectric's test config, and
# makes the stand-in servers' self-signed certificate, which is also the build's signing key, the
# host names that runs point at them, and a newer signed archive for the update server stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() packages=()
unpack() { # $1 the AAR, $2 where its classes go
    local dir="$t/aar/$(basename "$1" .aar)"
    mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)"); fi
}
for aar in "$t"/aars/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/test-aars/*.aar; do
    [ -f "$t/aars/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done
extra=$(IFS=:; echo "${packages[*]}")
link=(aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}"
    -I /usr/share/android-framework-res/framework-res.apk ${extra:+--extra-packages "$extra"})
"${link[@]}" -m -J "$t/generated-sources/r" -F "$t/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.torbetro.still\n' \
    "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
printf '127.0.0.1 localhost updates.example\n::1 localhost\n' > "$t/hosts"
[ -f "$t/stub.jks" ] || keytool -genkeypair -keystore "$t/stub.jks" -storepass changeit -keypass changeit \
    -alias stub -keyalg RSA -keysize 2048 -validity 30 -dname CN=localhost \
    -ext SAN=dns:localhost,dns:updates.example,ip:127.0.0.1 >/dev/null 2>&1
# A newer build (versionCode 5) signed with that key: an update the update server stand-in can offer.
"${link[@]}" --version-code 5 --replace-version -F "$t/update.apk"
jarsigner -keystore "$t/stub.jks" -storepass changeit "$t/update.apk" stub >/dev/null
