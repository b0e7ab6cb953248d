/*
 * Client of the CteStatusServico service: it fixes that service's namespace and sends the
 * cteStatusServicoCT operation through the shared envia. Its result type only names the
 * CteResultado wrapper, so the answer comes from getExtraElement.
 */
package br.inf.portalfiscal.www.cte.wsdl.ctestatusservico;

import br.inf.portalfiscal.www.cte.wsdl.CteServicoStub;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;

/*
 * Cliente do web service CteStatusServico da SEFAZ (status do servico do estado).
 */
public class CteStatusServicoStub extends CteServicoStub {

    public CteStatusServicoStub(String endpoint) throws AxisFault {
        super("http://www.portalfiscal.inf.br/cte/wsdl/CteStatusServico", endpoint);
    }

    public CteStatusServicoCTResult cteStatusServicoCT(CteDadosMsg cteDadosMsg, CteCabecMsgE cteCabecMsg) throws AxisFault {
        // The action sent is the CteStatusServico namespace followed by "/cteStatusServicoCT".
        return new CteStatusServicoCTResult(envia("cteStatusServicoCT", cteDadosMsg, cteCabecMsg));
    }

    public static class CteStatusServicoCTResult extends CteResultado {

        CteStatusServicoCTResult(OMElement resultado) {
            super(resultado);
        }
    }
}
