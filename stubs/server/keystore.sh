#!/usr/bin/env bash
# Makes the content server stand-in's self-signed certificate for the app's host names, and the
# trust store that the test JVM is given (pom.xml), once per target/.
set -euo pipefail
cd "$(dirname "$0")/../.."
dir=target/stub-server
[ -f $dir/truststore.p12 ] && exit 0
mkdir -p $dir
san=dns:backoffice.app-service.example,dns:backoffice.example,dns:prod-service.example,dns:files.publisher-sample.example,dns:promo.example,dns:api.content-server.example
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=content server stand-in" \
  -ext "SAN=$san" -keystore $dir/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias server -keystore $dir/server.p12 -storepass changeit -file $dir/server.cer
keytool -importcert -noprompt -alias server -file $dir/server.cer -keystore $dir/truststore.p12 \
  -storetype PKCS12 -storepass changeit
