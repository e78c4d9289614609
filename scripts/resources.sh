#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the library AARs that copy-dependencies left in target/aars
# (classes onto the class paths), compiles the app's and the libraries' resources with Debian's aapt
# into target/app-res.apk, and writes the R classes and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
t=target
x=$t/aar-x
gen=$t/generated-sources/aapt
app=com.obtavan.bloodfriends
mkdir -p "$t"
# Several builds of one work tree may run at once; this step runs one at a time.
exec 9> "$t/.resources.lock"
flock 9
rm -rf "$x" "$gen" "$t/assets"
mkdir -p "$x" "$gen" "$t/classes" "$t/test-classes" "$t/assets"
res=()
pkgs=(com.renreto.apprater fr.ganfra.materialspinner)
for aar in $(find "$t/aars" -name '*.aar' | sort); do
    d=$x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    dest=$t/classes
    [ "$(basename "$(dirname "$aar")")" = test ] && dest=$t/test-classes
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    [ "$dest" = "$t/test-classes" ] && continue
    [ -d "$d/assets" ] && cp -r "$d/assets/." "$t/assets/"
    if [ -d "$d/res" ]; then
        # Old aapt rejects some aapt2-only syntax in library resources.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' {} +
        find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res+=(-S "$d/res")
    fi
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1))
done
[ -d src/main/assets ] && cp -r src/main/assets/. "$t/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res "${res[@]}" \
    -A "$t/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$t/app-res.apk"

# Each library's R extends the app's, so the libraries' field reads resolve through the superclass.
appr=$gen/${app//.//}/R.java
sed -i 's/public static final class/public static class/' "$appr"
kinds=$(sed -n 's/.*public static class \([a-z_]*\) .*/\1/p' "$appr")
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
    [ "$p" = "$app" ] && continue
    mkdir -p "$gen/${p//.//}"
    { echo "package $p;"; echo "public final class R {"
      for k in $kinds; do echo "    public static class $k extends $app.R.$k {}"; done
      echo "}"; } > "$gen/${p//.//}/R.java"
done

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$t/app-res.apk
android_custom_package=$app
EOF
