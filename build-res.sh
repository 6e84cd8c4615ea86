#!/bin/bash
# Unpacks the support library AARs onto the class paths and makes R with aapt.
# Usage: build-res.sh <aar dir> <framework-res.apk> <target dir>
set -e
aars=$1; framework=$2; target=$3
base=$(dirname "$0")
mkdir -p "$aars/x" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=(); packages=()
for aar in "$aars"/all/*.aar; do
  name=$(basename "$aar" .aar); dir="$aars/x/$name"
  rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
  # test-scope AARs (androidx.test) go to the test class path only
  if [ -f "$aars/main/$name.aar" ]; then out="$target/classes"; else out="$target/test-classes"; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ -f "$aars/main/$name.aar" ] || continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
