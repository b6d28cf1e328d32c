#!/bin/sh
# Makes the stand-in services' TLS key store and the clients' trust store with the JDK's keytool
# (run by the stubs build at generate-resources; remade when stubs/hosts is newer). Not committed.
set -e
cd "$(dirname "$0")"
ks=target/services.p12 trust=target/trust.p12 pass=dangostub
[ -f "$ks" ] && [ -f "$trust" ] && [ "$ks" -nt hosts ] && [ "$ks" -nt keystore.sh ] && exit 0
mkdir -p target
rm -f "$ks" "$trust" target/services.crt
san=$(awk '$1 == "127.0.0.1" { for (i = 2; i <= NF; i++) { print "dns:" $i; p = $i; sub(/^[^.]*\./, "", p); if (p ~ /\./) print "dns:*." p } }' hosts | sort -u | paste -sd, -)
keytool -genkeypair -alias services -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Dango stand-in services" \
  -ext "SAN=$san,ip:127.0.0.1" -keystore "$ks" -storetype PKCS12 -storepass "$pass" -keypass "$pass" -noprompt
keytool -exportcert -rfc -alias services -keystore "$ks" -storepass "$pass" -file target/services.crt -noprompt
keytool -importcert -alias services -file target/services.crt -keystore "$trust" -storetype PKCS12 -storepass "$pass" -noprompt
