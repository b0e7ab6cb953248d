#!/usr/bin/env bash
# Gera as chaves de teste do substituto (stubs/SubstitutoSefazS3.java) numa pasta fora do git:
#   servidor.jks                 chave do substituto (SAN com os nomes da SEFAZ e do S3) e os certificados A1 em que ele confia
#   NFeCacertsCTe, NFeCacertsAll truststores (JKS, senha changeit) com o certificado do substituto
#   cliente.p12, expirado.p12    certificados A1 de teste (PKCS12, senha 123456), o segundo vencido
# Uso: bash stubs/gera-chaves.sh [pasta]   (padrao: target/chaves)
set -e
pasta=${1:-target/chaves}
mkdir -p "$pasta" && cd "$pasta"
rm -f servidor.jks servidor.cer NFeCacertsCTe NFeCacertsAll cliente.* expirado.* Loader.lic
nomes=dns:cte.fazenda.mg.gov.br,dns:nfe.fazenda.sp.gov.br,dns:cte.svrs.rs.gov.br,dns:producao.cte.ms.gov.br
nomes=$nomes,dns:cte.sefaz.mt.gov.br,dns:cte.fazenda.pr.gov.br,dns:s3-sa-east-1.amazonaws.com,dns:localhost
jks="-storetype JKS -storepass changeit -keypass changeit -noprompt"
keytool -genkeypair -alias servidor -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Substituto SEFAZ e S3" \
    -ext "san=$nomes" -keystore servidor.jks $jks
keytool -exportcert -alias servidor -keystore servidor.jks $jks -file servidor.cer
keytool -importcert -alias servidor -file servidor.cer -keystore NFeCacertsCTe $jks
keytool -importcert -alias servidor -file servidor.cer -keystore NFeCacertsAll $jks
a1() {
    keytool -genkeypair -alias a1 -keyalg RSA -keysize 2048 -dname "CN=TRANSPORTADORA TESTE LTDA:$2" "${@:3}" \
        -storetype PKCS12 -keystore "$1.p12" -storepass 123456
    keytool -exportcert -alias a1 -keystore "$1.p12" -storepass 123456 -file "$1.cer"
    keytool -importcert -alias "$1" -file "$1.cer" -keystore servidor.jks $jks
}
a1 cliente 11222333000181 -validity 365
a1 expirado 11222333000181 -startdate 2020/01/01 -validity 30
