#!/usr/bin/env bash
# What Maven can't do for an Android app, run by pom.xml before compiling (argument: target/):
# fetches Capacitor's Java source, res and assets; unpacks the AARs' classes onto the class path;
# links the app's, Capacitor's and the AARs' resources with Debian's aapt2 into the resource apk
# that Robolectric loads and writes the library R classes; makes the update tests' fixtures.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
flat=$target/flat
mkdir -p "$target/classes" "$target/aar" "$flat"

if [ ! -d "$target/capacitor" ]; then
    (cd "$target" && npm pack --silent @capacitor/android@6.2.2 >/dev/null \
        && tar xzf capacitor-android-6.2.2.tgz && mv package/capacitor capacitor \
        && rm -rf package capacitor-android-6.2.2.tgz)
fi

overlays=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    unzip -q -o "$dir/classes.jar" -d "$target/classes"
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        aapt2 compile --dir "$dir/res" -o "$flat/$name.zip"
        overlays+=(-R "$flat/$name.zip")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt2 compile --dir "$target/capacitor/src/main/res" -o "$flat/capacitor.zip"
aapt2 compile --dir "$root/src/main/res" -o "$flat/app.zip"

link() {
    aapt2 link -I "$framework" --manifest "$root/src/main/AndroidManifest.xml" --auto-add-overlay \
        "${overlays[@]}" -R "$flat/capacitor.zip" "$flat/app.zip" "$@"
}
# The app's resources keep the ids that the committed com.braronix.xingqiu.R holds; only those that
# exist are pinned, as this aapt2 splits a type for a pinned name that has no resource.
link -o "$target/ids.apk" --emit-ids "$target/ids.txt"
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; if (type == "style") gsub(/_/, ".", name); sub(/;/, "", $6);
                           printf "com.braronix.xingqiu:%s/%s = 0x%08x\n", type, name, $6 }' \
    "$root/src/main/java/com/braronix/xingqiu/R.java" \
    | awk 'NR == FNR { have[$1]; next } $1 in have' "$target/ids.txt" - > "$target/stable-ids.txt"

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
link -o "$target/resources.apk" --stable-ids "$target/stable-ids.txt" \
    --java "$target/generated-sources/r" --custom-package com.getcapacitor.android \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -A "$root/src/main/assets" -A "$target/capacitor/src/main/assets"

# Update tests: the update server's certificate and the trust store that trusts it, the hosts file
# that points updates.example at this machine, and a newer APK of this package signed by the
# installed app's key (app.p12) and by another key.
fixtures=$target/fixtures
if [ ! -f "$fixtures/update-other.apk" ]; then
    rm -rf "$fixtures"
    mkdir -p "$fixtures"
    key() {
        keytool -genkeypair -keystore "$fixtures/$1.p12" -storetype PKCS12 -storepass changeit \
            -alias "$1" -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$2" "${@:3}"
    }
    key server updates.example -ext SAN=dns:updates.example
    keytool -exportcert -keystore "$fixtures/server.p12" -storepass changeit -alias server \
        -file "$fixtures/server.crt"
    keytool -importcert -noprompt -keystore "$fixtures/trust.p12" -storetype PKCS12 \
        -storepass changeit -alias server -file "$fixtures/server.crt"
    printf '127.0.0.1 updates.example\n127.0.0.1 localhost\n' > "$fixtures/hosts"

    cat > "$fixtures/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="com.braronix.xingqiu" android:versionCode="46" android:versionName="1.4.41">
    <uses-sdk android:minSdkVersion="24" />
    <application />
</manifest>
EOF
    aapt2 link -I "$framework" --manifest "$fixtures/AndroidManifest.xml" -o "$fixtures/unsigned.apk"
    for signer in app other; do
        key "$signer" "$signer"
        apksigner sign --ks "$fixtures/$signer.p12" --ks-pass pass:changeit \
            --v1-signing-enabled false --v2-signing-enabled true --v4-signing-enabled false \
            --out "$fixtures/update-$signer.apk" "$fixtures/unsigned.apk"
    done
fi
