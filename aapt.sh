#!/bin/sh
# Unpacks the AARs Maven resolved into the class folders, then has aapt make R for the app and
# every library, and the resource apk that Robolectric loads.
set -e
t=target; res=; pkgs=
rm -rf $t/aar; mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for a in $(tr ':' ' ' < $t/aars.txt); do
  d=$t/aar/$(basename $a .aar); unzip -qo $a -d $d
  case $a in */androidx/test/*) out=$t/test-classes;; *) out=$t/classes;; esac
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  [ -d $d/res ] || continue
  # aapt 1 can't read <id name=..>, format= on android: attrs, or @id/ before its @+id/.
  find $d/res -path '*/values*' -name '*.xml' | xargs -r sed -i -E \
    's/<id name=/<item type="id" name=/g; s/(<attr name="android:[^"]*") format="[^"]*"/\1/g
    s/<attr format="[^"]*" (name="android:)/<attr \1/g'
  find $d/res -name '*.xml' ! -path '*/values*' | xargs -r sed -i 's/"@id\//"@+id\//g'
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
  --extra-packages ${pkgs#:} -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.lansalix.toeflrecorderandtimer
P
