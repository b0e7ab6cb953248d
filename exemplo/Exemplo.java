/*
 * Exemplo de chamador da biblioteca: faz o que o loader faz com cada uma das tres classes
 * (cria, chama os setters, chama o metodo estatico) e imprime o texto devolvido.
 * Argumentos: certificado A1 (PKCS12), senha do certificado, pasta de configuracao, chave do CT-e, CNPJ do cliente.
 */
import java.io.File;

import xmlloader.CTeConsultaStatusServicoA1;
import xmlloader.ConsultaBlackList;
import xmlloader.ConsultaStatusServCTe;

public class Exemplo {

    public static void main(String[] args) throws Exception {
        // Fewer than five arguments throw ArrayIndexOutOfBoundsException here, before any query is
        // made.
        String certificado = args[0];
        String senha = args[1];
        String pastaConfig = args[2];
        String chave = args[3];
        String cnpj = args[4];

        ConsultaStatusServCTe statusServico = new ConsultaStatusServCTe();
        statusServico.setCaminhoCertificado(certificado);
        statusServico.setSenhaCertificado(senha);
        // The CT-e key from the fourth argument goes to setChaveNFE.
        statusServico.setChaveNFE(chave);
        statusServico.setPastaConfig(pastaConfig);
        // "N" with the four proxy fields left null sends the query directly; BackEndTest passes
        // "S" plus server, port, user and password to route it through a proxy.
        statusServico.setDadosProxy("N", null, null, null, null);
        // The static method receives the raw args array; BackEndTest calls it with an empty array
        // after the same setters and still gets the response text.
        System.out.println("Status do servico: " + ConsultaStatusServCTe.ConsultaSituacao(args));

        CTeConsultaStatusServicoA1 situacaoCTe = new CTeConsultaStatusServicoA1();
        situacaoCTe.setCaminhoCertificado(certificado);
        situacaoCTe.setSenhaCertificado(senha);
        situacaoCTe.setChaveNFE(chave);
        situacaoCTe.setPastaConfig(pastaConfig);
        situacaoCTe.setDadosProxy("N", null, null, null, null);
        System.out.println("Situacao do CT-e: " + CTeConsultaStatusServicoA1.ConsultaSituacaoCTe(args));

        ConsultaBlackList blackList = new ConsultaBlackList();
        blackList.setCaminhoCertificado(certificado);
        blackList.setSenhaCertificado(senha);
        // The blacklist query takes the client CNPJ from the fifth argument and uses the
        // configuration folder as its directory.
        blackList.setaIdCliente(cnpj);
        blackList.setaDiretorio(pastaConfig);
        blackList.setDadosProxy("N", null, null, null, null);
        System.out.println("Blacklist: " + ConsultaBlackList.ConsultaLista(args));
        // Only builds the path to print it: a relative folder is resolved against the working
        // directory, and nothing checks that the file exists.
        System.out.println("Loader.lic gravado em " + new File(pastaConfig, "Loader.lic").getAbsolutePath());
    }
}
