#!/usr/bin/env bash
# Self-signed certificate for the HTTPS stand-ins (stubs/RelayServer.java, stubs/AvisosServer.java):
# target/stub-tls/keystore.p12 (the server's key, alias stub) and target/stub-tls/truststore.p12 (its
# certificate as trusted, for the test JVM). Both PKCS12, storepass changeit. Idempotent and quiet.
set -euo pipefail
cd "$(dirname "$0")/.."
D=target/stub-tls KT=keytool
[ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/keytool" ] && KT=$JAVA_HOME/bin/keytool
kt() { local out; out=$("$KT" "$@" 2>&1) || { echo "$out" >&2; exit 1; }; }
mkdir -p $D
# Written to a temporary name and moved into place, so a reader never sees half a keystore.
if [ ! -f $D/keystore.p12 ]; then
  rm -f $D/truststore.p12 $D/keystore.p12.$$
  kt -genkeypair -keystore $D/keystore.p12.$$ -storetype PKCS12 -storepass changeit -keypass changeit \
    -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext san=dns:localhost,dns:notices.example,ip:127.0.0.1
  mv $D/keystore.p12.$$ $D/keystore.p12
fi
if [ ! -f $D/truststore.p12 ]; then
  rm -f $D/stub.crt.$$ $D/truststore.p12.$$
  kt -exportcert -keystore $D/keystore.p12 -storetype PKCS12 -storepass changeit -alias stub -file $D/stub.crt.$$
  kt -importcert -noprompt -keystore $D/truststore.p12.$$ -storetype PKCS12 -storepass changeit \
    -alias stub -file $D/stub.crt.$$
  mv $D/truststore.p12.$$ $D/truststore.p12
  rm -f $D/stub.crt.$$
fi
