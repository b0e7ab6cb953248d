/*
 * Builds and sends SOAP 1.2 requests to a CT-e web service through Axis2. A subclass gives the
 * service namespace and endpoint to the constructor, and setProxy can add proxy settings. Each
 * envia call sets the SOAP action, replaces the header with a cteCabecMsg holding cUF and
 * versaoDados, wraps the caller's XML in cteDadosMsg and waits for the reply. Callers fill
 * CteDadosMsg and CteCabecMsgE through their setters first. The reply element is wrapped in a
 * CteResultado subclass, whose getExtraElement gives its first child. All calls on one stub share
 * one ServiceClient, so options set by one call remain for the next.
 */
package br.inf.portalfiscal.www.cte.wsdl;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAP12Constants;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HttpTransportProperties;

/*
 * Base dos clientes SOAP 1.2 dos web services de CT-e da SEFAZ: envia o cabecalho cteCabecMsg
 * e o corpo cteDadosMsg no namespace do servico e devolve o elemento de resultado da resposta.
 */
public abstract class CteServicoStub {

    private final ServiceClient serviceClient;
    private final String namespace;

    protected CteServicoStub(String namespace, String endpoint) throws AxisFault {
        this.namespace = namespace;
        serviceClient = new ServiceClient();
        Options options = serviceClient.getOptions();
        options.setTo(new EndpointReference(endpoint));
        options.setSoapVersionURI(SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI);
        /*Le a resposta inteira antes de liberar a conexao*/
        options.setCallTransportCleanup(true);
    }

    /*Envia pelo proxy (o commons-httpclient abre o tunel CONNECT com o usuario e a senha)*/
    public void setProxy(String servidor, String porta, String usuario, String senha) {
        HttpTransportProperties.ProxyProperties proxy = new HttpTransportProperties.ProxyProperties();
        proxy.setProxyName(servidor);
        // Integer.parseInt throws NumberFormatException for a null or non-numeric port, before the
        // proxy property is set.
        proxy.setProxyPort(Integer.parseInt(porta));
        proxy.setUserName(usuario);
        proxy.setPassWord(senha);
        serviceClient.getOptions().setProperty(HTTPConstants.PROXY, proxy);
    }

    protected OMElement envia(String operacao, CteDadosMsg dados, CteCabecMsgE cabecalho) throws AxisFault {
        OMFactory fac = OMAbstractFactory.getOMFactory();
        // The empty prefix makes the service namespace the default namespace, so cteCabecMsg,
        // cteDadosMsg and their children are written without a prefix.
        OMNamespace ns = fac.createOMNamespace(namespace, "");
        serviceClient.getOptions().setAction(namespace + "/" + operacao);

        OMElement cteCabecMsg = fac.createOMElement("cteCabecMsg", ns);
        // setCteCabecMsg must have been called first; otherwise reading cteCabecMsg.cUF throws
        // NullPointerException.
        fac.createOMElement("cUF", ns, cteCabecMsg).setText(cabecalho.cteCabecMsg.cUF);
        fac.createOMElement("versaoDados", ns, cteCabecMsg).setText(cabecalho.cteCabecMsg.versaoDados);
        // Headers are cleared first, so a stub used for several calls sends one cteCabecMsg and
        // not one per earlier call.
        serviceClient.removeHeaders();
        serviceClient.addHeader(cteCabecMsg);

        OMElement cteDadosMsg = fac.createOMElement("cteDadosMsg", ns);
        // The caller's element (for example consStatServCte) becomes the only child of
        // cteDadosMsg.
        cteDadosMsg.addChild(dados.extraElement);
        // sendReceive blocks until the response arrives and returns the first element of the SOAP
        // body, or throws AxisFault on a fault or transport error.
        return serviceClient.sendReceive(cteDadosMsg);
    }

    public static class CteDadosMsg {

        private OMElement extraElement;

        public void setExtraElement(OMElement extraElement) {
            this.extraElement = extraElement;
        }
    }

    public static class CteCabecMsg {

        private String cUF;
        private String versaoDados;

        public void setCUF(String cUF) {
            this.cUF = cUF;
        }

        public void setVersaoDados(String versaoDados) {
            this.versaoDados = versaoDados;
        }
    }

    public static class CteCabecMsgE {

        private CteCabecMsg cteCabecMsg;

        public void setCteCabecMsg(CteCabecMsg cteCabecMsg) {
            this.cteCabecMsg = cteCabecMsg;
        }
    }

    public static class CteResultado {

        private final OMElement extraElement;

        /*resultado: o elemento de resultado do corpo, que traz a resposta da SEFAZ*/
        protected CteResultado(OMElement resultado) {
            // Keeps the child of the result wrapper, e.g. retConsStatServCte inside
            // cteStatusServicoCTResult, and not the wrapper itself.
            this.extraElement = resultado.getFirstElement();
        }

        public OMElement getExtraElement() {
            return extraElement;
        }
    }
}
