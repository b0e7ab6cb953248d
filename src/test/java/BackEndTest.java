/*
 * Runs each of the three library queries the way the loader calls them, against SubstitutoSefazS3.
 * Before any test, the key script fills target/chaves and the SEFAZ, S3 and proxy servers are
 * started once for the whole class. The helpers call the setters and then the static method, and
 * the static usaProxy field decides whether a query goes through the proxy. The tests check the
 * XML returned, the number of proxy tunnels, the contents of Loader.lic, and the "Error" text for
 * bad certificates or an unknown state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.source_code.base64Coder.Base64Coder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

import xmlloader.CTeConsultaStatusServicoA1;
import xmlloader.ConsultaBlackList;
import xmlloader.ConsultaStatusServCTe;

/*
 * Os tres trabalhos da biblioteca, chamados como o loader os chama (setters e depois o metodo estatico),
 * contra o substituto da SEFAZ e do S3 (stubs/SubstitutoSefazS3.java).
 */
public class BackEndTest {

    /**
     * One folder holds the .p12 files and is also given as the configuration folder, so Loader.lic
     * is written there too.
     */
    private static final String PASTA = "target/chaves";
    private static final String SENHA = "123456";
    /**
     * A 44-character key whose first two digits are the state code (35). Tests replace them, e.g.
     * "15" + substring(2) keeps the remaining 42 characters and gives the same key for state 15.
     */
    private static final String CHAVE_AUTORIZADA = "35261211222333000181570010000001231000001235";
    /**
     * The tests expect cStat 217 for this key, because it is not among the authorized CT-e.
     */
    private static final String CHAVE_NAO_AUTORIZADA = "35261211222333000181570010000001241000001240";
    /* "S" enquanto um teste sai pelo proxy do substituto */
    private static String usaProxy = "N";

    @BeforeClass
    public static void sobeSubstituto() throws Exception {
        // The script path is relative, so tests must run from the project root; a nonzero exit
        // code fails every test in the class.
        assertEquals(0, new ProcessBuilder("bash", "stubs/gera-chaves.sh", PASTA).inheritIO().start().waitFor());
        SubstitutoSefazS3.inicia(PASTA);
    }

    private static String statusServico(String certificado, String senha, String chave) throws Exception {
        ConsultaStatusServCTe consulta = new ConsultaStatusServCTe();
        consulta.setCaminhoCertificado(PASTA + "/" + certificado);
        consulta.setSenhaCertificado(senha);
        consulta.setChaveNFE(chave);
        consulta.setPastaConfig(PASTA);
        consulta.setDadosProxy(usaProxy, "127.0.0.3", "3128", SubstitutoSefazS3.PROXY_USUARIO, SubstitutoSefazS3.PROXY_SENHA);
        return ConsultaStatusServCTe.ConsultaSituacao(new String[0]);
    }

    private static String situacaoCTe(String certificado, String chave) throws Exception {
        CTeConsultaStatusServicoA1 consulta = new CTeConsultaStatusServicoA1();
        consulta.setCaminhoCertificado(PASTA + "/" + certificado);
        consulta.setSenhaCertificado(SENHA);
        consulta.setChaveNFE(chave);
        consulta.setPastaConfig(PASTA);
        consulta.setDadosProxy(usaProxy, "127.0.0.3", "3128", SubstitutoSefazS3.PROXY_USUARIO, SubstitutoSefazS3.PROXY_SENHA);
        return CTeConsultaStatusServicoA1.ConsultaSituacaoCTe(new String[0]);
    }

    @Test
    public void statusDoServicoDoEstadoDaChave() throws Exception {
        String retorno = statusServico("cliente.p12", SENHA, CHAVE_AUTORIZADA);
        // retorno is passed as the assertion message, so a failure prints the whole response.
        assertTrue(retorno, retorno.contains("<retConsStatServCte") && retorno.contains("<cStat>107</cStat>"));
        assertTrue(retorno, retorno.contains("<cUF>35</cUF>"));
        /* O Para (15) e atendido pelo autorizador compartilhado */
        retorno = statusServico("cliente.p12", SENHA, "15" + CHAVE_AUTORIZADA.substring(2));
        assertTrue(retorno, retorno.contains("<cUF>15</cUF>"));
    }

    @Test
    public void situacaoDoCTePelaChave() throws Exception {
        String retorno = situacaoCTe("cliente.p12", CHAVE_AUTORIZADA);
        assertTrue(retorno, retorno.contains("<cStat>100</cStat>"));
        assertTrue(retorno, retorno.contains("<chCTe>" + CHAVE_AUTORIZADA + "</chCTe>"));
        retorno = situacaoCTe("cliente.p12", CHAVE_NAO_AUTORIZADA);
        assertTrue(retorno, retorno.contains("<cStat>217</cStat>"));
        retorno = situacaoCTe("cliente.p12", "15" + CHAVE_NAO_AUTORIZADA.substring(2));
        assertTrue(retorno, retorno.contains("<cUF>15</cUF>"));
    }

    /* Com setDadosProxy("S", ...) as duas consultas saem pelo proxy, com o usuario e a senha dele */
    @Test
    public void consultasSaemPeloProxyInformado() throws Exception {
        // The tunnel counter is static and shared by all tests, so the check compares against the
        // value read before this test.
        int tuneis = SubstitutoSefazS3.tuneisProxy.get();
        usaProxy = "S";
        try {
            String retorno = statusServico("cliente.p12", SENHA, CHAVE_AUTORIZADA);
            assertTrue(retorno, retorno.contains("<cStat>107</cStat>"));
            retorno = situacaoCTe("cliente.p12", CHAVE_AUTORIZADA);
            assertTrue(retorno, retorno.contains("<cStat>100</cStat>"));
        } finally {
            usaProxy = "N";
        }
        // Two queries, one CONNECT tunnel each: the count must rise by exactly 2.
        assertEquals(tuneis + 2, SubstitutoSefazS3.tuneisProxy.get());
    }

    private static String blackList(String certificado) throws Exception {
        ConsultaBlackList consulta = new ConsultaBlackList();
        consulta.setCaminhoCertificado(PASTA + "/" + certificado);
        consulta.setSenhaCertificado(SENHA);
        // The CNPJ is the one inside the test keys (characters 7 to 20 of the 44-character key).
        consulta.setaIdCliente("11222333000181");
        consulta.setaDiretorio(PASTA);
        // The blacklist query always goes direct, whatever usaProxy holds.
        consulta.setDadosProxy("N", null, null, null, null);
        return ConsultaBlackList.ConsultaLista(new String[0]);
    }

    /* O CNPJ vem da terceira linha de blist.xml, que o laco de copia pulava quando lia duas linhas por volta */
    @Test
    public void clienteNaBlacklistRecebeNOKEGravaLoaderLic() throws Exception {
        assertEquals("NOK", blackList("cliente.p12"));
        String licenca = new String(Files.readAllBytes(Paths.get(PASTA, "Loader.lic")), StandardCharsets.UTF_8);
        // The license must hold the Base64 of "0" in param_1; Base64Coder produces it so the
        // comparison does not depend on how the bytes are encoded.
        assertTrue(licenca, licenca.contains("<param_1>" + Base64Coder.encodeString("0") + "</param_1>"));
    }

    @Test
    public void senhaErradaCertificadoVencidoOuEstadoSemUrlDaoError() throws Exception {
        // A wrong password, an expired certificate and state code 99 must all give the text
        // "Error" and not an exception.
        assertEquals("Error", statusServico("cliente.p12", "senhaerrada", CHAVE_AUTORIZADA));
        assertEquals("Error", situacaoCTe("expirado.p12", CHAVE_AUTORIZADA));
        assertEquals("Error", statusServico("cliente.p12", SENHA, "99" + CHAVE_AUTORIZADA.substring(2)));
        assertEquals("Error", blackList("expirado.p12"));
    }
}
