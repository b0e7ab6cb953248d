/*
 * Client of the CteConsulta service: it fixes that service's namespace and sends the cteConsultaCT
 * operation through the shared envia. Its result type only names the CteResultado wrapper, so the
 * answer comes from getExtraElement.
 */
package br.inf.portalfiscal.www.cte.wsdl.cteconsulta;

import br.inf.portalfiscal.www.cte.wsdl.CteServicoStub;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;

/*
 * Cliente do web service CteConsulta da SEFAZ (consulta da situacao de um CT-e).
 */
public class CteConsultaStub extends CteServicoStub {

    public CteConsultaStub(String endpoint) throws AxisFault {
        super("http://www.portalfiscal.inf.br/cte/wsdl/CteConsulta", endpoint);
    }

    public CteConsultaCTResult cteConsultaCT(CteDadosMsg cteDadosMsg, CteCabecMsgE cteCabecMsg) throws AxisFault {
        // The action sent is the CteConsulta namespace followed by "/cteConsultaCT".
        return new CteConsultaCTResult(envia("cteConsultaCT", cteDadosMsg, cteCabecMsg));
    }

    public static class CteConsultaCTResult extends CteResultado {

        CteConsultaCTResult(OMElement resultado) {
            super(resultado);
        }
    }
}
