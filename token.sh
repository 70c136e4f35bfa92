#!/bin/bash
# $1: a SoftHSM2 token (SOFTHSM2_CONF=$1/softhsm2.conf, PIN 123456), the store $1/MY, a TSA key, a PDF.
set -e
rm -rf "$1" && mkdir -p "$1/hsm" "$1/MY" && cd "$1"
export SOFTHSM2_CONF=$PWD/softhsm2.conf
echo "directories.tokendir = $PWD/hsm" > softhsm2.conf
printf 'name=T\nlibrary=/usr/lib/softhsm/libsofthsm2.so\n' > p11.cfg
softhsm2-util --init-token --free --label t --pin 123456 --so-pin 123456
K="keytool -keystore NONE -storetype PKCS11 -addprovider SunPKCS11 -providerarg p11.cfg -storepass 123456"
G="-genkeypair -keyalg RSA -alias"
$K $G plain -dname CN=Plain
$K $G qualified -dname CN=Qualified -ext 1.3.6.1.5.5.7.1.3=300A3008060604008E460101
$K -exportcert -alias plain -file MY/plain.cer
$K -exportcert -alias qualified -file MY/qualified.cer
T="keytool -keystore tsa.p12 -storepass 123456"
$T $G tsa -dname CN=TSA -ext eku:c=timeStamping
$T -exportcert -alias tsa -file tsa.cer
printf '%%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 99 99]>>endobj\ntrailer<</Root 1 0 R>>\n' > doc.pdf
