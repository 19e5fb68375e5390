#!/bin/sh
# Puts each AAR's classes into target/classes and links src/main/res with the AARs' resources
# into R (final ids) and target/resources.ap_, the resources apk that Robolectric loads.
set -e
mkdir -p target/classes target/generated-sources/r target/aar
res="-S src/main/res"
packages=""
for aar in target/dependency/*.aar; do
	dir=target/aar/$(basename "$aar" .aar)
	rm -rf "$dir"
	unzip -q -o "$aar" -d "$dir"
	if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d target/classes; fi
	if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
	packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -A src/main/assets \
	-I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
	-F target/resources.ap_ --extra-packages "${packages#:}"
