#!/usr/bin/env bash
# Unpacks the AARs that Maven copied under target/aars-*, puts their classes on the class paths,
# then has Debian's aapt make target/resources.apk and the libraries' R classes.
set -e
T=${1:-target}; rm -rf $T/aar $T/gen; mkdir -p $T/aar $T/gen $T/classes $T/test-classes
for dir in main test; do for f in $T/aars-$dir/*.aar; do [ -e "$f" ] || continue
  d=$T/aar/$dir-$(basename "$f" .aar); mkdir -p $d; unzip -qo "$f" -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/$([ $dir = main ] && echo classes || echo test-classes)
  for j in $d/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d $T/$([ $dir = main ] && echo classes || echo test-classes); done
  find $d/res -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\s*\/>/d' {} + 2>/dev/null || true
done; done
args=""; pk=""
for d in $T/aar/*; do
  [ -d $d/res ] && args="$args -S $d/res"
  if [ -s $d/R.txt ]; then pk="$pk:$(sed -nE 's/.*package="([^"]+)".*/\1/p' $d/AndroidManifest.xml | head -1)"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $args -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/resources.apk --extra-packages ${pk#:}
rm $T/gen/com/renvanix/fabvault/R.java
