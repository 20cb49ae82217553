#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied every AAR (test scope too) to target/aar-files/.
# 0. unzip each AAR to target/aar/<artifact>-<version>/
# 1. fix the AARs' res/ for aapt v1  2. pin the committed R.java ids (public.xml + placeholders)
# 3. aapt package -> target/aapt/resources.ap_ + R.java of every library package  4. AAR classes -> target/classes
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; A=$T/aapt; GEN=$T/generated-sources/aapt
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
RJAVA=src/main/java/com/example/chamtn2025cs/R.java
OPENCV_DIR=$T/opencv-native
rm -rf $A $GEN $T/aar; mkdir -p $A/pinned/values $A/assets $GEN
mkdir -p $T/aar; for f in $T/aar-files/*.aar; do mkdir -p "$T/aar/$(basename "$f" .aar)"; unzip -qo "$f" -d "$T/aar/$(basename "$f" .aar)"; done
python3 tools/fixres.py $T/aar $A/libres
python3 tools/gen_public.py $RJAVA $A/pinned/values/public.xml --placeholders src/main/res $A/placeholders
# -S order = precedence (first wins): app, pinned ids, placeholders, then libraries, dependents before dependencies
S=(-S src/main/res -S $A/pinned -S $A/placeholders)
order="material appcompat appcompat-resources constraintlayout cardview recyclerview coordinatorlayout viewpager2 transition fragment activity core"
seen=" "
for p in $order; do for d in $A/libres/$p-[0-9]*; do [ -d $d/res ] && S+=(-S $d/res) && seen+="$(basename $d) "; done; done
for d in $A/libres/*; do [[ "$seen" == *" $(basename $d) "* ]] || S+=(-S $d/res); done
pk=""; for m in $A/libres/*/AndroidManifest.xml; do pk+="${pk:+:}$(grep -o 'package="[^"]*"' $m | cut -d'"' -f2)"; done
aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 24 \
  -M src/main/AndroidManifest.xml -I $FRAMEWORK "${S[@]}" -J $GEN --extra-packages "$pk" -F $A/resources.ap_
# the committed R.java stays the app's R: check aapt gave the same ids, then drop aapt's copy
python3 tools/check_ids.py $RJAVA $GEN/com/example/chamtn2025cs/R.java
rm -rf $GEN/com/example/chamtn2025cs
# Maven puts no AAR on a class path: unzip every AAR's classes.jar (and libs/*.jar) into target/classes
mkdir -p $T/classes
for j in $T/aar/*/classes.jar $T/aar/*/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d $T/classes; done
echo "aapt-build: $(find $GEN -name R.java | wc -l) library R.java, $(find $T/classes -name '*.class' | wc -l) classes in target/classes"
# OpenCV: the code calls System.loadLibrary("opencv_java4"); give it this machine's native library under that name
case "$(uname -m)" in aarch64|arm64) ARCH=ARMv8;; *) ARCH=x86_64;; esac
rm -rf $OPENCV_DIR; mkdir -p $OPENCV_DIR
unzip -qo -j $T/opencv-jar/opencv-*.jar "nu/pattern/opencv/linux/$ARCH/libopencv_java490.so" -d $OPENCV_DIR
mv $OPENCV_DIR/libopencv_java490.so $OPENCV_DIR/libopencv_java4.so
