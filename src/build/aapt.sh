#!/usr/bin/env bash
# Run by Maven before compiling, with Capacitor's src/main folder as its argument: unpacks the androidx AARs that copy-dependencies put in
# target/aars, adds their classes to the class path (the test libraries' to the tests' only),
# and links the app's, Capacitor's and the AARs' resources with Debian's aapt into R classes and
# the resource apk that Robolectric loads. The app's own R.java is committed, so none is made.
set -euo pipefail
cap="$1"
res=(-S src/main/res -S "$cap/res")
packages=()
for aar in target/aars/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  case "$aar" in
    */monitor-*|*/espresso-idling-resource-*) mkdir -p target/test-classes && unzip -qo "$dir/classes.jar" -d target/test-classes; continue ;;
  esac
  mkdir -p target/classes && unzip -qo "$dir/classes.jar" -d target/classes
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # aapt 10 reads no <id name="..."/> shorthand.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets -A "$cap/assets" \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J target/generated-sources/r -F target/resources.ap_
