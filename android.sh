#!/bin/bash
# Run by Maven (generate-sources) after dependency:copy has put the pinned jars/AARs in target/deps:
# unpacks all classes into target/classes, compiles resources + R classes (app and every library package).
set -euo pipefail
F=/usr/share/android-framework-res/framework-res.apk   # Android 10 (API 29) framework resources
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f $F ] ||   # one-time machine setup (Debian, root)
  { apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null; }
T=target; S=(); P=; mkdir -p $T/aar $T/classes $T/r
for f in $T/deps/*.jar; do unzip -qo $f -d $T/classes; done
for f in $T/deps/*.aar; do
  d=$T/aar/$(basename $f .aar); unzip -qo $f -d $d
  unzip -qo $d/classes.jar -d $T/classes
  [ -d $d/res ] && S+=(-S $d/res)
  P+=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml):
done
# API-29 aapt rejects <id name=".."/> (lifecycle, savedstate, activity) and android:lStar (API 31, androidx.core);
# android:lStar becomes a local attr "android_lStar" so R.styleable.ColorStateListItem_android_lStar still exists
sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#' \
  -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' $T/aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I $F --extra-packages "${P%:}" -J $T/r -F $T/app.ap_
javac -nowarn -d $T/classes $(find $T/r -name '*.java')
