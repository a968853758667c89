#!/usr/bin/env bash
# Stand-in TLS material for the control-plane stand-in: a self-signed key for vpn.example and a
# trust store that holds its certificate. Usage: make-tls.sh DIR
set -euo pipefail
dir=$1
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias vpn.example -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=vpn.example -ext san=dns:vpn.example -storetype PKCS12 \
  -keystore "$dir/server.p12" -storepass stubstub -keypass stubstub
keytool -exportcert -alias vpn.example -keystore "$dir/server.p12" -storepass stubstub \
  -file "$dir/server.cer"
keytool -importcert -noprompt -alias vpn.example -file "$dir/server.cer" -storetype PKCS12 \
  -keystore "$dir/trust.p12" -storepass stubstub
