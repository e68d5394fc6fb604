#!/bin/bash
# Maven puts no AAR on a class path: this unpacks the AARs that maven-dependency-plugin copied to
# TARGET/aar, puts their classes beside the project's own, and makes R with Debian's aapt.
# Usage: build/android.sh TARGET GENERATED_R_DIR
set -euo pipefail
target=$(realpath "$1")
generated=$2

unpack() { # AAR folder, class folder
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        mkdir -p "${aar%.aar}"
        (cd "${aar%.aar}" && jar xf "$aar")
        if [ -f "${aar%.aar}/classes.jar" ]; then
            (cd "$2" && jar xf "${aar%.aar}/classes.jar")
        fi
    done
}

unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/aar/test-classes"

mkdir -p "$generated"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res \
    -S "$(echo "$target"/aar/main/appcompat-v7-*/res)" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages android.support.v7.appcompat \
    -J "$generated" \
    -F "$target/resources.ap_"
