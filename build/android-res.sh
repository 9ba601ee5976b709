#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes where javac and surefire see them
# (target/classes), and makes R and the resources apk with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/generated-sources/r
res=(-S src/main/res)
packages=()
for aar in $t/aar/*.aar; do
    dir=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $t/classes
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J $t/generated-sources/r -F $t/resources.ap_
