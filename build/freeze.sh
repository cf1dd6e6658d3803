#!/usr/bin/env bash
# Developer tool: after `mvn -q compile` in a checkout DIR (default: this one), copies its library
# classes, class path and filtered library resources to $CHECK_BASE (default /tmp/frozen) for
# build/check.sh. Run it after a change to the pom's dependencies.
set -eu
here=$(cd "$(dirname "$0")/.." && pwd); src=$(cd "${1:-$here}" && pwd); base=${CHECK_BASE:-/tmp/frozen}
tmp=$(mktemp -d "$base.XXXX")
cp -r "$src/target/aar/res" "$tmp/aar-res"
mkdir "$tmp/classes"; (cd "$src/target/classes" && find . -name '*.class' -path './com/lanlelor/*' -prune -o -print | cpio -pdm --quiet "$tmp/classes") 2>/dev/null || cp -r "$src/target/classes/." "$tmp/classes"
(cd "$src" && mvn -q -o dependency:build-classpath -Dmdep.outputFile="$tmp/cp.txt" >/dev/null)
sed "s#$src/target/aar/res#$base/aar-res#g; s#-M [^ ]*#-M $here/src/main/AndroidManifest.xml#; s#-J [^ ]* -F [^ ]*#-J \$OUT/r -F \$OUT/res.ap_#; s# -A [^ ]*##" "$src/target/aapt-command.txt" > "$tmp/aapt-command.txt"
rm -rf "$base.old"; [ -d "$base" ] && mv "$base" "$base.old"; mv "$tmp" "$base"; rm -rf "$base.old"
echo "frozen into $base"
