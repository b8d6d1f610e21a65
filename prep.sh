# Run by Maven (exec-maven-plugin) from the project root: unpacks the support-library AARs into the
# class folders and has Debian's aapt make R.java and the resource package that Robolectric loads.
set -eu
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
for scope in compile test; do
  if [ $scope = compile ]; then out=$T/classes; else out=$T/test-classes; fi
  for aar in $T/aar/$scope/*.aar; do
    [ -f "$aar" ] || continue
    dir=${aar%.aar}; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" '*.class' -d "$out"; fi
    done
  done
done
aapt package -f -m --auto-add-overlay --extra-packages android.support.v7.appcompat \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res -S $T/aar/compile/appcompat-v7/res \
  -J $T/generated-sources/r -F $T/app.ap_
