#!/bin/bash
# Build step run by Maven (generate-sources): unpacks every AAR of target/aars, puts its classes (and libs/*.jar)
# into target/classes, and runs Debian's aapt once over the app's resources and every AAR's res/, making R for the
# app and each library package (target/generated-sources/r) and target/resources.ap_ for Robolectric.
# Argument: the build directory (default target).
set -e
cd "$(dirname "$0")"
T=${1:-target}
mkdir -p $T/classes $T/generated-sources/r $T/aar
RES_ARGS=""
PAQUETES=""
for aar in $T/aars/*.aar; do
    nombre=$(basename "$aar" .aar)
    dir=$T/aar/$nombre
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -qq -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d $T/classes -x 'META-INF/*'
        for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qq -o "$jar" -d $T/classes -x 'META-INF/*'; done
    fi
    # The support library (under material-calendarview) is wanted for its classes; its resources clash with androidx's
    case $nombre in support-*) continue ;; esac
    paquete=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS="$RES_ARGS -S $dir/res"
        PAQUETES="$PAQUETES:$paquete"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES_ARGS \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    --extra-packages "${PAQUETES#:}" -F $T/resources.ap_
