/*
 * Downloads a remote XML list of identifiers and checks whether the configured client identifier
 * is in it. It records the outcome as a Base64-encoded flag in Loader.lic inside the config
 * folder. Static setters supply the client id, the config folder, the certificate path and
 * password, and the proxy data, all of which ConsultaLista reads. ConsultaLista loads the PKCS#12
 * certificate, registers a client-certificate https protocol and sets or clears JVM-wide proxy
 * properties. It then saves the download as javaarq.xml, passes it to readXmlParam, deletes it and
 * writes the license file. It returns "OK" or "NOK", "Error" on certificate problems, and ends the
 * JVM on URL or I/O failures.
 */
package xmlloader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import biz.source_code.base64Coder.Base64Coder;
import org.apache.commons.httpclient.protocol.Protocol;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ConsultaBlackList {

    /**
     * Shared logger; certificate failures are logged and returned as "Error" instead of thrown.
     */
    static PrintLog Log = new PrintLog(); 
    /**
     * Holds the last result of readXmlParam, either "OK" or "NOK", and is shared by all callers.
     */
    private static String ClienteBlacklist = null;
    private static String pIDFederCliente = null;
    private static String pArqBlacklist = null;
    private static String pDiretorioConf = null;
    private static final int SSL_PORT = 443;
    private static String senhaDoCertificadoDoCliente = null;
    private static String caminhoDoCertificadoDoCliente = null;
    /**
     * Defaults to "N", so ConsultaLista can call equals on it even if setDadosProxy was never
     * called.
     */
    private static String UsaProxy = "N";
    private static String ServerProxy = null;
    private static String PortaProxy = null;
    private static String UserProxy = null;
    private static String SenhaProxy = null;

    public void setDadosProxy(String UtilizaProxy, String Server, String Porta, String User, String Senha) {
        UsaProxy = UtilizaProxy;
        ServerProxy = Server;
        PortaProxy = Porta;
        UserProxy = User;
        SenhaProxy = Senha;
    }

    /**
     * The identifier compared against each entry of the downloaded list; if it is never set, no
     * entry can match and the result is "OK".
     */
    public void setaIdCliente(String idCliente) {

        pIDFederCliente = idCliente;

    }

    /**
     * The folder receives the temporary download, the license file and the trust store
     * NFeCacertsAll, so it must exist and be writable.
     */
    public void setaDiretorio(String diretorio) {

        pDiretorioConf = diretorio;

    }

    public void setSenhaCertificado(String senha) {

        senhaDoCertificadoDoCliente = senha;
    }

    public void setCaminhoCertificado(String caminho) {

        caminhoDoCertificadoDoCliente = caminho;
    }

    /**
     * The checked exceptions come from certificate loading outside the try. Network and file
     * errors inside the try end the process instead of being returned.
     */
    public static String ConsultaLista(String[] args) throws ParserConfigurationException, NoSuchAlgorithmException,
            CertificateException, KeyStoreException, IOException, UnrecoverableKeyException {

        String urlName = "https://s3-sa-east-1.amazonaws.com/example-bucket/blist.xml";
        String proxy = null;
        String port = null;
        String username = null;
        String password = null;
        // The proxy values are copied into locals only when the flag is "S"; otherwise they stay
        // null and are never used.
        if (UsaProxy.equals("S")) {
            proxy = ServerProxy;
            port = PortaProxy;
            username = UserProxy;
            password = SenhaProxy;
        }
        
        String pRetorno = null;
        // The trust-store path is built here and handed to the socket factory after the
        // certificate checks.
        String arquivoCacertsGeradoParaCadaEstado = pDiretorioConf + "/NFeCacertsAll";

        InputStream entrada = new FileInputStream(caminhoDoCertificadoDoCliente);
        KeyStore ks = KeyStore.getInstance("pkcs12");

        /*Inicio KeyStore*/
        //Validar senha certificado
        try {
            // A wrong password or an unreadable certificate surfaces as IOException and becomes
            // "Error" with a specific log line.
            ks.load(entrada, senhaDoCertificadoDoCliente.toCharArray());
        } catch (IOException e) {
            Log.GeraLog(" Senha do Certificado Digital esta incorreta ou Certificado inválido.");
            return "Error";
        }

        // Stops at the first alias holding a private key. If none does, the loop ends on the last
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
        PrivateKey privateKey = (PrivateKey) ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());
        /*Fim Certificado*/

        try {
            // Only expiry is mapped to "Error" here. A not-yet-valid certificate throws a
            // different CertificateException, which propagates to the caller.
            certificate.checkValidity();
        } catch (CertificateExpiredException e) {
            Log.GeraLog(" Certificado Expirado!");
            return "Error";
        }

        /*Inicio Socket Factory*/
        SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(certificate, privateKey);
        /*Fim SocketFactory*/

        /*Inicio de configuração do SocketFactoryDinamico*/
        socketFactoryDinamico.setFileCacerts(arquivoCacertsGeradoParaCadaEstado);
        /*Fim da configuração do SocketFactoryDinamico*/

        /*Inicio de configuração do Protocolo da Conexão SSL*/
        Protocol protocol = new Protocol("https", socketFactoryDinamico, SSL_PORT);
        // Replaces the process-wide "https" handler of commons-httpclient for the whole JVM, not
        // just for this call.
        Protocol.registerProtocol("https", protocol);
        /*Fim de configuração do Protocolo da Conexão SSL*/

                  
        if (UsaProxy.equals("S")) {
            // Installs a JVM-wide default Authenticator built from the proxy user and password,
            // which later HttpURLConnection requests in the process can use.
            Authenticator.setDefault( new ProxyAuthenticator(UserProxy, SenhaProxy)
		 );
        
        }
           
            File file = new File(pDiretorioConf + "/javaarq.xml");
            try {
            URL url = new URL(urlName); 
            // These are process-wide system properties, so each call leaves the JVM in the proxy
            // state of the most recent call. With the flag "S", a null server or port makes
            // setProperty throw NullPointerException, which reaches the caller.
            Properties systemSettings = System.getProperties();
            if (UsaProxy.equals("S")) {
                systemSettings.setProperty("http.proxyHost", proxy);
                systemSettings.setProperty("http.proxyPort", port);
                systemSettings.setProperty("https.proxyUser",username);
	        systemSettings.setProperty("https.proxyPassword",password);		
        
            } else {
                System.clearProperty("http.proxyHost");
                System.clearProperty("http.proxyPort");
                System.clearProperty("https.proxyUser");
                System.clearProperty("https.proxyPassword");
            }   
            // The HTTP request only starts when getInputStream is called. An error status or
            // connection failure then throws IOException, which reaches the catch below and ends
            // the process.
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line = null;
                BufferedWriter out = new BufferedWriter(new FileWriter(file));
                while((line = in.readLine()) != null) {
                    if (line != "<?xml version='1.0' encoding='UTF-8'?>" && line != null) {
                        // Lines containing "unauthorized" are only reported on standard output and
                        // are kept out of the saved file; every other line is copied with a line
                        // break added.
                        if (line.contains("unauthorized")){
                          System.out.println("Acesso não autorizado");
                        } else {
                          out.write(line);
                          out.newLine();
                          }
                    }

                }
                in.close();    
                urlConnection.disconnect();
                out.flush();
                out.close();
                // Both streams are closed before this point so the parser sees the complete file.
                ClienteBlacklist = readXmlParam(file);
                
                if (file.exists() && file.isFile()){ //deleta o arquivo javaarq para não pegar residuo.
                   file.delete();
                }
             
                // The license file sits beside the other configuration files in the same folder.
                pArqBlacklist = pDiretorioConf + "/Loader.lic";

                StringBuilder cteCabecMsgBuilder = new StringBuilder();

                cteCabecMsgBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                        .append("<license>")
                        .append("<param_1>");
                // readXmlParam only ever returns the literals "OK" or "NOK". So "OK" gives "1" and
                // "NOK" gives "0", which Base64 encodes as "MQ==" and "MA==".
                if (ClienteBlacklist == "OK") {
                    pRetorno="1";
                } else {
                    pRetorno="0";
                }    
                cteCabecMsgBuilder.append(Base64Coder.encodeString(pRetorno));
                cteCabecMsgBuilder.append("</param_1>")
                        .append("</license>");
                
                // Any previous license file is removed first, so a stale flag from an earlier run
                // cannot survive if writing fails midway.
                File ArqLic = new File(pArqBlacklist); 
                if (ArqLic.exists() && ArqLic.isFile()){
                   ArqLic.delete();
                }

      
                FileWriter writer = new FileWriter(new File(pArqBlacklist)); 
                PrintWriter saida = new PrintWriter(writer);
                // Writes a single line, for example <license><param_1>MQ==</param_1></license>
                // after an "OK" result.
                saida.print(cteCabecMsgBuilder);

                saida.close();
                writer.close();
                // Returns "OK" or "NOK", not the "1" or "0" flag written to the file.
                return ClienteBlacklist;

            } finally {
                Log.GeraLog("Erro ao conectar URL - https://s3-sa-east-1.amazonaws.com. Isso não impede o processamento das mensagens");
            }
        
            } catch (MalformedURLException e) {
            Log.GeraLog("Erro ao criar URL. Formato inválido.");
            // Ends the JVM with status 1; the return after it never runs but is required for the
            // method to compile.
            System.exit(1);
                    return ClienteBlacklist;

        } catch (IOException ex) {
        Log.GeraLog("Erro ao acessar URL - https://s3-sa-east-1.amazonaws.com.  Isso não impede o processamento das mensagens" + ex.toString());
        // Any I/O failure in the try, whether in the download, the temporary file or the license
        // file, ends the process with status 1.
        System.exit(1);
        return ClienteBlacklist;

        }      
        
    }

/**
 * Starts at "OK" and switches to "NOK" when any direct child of the root has a value exactly equal
 * to the client id. For example, children holding 123 and 456 with client id "456" give "NOK". Any
 * exception, including a parse error or an unreadable file, is swallowed and leaves "OK".
 */
@SuppressWarnings("empty-statement")
public static String readXmlParam(File cArquivo) throws IOException {      
    String pReturn = "OK";
    Element elements;
    try {
         if(cArquivo.getName() != "null"){    
                SAXBuilder sb = new SAXBuilder();
                // o arquivo vem da rede: nao aceitar DOCTYPE nem entidades externas
                sb.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document d = sb.build(cArquivo);
                elements = d.getRootElement();
                @SuppressWarnings("unchecked")
                List<Element> IDFeder = elements.getChildren();
                
                for (Iterator<Element> i = IDFeder.iterator(); i.hasNext();){
                    Element element = (Element)i.next();
                    // getValue returns the element's full text content, and the comparison does no
                    // trimming, so surrounding spaces prevent a match.
                    String pValueCNPJ = element.getValue();
                    // Calling equals on the list value means a null client id compares unequal to
                    // every entry rather than throwing.
                    if (pValueCNPJ.equals(pIDFederCliente)){
                        pReturn = "NOK";
                    } 
                }         
         }
     } catch (Exception e){ 
     
     }
    return pReturn;        
        
}

}
