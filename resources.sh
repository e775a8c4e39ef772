#!/bin/bash
# Run by Maven before compile: unpacks the AARs that copy-dependencies put in target/aars (their
# classes go on the class path, their res beside the app's), links every resource with Debian's
# aapt into target/resources.ap_ and the R sources, and builds the update stand-in's signed APK.
set -e
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar $t/r $t/lstar && mkdir -p $t/aar $t/r $t/lstar/res/values $t/classes
res=""
for f in $t/aars/*.aar; do
  d=$t/aar/$(basename $f .aar)
  unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $t/classes; done
  # aapt 1 does not know the <id name="x"/> shorthand.
  if [ -d $d/res ]; then find $d/res -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +; res="$res -S $d/res"; fi
done
# aapt 1's framework lacks android:lStar (API 31): a second framework package declares it.
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $t/lstar/res/values/attrs.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res $res \
  -A src/main/assets -A $cap/assets -I $framework -I $t/lstar.apk -F $t/resources.ap_ -J $t/r \
  --custom-package com.getcapacitor.android --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup
# The stand-ins' key (HTTPS for the example hosts, and the signer of the update APK) and that APK.
[ -f $t/stubs.p12 ] || keytool -genkeypair -keystore $t/stubs.p12 -storetype PKCS12 -storepass stubpass -alias stubs \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs -ext san=dns:app-updates.example,dns:streaming-backend.example,dns:localhost
aapt package -f -M stubs/update/AndroidManifest.xml -I $framework -F $t/update-unsigned.apk
apksigner sign --ks $t/stubs.p12 --ks-pass pass:stubpass --v4-signing-enabled false --in $t/update-unsigned.apk --out $t/update.apk
