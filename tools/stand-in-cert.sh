#!/usr/bin/env bash
# Makes the certificate of the online-service stand-in (stubs/server): a JKS key store whose one
# key's certificate names every host of the hosts file (SAN). The stand-in serves HTTPS with it
# and the tests trust it (-Djavax.net.ssl.trustStore). An existing key store is kept.
# Usage: stand-in-cert.sh <hosts file> <key store>
set -euo pipefail
hosts="$1" store="$2"
[ -e "$store" ] && exit 0
san=$(awk '!/^[[:space:]]*(#|$)/ { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' "$hosts")
mkdir -p "$(dirname "$store")"
# keytool's progress lines are shown only when it fails
out=$(keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
  -ext "SAN=$san" -storetype JKS -keystore "$store" -storepass changeit -keypass changeit -noprompt 2>&1) \
  || { echo "$out" >&2; exit 1; }
