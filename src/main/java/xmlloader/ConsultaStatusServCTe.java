/*
 * Asks the CT-e web service of the state coded in a document key whether the service is running,
 * and returns the reply XML as text or "Error". Only the key's first two characters are kept; the
 * request body sends no key. The setters write static fields shared by all instances. The key,
 * certificate path, certificate password and config folder must be set before ConsultaSituacao.
 * That method loads the PKCS#12 certificate and registers a client-certificate socket factory as
 * the process-wide https handler. It then sends a consStatServCte request through the generated
 * stub.
 */
package xmlloader;

import br.inf.portalfiscal.www.cte.wsdl.ctestatusservico.CteStatusServicoStub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.httpclient.protocol.Protocol;

public class ConsultaStatusServCTe {

    /**
     * Every failure below is logged here and reported to the caller as the string "Error".
     */
    static PrintLog Log = new PrintLog(); 
    private static final int SSL_PORT = 443;
    private static String senhaDoCertificadoDoCliente;
    private static String caminhoDoCertificadoDoCliente;
    private static String cCodUF;
    private static String cPastaConfig;
    /**
     * Written just before it is returned, and shared statically, so concurrent calls can overwrite
     * each other's value.
     */
    private static String StatusServCte;
    /**
     * These stay null until setDadosProxy; only the exact value "S" enables the proxy.
     */
    private static String UsaProxy = null;
    private static String ServerProxy = null;
    private static String PortaProxy = null;
    private static String UserProxy = null;
    private static String SenhaProxy = null;

    /**
     * Stores the proxy settings statically, so they apply to all instances and to later calls
     * until replaced.
     */
    public void setDadosProxy(String UtilizaProxy, String Server, String Porta, String User, String Senha) {
        UsaProxy = UtilizaProxy;
        ServerProxy = Server;
        PortaProxy = Porta;
        UserProxy = User;
        SenhaProxy = Senha;
    }

    public void setSenhaCertificado(String senha) {

        senhaDoCertificadoDoCliente = senha;
    }

    /**
     * Only the two-character prefix is stored, for example "43" from a key beginning "43". A key
     * shorter than two characters throws StringIndexOutOfBoundsException and a null key throws
     * NullPointerException.
     */
    public void setChaveNFE(String chave) {

        cCodUF = chave.substring(0, 2);

    }

    public void setCaminhoCertificado(String caminho) {

        caminhoDoCertificadoDoCliente = caminho;
    }

    public void setSerieCTE(String serie) {

    }

    /**
     * The folder must contain the trust-store file NFeCacertsCTe.
     */
    public void setPastaConfig(String pasta) {

        cPastaConfig = pasta;

    }

    public static void main(String args[]) {
    }

    /**
     * If no key was set, the first equals call throws NullPointerException, which the outer catch
     * turns into "Error".
     */
    public static String ConsultaSituacao(String[] args) throws IOException {
        try {
            String codigoDoEstado = cCodUF;
            String urlAddress = null;
     
         // colocar o url de acordo com o estado.
          if (codigoDoEstado.equals("31")){
                    urlAddress = "https://cte.fazenda.mg.gov.br/cte/services/CteStatusServico";
          } 

          if (codigoDoEstado.equals("35")){ //sp
                    urlAddress = "https://nfe.fazenda.sp.gov.br/cteWEB/services/cteStatusServico.asmx";
          }    


          if (codigoDoEstado.equals("43")){
                    urlAddress = "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx";
          } 


          if (codigoDoEstado.equals("50")){
                    urlAddress = "https://producao.cte.ms.gov.br/ws/CteStatusServico";
          }   

          if (codigoDoEstado.equals("51")){
                    urlAddress = "https://cte.sefaz.mt.gov.br/ctews/services/CteStatusServico";
          }  
          
          if (codigoDoEstado.equals("41")){
                    urlAddress = "https://cte.fazenda.pr.gov.br/cte/CteStatusServico?wsdl";
          }           
          
        // These three codes share one endpoint, which differs from the code-35 endpoint only in
        // the case of its path.
        if(codigoDoEstado.equals("26") || codigoDoEstado.equals("14") || codigoDoEstado.equals("16")){
                    urlAddress = "https://nfe.fazenda.sp.gov.br/cteWEB/services/CteStatusServico.asmx";
          }        
                  
        // These codes share the endpoint used for code 43.
        if(codigoDoEstado.equals("27") || codigoDoEstado.equals("13") || codigoDoEstado.equals("29") ||
            codigoDoEstado.equals("23") || codigoDoEstado.equals("32") || codigoDoEstado.equals("52") || 
            codigoDoEstado.equals("21") || codigoDoEstado.equals("25") || codigoDoEstado.equals("22") || 
            codigoDoEstado.equals("33") || codigoDoEstado.equals("24") || codigoDoEstado.equals("11") || 
            codigoDoEstado.equals("42") || codigoDoEstado.equals("28") || codigoDoEstado.equals("17") || 
            codigoDoEstado.equals("12") || codigoDoEstado.equals("53") || codigoDoEstado.equals("15")){
                    urlAddress = "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx";
        }                        
       
            URL url = new URL(urlAddress); 

            String arquivoCTeGeradoParaCadaEstado = cPastaConfig + "/NFeCacertsCTe";

            // If the certificate file is missing, this throws before the inner try and lands in
            // the outer catch; once opened, the stream is always closed by the finally below.
            InputStream entrada = new FileInputStream(caminhoDoCertificadoDoCliente);
            KeyStore ks = KeyStore.getInstance("pkcs12");

            /*Inicio KeyStore*/
            //Validar senha certificado
            
            try {           
            // A wrong password or an unreadable file surfaces as IOException and gets its own log
            // line.
            ks.load(entrada, senhaDoCertificadoDoCliente.toCharArray());
            } catch (IOException e) {
                Log.GeraLog("Senha do Certificado Digital esta incorreta ou Certificado inválido.");
                return "Error";
            } finally {
                entrada.close();
            }
            
            // Picks the first alias with a private key; without one, the loop ends on the last
            // alias seen, or on "" for an empty store.
            String alias = "";
            Enumeration<String> aliasesEnum = ks.aliases();
            while (aliasesEnum.hasMoreElements()) {
                alias = aliasesEnum.nextElement();
                if (ks.isKeyEntry(alias)) {
                    break;
                }
            }
            /*Fim KeyStore*/

            /*Inicio Certificado*/
            X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
            // The key is recovered with the store password, so a differently protected key fails
            // here and ends in the outer catch.
            PrivateKey privateKey = (PrivateKey) ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());
            /*Fim Certificado*/

            try{ 
            // Only expiry has its own message; a not-yet-valid certificate throws another
            // exception that the outer catch logs.
            certificate.checkValidity();
            } catch (CertificateExpiredException e) {
                Log.GeraLog(" Certificado Expirado!");
                return "Error";
            }

            /*Inicio Socket Factory*/
            SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(certificate, privateKey);
            /*Fim SocketFactory*/

            /*Inicio de configuração do SocketFactoryDinamico*/
            socketFactoryDinamico.setFileCacerts(arquivoCTeGeradoParaCadaEstado);
            /*Fim da configuração do SocketFactoryDinamico*/

            /*Inicio de configuração do Protocolo da Conexão SSL*/
            Protocol protocol = new Protocol("https", socketFactoryDinamico, SSL_PORT);
            // The commons-httpclient "https" handler is global to the JVM, so this registration
            // also affects every other https call made through that library afterwards.
            Protocol.registerProtocol("https", protocol);
            /*Fim de configuração do Protocolo da Conexão SSL*/

            StringBuilder cteDadosMsgBuilder = new StringBuilder();

            // Environment 1 and service STATUS are fixed, and no document key appears in the body.
            cteDadosMsgBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                    .append("<consStatServCte versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/cte\">")
                    .append("<tpAmb>1</tpAmb>")
                    .append("<xServ>STATUS</xServ>")
                    .append("</consStatServCte>");

            OMElement ome = AXIOMUtil.stringToOM(cteDadosMsgBuilder.toString());
               
            try {
    
                CteStatusServicoStub.CteDadosMsg dadosCte = new CteStatusServicoStub.CteDadosMsg();
                dadosCte.setExtraElement(ome);
                
                CteStatusServicoStub.CteCabecMsg cteCabecMsg = new CteStatusServicoStub.CteCabecMsg();
                // The header carries the state code and data version "2.00", which matches the
                // versao attribute in the body.
                cteCabecMsg.setCUF(codigoDoEstado);
                cteCabecMsg.setVersaoDados("2.00");
               
                CteStatusServicoStub.CteCabecMsgE cteCabecMsgE = new CteStatusServicoStub.CteCabecMsgE();
                cteCabecMsgE.setCteCabecMsg(cteCabecMsg);

                CteStatusServicoStub stub = new CteStatusServicoStub(url.toString());
                // The literal comes first so a null UsaProxy just skips the proxy.
                if ("S".equals(UsaProxy)) {
                    stub.setProxy(ServerProxy, PortaProxy, UserProxy, SenhaProxy);
                }
                CteStatusServicoStub.CteStatusServicoCTResult result = stub.cteStatusServicoCT(dadosCte, cteCabecMsgE);

                StatusServCte = result.getExtraElement().toString();
                // Unlike the situation query, the reply is returned straight from inside the try.
                return StatusServCte;
            } catch (Exception e) {
                // Failures while building or sending the request are logged separately from setup
                // failures, but both yield "Error".
                Log.GeraLog(e.toString());
                return "Error";
            }
        } catch (Exception e) {
                Log.GeraLog(e.toString());
                return "Error";
            }
    }    
}
