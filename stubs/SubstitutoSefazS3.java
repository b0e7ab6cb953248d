/*
 * Substituto (stand-in) dos servidores externos que a biblioteca chama e que nao se alcancam daqui:
 * - os web services de CT-e da SEFAZ dos estados (SOAP 1.2 sobre HTTPS, exigindo o certificado A1
 *   do cliente), em 127.0.0.1:443: responde consStatServCte e consSitCTe (esta pelos CT-e de
 *   stubs/dados/cte-autorizados.txt);
 * - o bucket S3 da blacklist, em 127.0.0.2:443 (sem certificado do cliente): serve os arquivos de stubs/s3;
 * - o proxy da rede do cliente, em 127.0.0.3:3128: so abre o tunel (CONNECT) com o usuario e a senha
 *   PROXY_USUARIO/PROXY_SENHA e conta os tuneis abertos.
 * Os nomes fixos apontam para ca com -Djdk.net.hosts.file=stubs/hosts. Roda a partir da raiz do projeto:
 *   java stubs/SubstitutoSefazS3.java target/chaves   (pasta gerada por stubs/gera-chaves.sh)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class SubstitutoSefazS3 {

    private static final String NS_CTE = "http://www.portalfiscal.inf.br/cte";
    private static final String NS_WSDL = "http://www.portalfiscal.inf.br/cte/wsdl/";
    public static final String PROXY_USUARIO = "loader";
    public static final String PROXY_SENHA = "senhaproxy";
    public static final AtomicInteger tuneisProxy = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        inicia(args[0]);
        System.out.println("Substituto da SEFAZ em 127.0.0.1:443, do S3 em 127.0.0.2:443 e do proxy em 127.0.0.3:3128 no ar.");
    }

    /* Sobe os tres servidores; os dois HTTPS com a chave e os certificados confiaveis de pastaChaves/servidor.jks */
    public static void inicia(String pastaChaves) throws Exception {
        char[] senha = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream entrada = new FileInputStream(pastaChaves + "/servidor.jks")) {
            ks.load(entrada, senha);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, senha);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        sobe("127.0.0.1", ssl, true, SubstitutoSefazS3::sefaz);
        sobe("127.0.0.2", ssl, false, SubstitutoSefazS3::s3);
        ServerSocket proxy = new ServerSocket(3128, 50, InetAddress.getByName("127.0.0.3"));
        Thread aceita = new Thread(() -> {
            while (true) {
                try {
                    Socket cliente = proxy.accept();
                    new Thread(() -> tunel(cliente)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        aceita.setDaemon(true);
        aceita.start();
    }

    /* Proxy: le o pedido ate a linha vazia; so CONNECT autenticado abre o tunel ate o destino */
    private static void tunel(Socket cliente) {
        try {
            InputStream entrada = cliente.getInputStream();
            String[] pedido = linha(entrada).split(" ");
            String esperado = "Basic " + Base64.getEncoder().encodeToString(
                    (PROXY_USUARIO + ":" + PROXY_SENHA).getBytes(StandardCharsets.UTF_8));
            boolean autenticado = false;
            for (String cabecalho = linha(entrada); !cabecalho.isEmpty(); cabecalho = linha(entrada)) {
                int doisPontos = cabecalho.indexOf(':');
                autenticado |= doisPontos > 0 && cabecalho.substring(0, doisPontos).equalsIgnoreCase("Proxy-Authorization")
                        && cabecalho.substring(doisPontos + 1).trim().equals(esperado);
            }
            OutputStream saida = cliente.getOutputStream();
            // Any method other than CONNECT gets 407 here, even when authenticated, unlike a
            // forwarding HTTP proxy, which also relays plain requests.
            if (!"CONNECT".equals(pedido[0]) || !autenticado) {
                saida.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\n"
                        + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                cliente.close();
                return;
            }
            int separador = pedido[1].lastIndexOf(':');
            Socket destino = new Socket(pedido[1].substring(0, separador), Integer.parseInt(pedido[1].substring(separador + 1)));
            tuneisProxy.incrementAndGet();
            saida.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            new Thread(() -> copia(destino, cliente)).start();
            copia(cliente, destino);
        } catch (IOException e) {
            fecha(cliente);
        }
    }

    private static String linha(InputStream entrada) throws IOException {
        StringBuilder linha = new StringBuilder();
        for (int c = entrada.read(); c != '\n'; c = entrada.read()) {
            if (c == -1) {
                throw new IOException("Conexao fechada no meio do pedido");
            }
            if (c != '\r') {
                linha.append((char) c);
            }
        }
        return linha.toString();
    }

    /* Copia um lado do tunel no outro; quando um lado fecha, fecha os dois */
    private static void copia(Socket de, Socket para) {
        byte[] buffer = new byte[8192];
        try {
            InputStream entrada = de.getInputStream();
            OutputStream saida = para.getOutputStream();
            for (int lidos = entrada.read(buffer); lidos != -1; lidos = entrada.read(buffer)) {
                saida.write(buffer, 0, lidos);
            }
        } catch (IOException e) {
            // o outro lado fechou
        } finally {
            fecha(de);
            fecha(para);
        }
    }

    private static void fecha(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // ja fechado
        }
    }

    private static void sobe(String ip, SSLContext ssl, boolean exigeCertificado, HttpHandler tratador) throws IOException {
        HttpsServer servidor = HttpsServer.create(new InetSocketAddress(ip, 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters parametros) {
                SSLParameters parametrosSsl = getSSLContext().getDefaultSSLParameters();
                parametrosSsl.setNeedClientAuth(exigeCertificado);
                parametros.setSSLParameters(parametrosSsl);
            }
        });
        // Every path is answered by the same handler here, unlike the real services, which each
        // sit at their own URL.
        servidor.createContext("/", tratador);
        servidor.start();
    }

    /* SEFAZ: le o envelope SOAP 1.2 (cabecalho cteCabecMsg, corpo cteDadosMsg) e responde conforme o pedido */
    private static void sefaz(HttpExchange troca) throws IOException {
        Document pedido;
        try {
            DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
            fabrica.setNamespaceAware(true);
            pedido = fabrica.newDocumentBuilder().parse(troca.getRequestBody());
        } catch (Exception e) {
            responde(troca, 400, "text/plain", "Pedido invalido: " + e);
            return;
        }
        String cUF = texto(pedido, "cUF");
        String inicio = "<tpAmb>" + texto(pedido, "tpAmb") + "</tpAmb><verAplic>SUBSTITUTO_1.00</verAplic>";
        String servico;
        String retorno;
        if (pedido.getElementsByTagNameNS(NS_CTE, "consStatServCte").getLength() > 0) {
            servico = "CteStatusServico";
            // The status query always gets cStat 107 here, whereas the real SEFAZ service can also
            // answer 108 or 109 when it is paused.
            retorno = "<retConsStatServCte versao=\"2.00\" xmlns=\"" + NS_CTE + "\">" + inicio
                    + "<cStat>107</cStat><xMotivo>Serviço em Operação</xMotivo><cUF>" + cUF + "</cUF><dhRecbto>"
                    + OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx")) + "</dhRecbto></retConsStatServCte>";
        } else if (pedido.getElementsByTagNameNS(NS_CTE, "consSitCTe").getLength() > 0) {
            servico = "CteConsulta";
            String chave = texto(pedido, "chCTe");
            String[] autorizado = procuraAutorizado(chave);
            retorno = "<retConsSitCTe versao=\"2.00\" xmlns=\"" + NS_CTE + "\">" + inicio;
            if (autorizado != null) {
                retorno += "<cStat>100</cStat><xMotivo>Autorizado o uso do CT-e</xMotivo><cUF>" + cUF + "</cUF>"
                        + "<protCTe versao=\"2.00\"><infProt><chCTe>" + chave + "</chCTe><dhRecbto>" + autorizado[2]
                        + "</dhRecbto><nProt>" + autorizado[1] + "</nProt></infProt></protCTe>";
            } else {
                retorno += "<cStat>217</cStat><xMotivo>Rejeição: CT-e não consta na base de dados da SEFAZ</xMotivo>"
                        + "<cUF>" + cUF + "</cUF>";
            }
            retorno += "</retConsSitCTe>";
        } else {
            responde(troca, 400, "text/plain", "Servico desconhecido");
            return;
        }
        String resultado = Character.toLowerCase(servico.charAt(0)) + servico.substring(1) + "CTResult";
        responde(troca, 200, "application/soap+xml; charset=utf-8",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<soap12:Body><" + resultado + " xmlns=\"" + NS_WSDL + servico + "\">" + retorno + "</" + resultado + ">"
                + "</soap12:Body></soap12:Envelope>");
    }

    private static String texto(Document documento, String elemento) {
        return documento.getElementsByTagNameNS("*", elemento).item(0).getTextContent().trim();
    }

    /* Linha "chave;nProt;dhRecbto" do CT-e autorizado, ou null se a chave nao consta */
    private static String[] procuraAutorizado(String chave) throws IOException {
        for (String linha : Files.readAllLines(Paths.get("stubs/dados/cte-autorizados.txt"))) {
            String[] campos = linha.split(";");
            if (campos[0].equals(chave)) {
                return campos;
            }
        }
        return null;
    }

    /* S3: GET de /bucket/arquivo serve stubs/s3/bucket/arquivo */
    private static void s3(HttpExchange troca) throws IOException {
        Path raiz = Paths.get("stubs/s3").toAbsolutePath().normalize();
        Path arquivo = raiz.resolve(troca.getRequestURI().getPath().substring(1)).normalize();
        // Every method other than GET gets the 404 here, whereas S3 also accepts methods such as
        // HEAD, PUT and DELETE on a key.
        if (!"GET".equals(troca.getRequestMethod()) || !arquivo.startsWith(raiz) || !Files.isRegularFile(arquivo)) {
            // The error body holds only Code here, whereas an S3 NoSuchKey error also carries
            // Message, Key and RequestId.
            responde(troca, 404, "application/xml", "<Error><Code>NoSuchKey</Code></Error>");
        } else {
            responde(troca, 200, "application/xml", new String(Files.readAllBytes(arquivo), StandardCharsets.UTF_8));
        }
    }

    private static void responde(HttpExchange troca, int codigo, String tipo, String corpo) throws IOException {
        byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", tipo);
        troca.sendResponseHeaders(codigo, bytes.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(bytes);
        }
    }
}
