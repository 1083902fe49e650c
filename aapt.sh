#!/usr/bin/env bash
# Run by Maven before compiling: compiles src/main/res with the res of every AAR in target/aar into
# target/app.apk and writes the libraries' R classes to target/r; unpacks each AAR's classes.jar
# into target/classes, which puts them on the class path. The committed R.java files stay the
# app's and androidx.recyclerview's R.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar-x" "$t/r"
mkdir -p "$t/aar-x" "$t/r" "$t/classes"
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    [ -f "$d/classes.jar" ] && (cd "$t/classes" && jar xf "$d/classes.jar" && rm -rf META-INF)
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ "$pkg" = androidx.recyclerview ] || pkgs+=("$pkg")
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/r" -F "$t/app.apk" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm "$t/r/com/lorlaren/order/R.java"
