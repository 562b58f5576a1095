#!/usr/bin/env bash
# Makes R.java for the app and every library with resources, and the resource package
# that Robolectric reads, with Debian's aapt.
# Usage: make-r.sh AAR_DIR R_DIR RESOURCES_AP FRAMEWORK_RES_APK
set -euo pipefail
aars=$1; rdir=$2; apk=$3; framework=$4
root=$(cd "$(dirname "$0")/.." && pwd)
res=(-S "$root/src/main/res")
packages=()
for lib in "$aars"/*/; do
  [ -d "$lib/res" ] && res+=(-S "$lib/res")
  if [ -s "$lib/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay --no-version-vectors ${extra:+--extra-packages "$extra"} \
  -M "$root/src/main/AndroidManifest.xml" "${res[@]}" -A "$root/src/main/assets" \
  -I "$framework" -J "$rdir" -F "$apk"
