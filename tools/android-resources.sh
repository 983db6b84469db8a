#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied to <build dir>/aar (their classes go to
# <build dir>/classes, less any class that stubs/java replaces) and runs aapt over the app's
# resources and theirs, writing R.java and <build dir>/resources.ap_.
# With "test" as second argument, it unpacks <build dir>/test-aar into <build dir>/test-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T="${1:-target}"
skip=()
while read -r f; do
  c="${f#stubs/java/}"; c="${c%.java}"
  skip+=("$c.class" "$c\$*.class")
done < <(find stubs/java -name '*.java' 2>/dev/null)
unpack() { # $1 aar dir, $2 classes dir
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="${aar%.aar}"
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2" -x 'META-INF/*' "${skip[@]}" 2> >(grep -v '^caution: excluded' >&2) || [ $? = 11 ]; fi
    done
  done
}
if [ "${2:-}" = test ]; then
  unpack "$T/test-aar" "$T/test-classes"
  exit 0
fi
unpack "$T/aar" "$T/classes"
args=() packages=android.support.v7.mediarouter
for d in "$T"/aar/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    args+=(-S "$d/res")
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  -F "$T/resources.ap_" --extra-packages "$packages"
