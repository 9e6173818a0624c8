#!/bin/bash
# Build step run by Maven (generate-sources): puts the AARs' classes (support library, PayPal SDK) into
# target/classes, generates R with Debian's aapt from src/main/res and the AARs' res/, and writes
# the config by which Robolectric finds the manifest and the resource APK.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/aar-x" "$T/test-classes/com/android/tools"
res=() pkgs=()
for aar in $(cd "$T/aar" && find . -name '*.aar' | sort); do
	d=$T/aar-x/$(echo "${aar#./}" | tr / .)
	if [ ! -d "$d" ]; then
		unzip -qo "$T/aar/$aar" -d "$d"
		[ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$T/classes"
	fi
	if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
		res+=(-S "$d/res")
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
	fi
done
assets=()
[ ! -d src/main/assets ] || assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J "$T/generated-sources/r" \
	-M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=cn.jiguang.gp
PROPS
