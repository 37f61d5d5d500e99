#!/usr/bin/env bash
# Unpacks the support library AARs onto the class path and makes R with Debian's aapt
# (called by Maven in generate-sources; see README.md).
set -euo pipefail
cd "$(dirname "$0")"
target=target
mkdir -p "$target/aar" "$target/r-new" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aar-files/*.aar; do
	name=$(basename "$aar" .aar)
	dir="$target/aar/$name"
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir"
		unzip -q -o "$aar" -d "$dir"
	fi
	if [ -f "$dir/classes.jar" ] && [ ! -f "$dir/.unpacked" ]; then
		case "$name" in
			androidx.test*) unzip -q -o "$dir/classes.jar" -d "$target/test-classes" ;;
			*) unzip -q -o "$dir/classes.jar" -d "$target/classes" ;;
		esac
		touch "$dir/.unpacked"
	fi
	case "$name" in androidx.test*) continue ;; esac
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res_args+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
	-J "$target/r-new" -F "$target/resources.ap_.new" \
	--extra-packages "$extra"
# Only changed outputs are replaced, so that an unchanged build recompiles nothing.
(cd "$target/r-new" && find . -name R.java) | while read -r file; do
	mkdir -p "$(dirname "$target/generated-sources/r/$file")"
	cmp -s "$target/r-new/$file" "$target/generated-sources/r/$file" || cp "$target/r-new/$file" "$target/generated-sources/r/$file"
done
cmp -s "$target/resources.ap_.new" "$target/resources.ap_" || mv "$target/resources.ap_.new" "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$(pwd)/$target/resources.ap_
android_custom_package=com.drasania.mp3
EOF
