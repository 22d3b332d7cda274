#!/bin/bash
# Installs Capacitor, unpacks the AARs given, links all resources into target/app.apk, writes library R classes.
set -e
npm install
c=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar target/r && mkdir -p target/aar target/r
S="-S src/main/res -S $c/res" P=
for a; do
  d=target/aar/$(basename $a .aar) && mkdir $d && unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d target/classes
  [ ! -d $d/res ] || S="$S -S $d/res"
  P=$P:$(grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -c10-)
done
# aapt 1 reads neither <id name=...> nor android:lStar.
sed -i 's/<id name=/<item type="id" name=/; s/name="android:lStar"/format="float" name="android_lStar"/' target/aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay --max-res-version 30 -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml $S -A $c/assets -F target/app.apk -J target/r \
  --custom-package com.getcapacitor.android --extra-packages ${P#:}
