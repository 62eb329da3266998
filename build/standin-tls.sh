#!/bin/sh
# Build step (exec-maven-plugin, phase initialize): key material of the server stand-ins in stubs/host.
# Makes a throw-away certificate authority, a server certificate it signs for the stand-ins' host names
# (stubs/host/hosts), the server's key store and a trust store holding only that authority. The app's
# certificate assets, which the log storage reads (cacert.pem, the two DigiCert roots, client.pem), are made
# from the same authority in assets/ (aapt packs them with the app's own assets, see prepare.py): the
# authority's certificate, and a client certificate with its key.
# Argument 1: output folder (target/standin). Nothing is made again while its files are there for the same names.
set -e
out=$1
names=dns:update-check.example,dns:fwinfo.example,dns:firmware-download.example,dns:firmware.example,dns:log-storage.example
names=$names,dns:mobile-api.example,dns:cognito-identity.ap-northeast-1.amazonaws.com
[ -f "$out/assets/client.pem" ] && [ "$(cat "$out/names" 2>/dev/null)" = "$names" ] && exit 0
rm -rf "$out" && mkdir -p "$out/assets" && cd "$out"
pw=standin
keytool -genkeypair -alias ca -keyalg EC -dname CN=standin-ca -ext bc:c -validity 3650 -keystore ca.p12 -storepass $pw
keytool -exportcert -rfc -alias ca -keystore ca.p12 -storepass $pw -file ca.pem
for name in server client; do
  keytool -genkeypair -alias $name -keyalg EC -dname CN=standin-$name -validity 3650 -keystore $name.p12 -storepass $pw
  keytool -certreq -alias $name -keystore $name.p12 -storepass $pw -file $name.csr
  ext=$([ $name = server ] && echo "-ext san=$names" || echo "-ext eku=clientAuth")
  keytool -gencert -rfc -alias ca -keystore ca.p12 -storepass $pw $ext -validity 3650 -infile $name.csr -outfile $name.pem
  keytool -importcert -noprompt -alias ca -file ca.pem -keystore $name.p12 -storepass $pw
  keytool -importcert -alias $name -file $name.pem -keystore $name.p12 -storepass $pw
done
keytool -importcert -noprompt -alias ca -file ca.pem -keystore truststore.p12 -storepass $pw
for asset in cacert.pem DigiCertGlobalRootCA.pem DigiCertGlobalRootG2.pem; do cp ca.pem assets/$asset; done
openssl pkcs12 -in client.p12 -passin pass:$pw -nodes -out assets/client.pem 2>/dev/null
rm -f ca.p12 client.p12 *.csr
echo "$names" > names
