#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes where javac and surefire see them, and runs Debian's aapt over the
# app's and the libraries' res to make the resource table and the libraries' R classes. It also
# writes the test_config.properties through which Robolectric finds the app.
set -euo pipefail
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
GEN=$T/generated-sources/r
rm -rf $T/aar $GEN $T/assets
mkdir -p $T/aar $GEN $T/assets $T/classes $T/test-classes/com/android/tools

res=(-S src/main/res -S $CAP/res)
pkgs=com.getcapacitor.android
for f in $T/aars/main/*.aar $T/aars/test/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    # The test-only AARs (brought by Robolectric) stay off the app's class path.
    case $f in */test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi
    done
    [ -d "$d/res" ] || continue
    # aapt v1 knows neither the <id name=".."/> shorthand nor the attributes of API 30 and above.
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d' {} +
    find "$d/res" -maxdepth 1 -type d -regex '.*-v[3-9][0-9].*' -exec rm -rf {} +
    res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done

cp -r src/main/assets/. $CAP/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $T/assets \
    -F $T/resources.ap_ -J $GEN --extra-packages "$pkgs"
# The app's own R.java stays as written in src/main/java; public.xml keeps its ids.
rm $GEN/com/galsabex/app/R.java
# androidx.core reads this styleable index at SDK 35: the same slot as its own lStar.
sed -i 's/^\(\s*\)public static final int ColorStateListItem_lStar\s*=\s*\([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/' $GEN/androidx/core/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=com.galsabex.app
CONF
