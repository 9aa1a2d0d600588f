#!/usr/bin/env bash
# Android resource step of the Maven build (generate-sources), run from the project root.
# The AARs that maven-dependency-plugin copied into target/aar are unpacked and give their classes.jar (and libs/*.jar)
# to target/classes (test-scoped ones to target/test-classes) and their res folders to aapt, which makes
# R for ag.tv.a24h, ag.a24h and every library package, and the resources APK that Robolectric loads.
set -euo pipefail
FRAMEWORK_RES=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res_args=(-S src/main/res)
# the AARs' assets (e.g. the device-name database) go into the resources APK
rm -rf "$T/assets"; mkdir -p "$T/assets"
packages=ag.a24h
for aar in "$T"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    d="$T/aar/$name/"
    [ -d "$d" ] || unzip -q "$aar" -d "$d"
    out="$T/classes"
    case "$name" in monitor-*) out="$T/test-classes" ;; esac
    for jar in "$d"classes.jar "$d"libs/*.jar; do
        [ -f "$jar" ] && unzip -q -n "$jar" -d "$out"
    done
    [ -d "${d}assets" ] && cp -r "${d}assets/." "$T/assets/"
    if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ] && [ "$out" = "$T/classes" ]; then
        # aapt 1 doesn't know aapt2's shorthand <id name="x"/>
        grep -rlZ '<id name=' "${d}res" | xargs -0 -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' || true
        res_args+=(-S "${d}res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)
        packages="$packages:$pkg"
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$T/assets" \
    -I "$FRAMEWORK_RES" --extra-packages "$packages" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
# the permission class ag.tv.a24h.Manifest is the app's own (src/main/java), not aapt's
rm -f "$T/generated-sources/r/ag/tv/a24h/Manifest.java"
