#!/usr/bin/env bash
# Runs in generate-sources (maven-antrun-plugin). Input: target/aar-files/{main,all}/*.aar
# (maven-dependency-plugin copy-dependencies) and the pom's list of excluded sources. Output:
#  - classes of every main AAR (classes.jar + libs/*.jar) unpacked into target/classes,
#    of every test-only AAR into target/test-classes
#  - target/src-main (the sources kapt and kotlinc see) and target/hand-kept (the Dagger/Hilt
#    output kept in the sources, compiled after kapt; tools/kapt-dedupe.sh drops kapt's twins)
#  - R.java for the app package and every AAR package (aapt --extra-packages) in
#    target/generated-sources/aapt, and target/android/resources.ap_ for Robolectric
#  - target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
base=$1; excluded=${2:-}
t=$base/target
aapt=${AAPT:-aapt}
fw=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
# target/classes is on kapt's class path (the AAR classes go there), so an earlier build's
# outputs would make Hilt skip work it thinks is done: start both output folders empty.
rm -rf "$t/classes" "$t/test-classes" "$t/aar" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/aapt" "$t/android"

pkgs=(); resdirs=()
extract() { # $1 = aar file, $2 = classes destination
  local f=$1 dest=$2 n d
  n=$(basename "$f" .aar); d=$t/aar/$n
  mkdir -p "$d"; unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$dest" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'; fi
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither the short <id name=".."/> form nor API 31's android:lStar
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d' {} +
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then resdirs+=("-S" "$d/res"); fi
}
for f in "$t"/aar-files/main/*.aar; do extract "$f" "$t/classes"; done
for f in "$t"/aar-files/all/*.aar; do
  [ -f "$t/aar-files/main/$(basename "$f")" ] || extract "$f" "$t/test-classes"
done

# kapt reads every compile source root and regenerates (and validates) the Dagger/Hilt files
# kept in the sources, so they are hidden from it and added as a source root after kapt.
rm -rf "$t/src-main" "$t/hand-kept"; mkdir -p "$t/src-main" "$t/hand-kept"
handkept=( -name '*_*Factory.java' -o -name '*_MembersInjector.java' -o -name '*_GeneratedInjector.java'
           -o -name '*_HiltModules*.java' -o -name '*_LazyMapKey.java' -o -name 'Hilt_*.java'
           -o -name 'Dagger*.java' -o -name '*_HiltComponents*.java' -o -name '*_ComponentTreeDeps.java'
           -o -name '*_Impl.java' )
(cd "$base/src/main/java" && find . -type f \( -name '*.kt' -o -name '*.java' \) ! \( "${handkept[@]}" \) -exec cp --parents {} "$t/src-main/" \;)
(cd "$base/src/main/java" && find . -type f \( "${handkept[@]}" \) -exec cp --parents {} "$t/hand-kept/" \;)
n=0
for pat in $excluded; do
  for d in "$t/src-main" "$t/hand-kept"; do
    for f in $d/$pat; do [ -e "$f" ] && { rm -rf "$f"; n=$((n+1)); }; done
  done
done
echo "android-prepare: $n excluded sources left out"

appres=(); [ -d "$base/src/main/res" ] && appres=(-S "$base/src/main/res")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
echo "android-prepare: ${#pkgs[@]} AARs with resources, $(( ${#resdirs[@]} / 2 )) res dirs"
"$aapt" package -f --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${appres[@]}" "${resdirs[@]}" "${assets[@]}" \
  -I "$fw" \
  -F "$t/android/resources.ap_" -m -J "$t/generated-sources/aapt" \
  --extra-packages "$extra" --non-constant-id

cp "$base/src/main/AndroidManifest.xml" "$t/android/AndroidManifest.xml"
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$t/android/AndroidManifest.xml
android_resource_apk=$t/android/resources.ap_
android_custom_package=$pkg
PROPS
