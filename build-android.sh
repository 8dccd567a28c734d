#!/usr/bin/env bash
# What Maven has no plugin for here: puts each AAR's classes where javac and Robolectric see them,
# and compiles the resources of the app and its AARs with Debian's aapt, which writes R and target/resources.apk.
set -eu
cd "$(dirname "$0")/target"
res=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.biometric:androidx.core:com.bumptech.glide:com.google.android.gms.common \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.apk
