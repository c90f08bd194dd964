#!/usr/bin/env bash
# Build step called by pom.xml (exec-maven-plugin): puts the classes of the AAR dependencies on the class paths,
# makes R (app and library packages) and the resource apk with Debian's aapt, Robolectric's test config, and the
# key material of the stand-in server (stubs/server).
# Usage: android-prepare.sh main|test <project dir> <build dir> <framework-res.apk>
set -euo pipefail
mode=$1; base=$2; target=$3; framework=$4
mkdir -p "$target/aar"

unpack() { # $1: list file of AAR paths, $2: classes folder; prints each unpacked AAR folder
  local list=$1 classes=$2 aar dir
  mkdir -p "$classes"
  tr ':' '\n' < "$list" | while read -r aar; do
    [ -n "$aar" ] || continue
    dir=$target/aar/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    echo "$dir"
  done
}

if [ "$mode" = main ]; then
  dirs=$(unpack "$target/aars-main.txt" "$target/classes")
  args=(-S "$base/src/main/res")
  packages=()
  for dir in $dirs; do
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
  [ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
  mkdir -p "$target/generated-sources/r"
  extra=$(IFS=:; echo "${packages[*]}")
  aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${args[@]}" \
    --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
else
  unpack "$target/aars-test.txt" "$target/test-classes" > /dev/null
  config=$target/test-classes/com/android/tools/test_config.properties
  mkdir -p "$(dirname "$config")"
  {
    echo "android_merged_manifest=$base/src/main/AndroidManifest.xml"
    echo "android_resource_apk=$target/resources.ap_"
    echo "android_custom_package=de.renvino.webweaver"
    [ -d "$base/src/main/assets" ] && echo "android_merged_assets=$base/src/main/assets"
  } > "$config"
  keys=$target/standin
  if [ ! -f "$keys/trust.p12" ]; then
    mkdir -p "$keys"
    keytool -genkeypair -keystore "$keys/server.p12" -storetype PKCS12 -storepass changeit -alias standin \
      -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -noprompt
    keytool -exportcert -keystore "$keys/server.p12" -storepass changeit -alias standin -file "$keys/standin.crt"
    keytool -importcert -keystore "$keys/trust.p12" -storetype PKCS12 -storepass changeit -alias standin \
      -file "$keys/standin.crt" -noprompt
  fi
fi
