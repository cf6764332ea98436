#!/usr/bin/env bash
# Run by Maven in generate-sources (from the project's root): unpacks the support library AARs that
# dependency:copy-dependencies put in target/aar (classes into target/classes, androidx.test's monitor into
# target/test-classes, resources into target/aar-res), builds R and target/resources.ap_ with Debian's aapt,
# and writes Robolectric's test_config.properties for this checkout.
set -euo pipefail
t=target
rm -rf $t/aar-res $t/generated-sources/r
mkdir -p $t/classes $t/test-classes $t/aar-res $t/generated-sources/r $t/test-classes/com/android/tools
res=(); pkgs=()
for a in $t/aar/*.aar; do
  n=$(basename "$a" .aar); d=$t/aar-res/$n; mkdir -p "$d"
  unzip -qo "$a" classes.jar AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
  case $n in *monitor-*) out=$t/test-classes;; *) out=$t/classes;; esac
  unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null || true
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  case " ${pkgs[*]} " in *" $p "*) ;; *) pkgs+=("$p");; esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -F $t/resources.ap_ -J $t/generated-sources/r
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.velnoVel\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
