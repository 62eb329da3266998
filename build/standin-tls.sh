#!/bin/sh
# Build step (exec-maven-plugin, phase generate-test-resources): key material of the server stand-ins in
# stubs/host. Makes a throw-away certificate authority, a server certificate it signs for the stand-ins' host
# names (stubs/host/hosts), the server's key store and a trust store holding only that authority.
# Argument 1: output folder (target/standin). Nothing is made again while the trust store is there.
set -e
out=$1
[ -f "$out/truststore.p12" ] && exit 0
rm -rf "$out" && mkdir -p "$out" && cd "$out"
pw=standin
names=dns:update-check.example,dns:fwinfo.example,dns:firmware-download.example,dns:log-storage.example
keytool -genkeypair -alias ca -keyalg EC -dname CN=standin-ca -ext bc:c -validity 3650 -keystore ca.p12 -storepass $pw
keytool -exportcert -rfc -alias ca -keystore ca.p12 -storepass $pw -file ca.pem
keytool -genkeypair -alias server -keyalg EC -dname CN=update-check.example -validity 3650 -keystore server.p12 -storepass $pw
keytool -certreq -alias server -keystore server.p12 -storepass $pw -file server.csr
keytool -gencert -rfc -alias ca -keystore ca.p12 -storepass $pw -ext san=$names -validity 3650 -infile server.csr \
  -outfile server.pem
keytool -importcert -noprompt -alias ca -file ca.pem -keystore server.p12 -storepass $pw
keytool -importcert -alias server -file server.pem -keystore server.p12 -storepass $pw
keytool -importcert -noprompt -alias ca -file ca.pem -keystore truststore.p12 -storepass $pw
rm ca.p12 server.csr
