#!/bin/sh
# Puts a new key and certificate into the HTTPS key store of this server home (data/.keystore),
# under the key store password kept in data/msms_creds.properties; the server uses it from its
# next start. Run by the server (ScriptUtil.importServerCertificate) from the home's bin/.
# Usage: import_certificate.sh FILE
#   FILE: a PKCS#12 file holding the key and its certificate chain; its password comes in the
#   environment variable MSMS_CERTIFICATE_PASSWORD.
# Exit status (ScriptUtil.ScriptResultCode): 0 done, 1 file not found, 2 file not valid (not
# PKCS#12, wrong password, no key or certificate), 3 the key store could not be replaced. The
# old key store stays unless the new one was written whole.
# It runs the server's tool MsAdminAuthentication (IMP) with the JVM and class path that the
# server hands its scripts (JAVA_HOME, CLASSPATH), and openssl.
HOME_DIR=$(cd "$(dirname "$0")/.." && pwd)
if [ ! -f "$1" ]; then
	echo "File $1 not found"
	exit 1
fi
WORK=$(mktemp -d) || exit 3
trap 'rm -rf "$WORK"' EXIT
export MSMS_CERTIFICATE_PASSWORD="${MSMS_CERTIFICATE_PASSWORD-}"
if ! openssl pkcs12 -in "$1" -passin env:MSMS_CERTIFICATE_PASSWORD -nocerts -nodes -out "$WORK/key.pem" \
	|| ! openssl pkcs12 -in "$1" -passin env:MSMS_CERTIFICATE_PASSWORD -nokeys -out "$WORK/chain.pem"; then
	echo "File $1 is not a PKCS#12 file, or the password is wrong"
	exit 2
fi
# the certificates alone, without openssl's attribute lines
sed -n '/-----BEGIN/,/-----END/p' "$WORK/chain.pem" > "$WORK/cert.pem"
if ! "${JAVA_HOME:+$JAVA_HOME/bin/}java" -Dmsms.server.home="$HOME_DIR" \
	com.obtaren.msms.authentication.MsAdminAuthentication IMP "$WORK/key.pem" "$WORK/cert.pem" "$WORK/keystore" \
	> "$WORK/tool.log" 2>&1; then
	cat "$WORK/tool.log"
	echo "File $1 holds no usable key and certificate"
	exit 2
fi
mv "$WORK/keystore" "$HOME_DIR/data/.keystore" || exit 3
echo "Certificate imported into $HOME_DIR/data/.keystore; it is used from the server's next start"
