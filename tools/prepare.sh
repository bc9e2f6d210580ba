#!/usr/bin/env bash
# Unzips the AARs and the PullToRefresh apklib that Maven copied into target/aars,
# puts their classes where javac and the tests see them, and runs aapt to make R
# and the resource table that Robolectric reads (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/exploded $T/pulltorefresh
mkdir -p $T/exploded $T/classes $T/test-classes $T/generated-sources/r
res=() pkgs=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  d=$T/exploded/$name
  unzip -qo "$aar" -d "$d"
  if [[ $name == monitor-* || $name == espresso-* ]]; then
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/test-classes
    continue
  fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
unzip -qo $T/aars/library-*.apklib -d $T/pulltorefresh
res+=(-S $T/pulltorefresh/res)
pkgs+=(com.handmark.pulltorefresh.library com.dorvalor.payclient)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" \
  --auto-add-overlay --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_

# The stand-in server's TLS key (README "Stand-ins"), for every host in stubs/hosts; the tests
# trust it through javax.net.ssl.trustStore (pom.xml, surefire's argLine).
if [ ! -f $T/stub-tls.jks ] || [ stubs/hosts -nt $T/stub-tls.jks ]; then
  rm -f $T/stub-tls.jks
  san=$(grep -v '^#' stubs/hosts | awk 'NF > 1 {print "dns:" $2}' | paste -sd, -)
  keytool -genkeypair -keystore $T/stub-tls.jks -storepass changeit -keypass changeit -alias stand-in \
    -keyalg RSA -keysize 2048 -dname CN=stand-in -validity 3650 -ext "SAN=$san" 2>/dev/null
fi
