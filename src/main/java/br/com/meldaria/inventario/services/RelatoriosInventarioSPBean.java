/*
 * Builds the stock-copy PDF of one company on one copy date and hands the client a session key for
 * it. The jrxml layout is compiled on every call, filled with CODEMP and DTCOPIA on the call's own
 * connection, and exported to bytes. Those bytes are stored as a SessionFile on the parent HTTP
 * session under a unique key, and the key is returned in a relatorio element.
 */
package br.com.meldaria.inventario.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import org.jdom.Element;

/**
 * Stateless apart from the Jape session each call opens and closes; there is no shared state
 * between calls.
 */
public class RelatoriosInventarioSPBean implements SessionBean {

	/**
	 * SessionBean is Serializable, hence the version id.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * <p>
	 * Service
	 * </p>
	 * 
	 * <p>
	 * Gera o pdf da cópia de estoque (TGFCTE, SEQUENCIA 1) de uma empresa numa data, coloca-o em
	 * sessão e devolve a chave
	 * </p>
	 * 
	 * @param ctx
	 *            ServiceContext do tipo requisição; o corpo deve conter o elemento
	 *            &lt;params codEmp="BigDecimal" dtCopia="dd/MM/yyyy"/&gt;
	 * 
	 * @body &lt;relatorio chave="String"/&gt;
	 */
	public void gerarRelatorioCopiaEstoque(ServiceContext ctx) throws RemoteException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codEmp");
			Timestamp dtCopia = XMLUtils.getRequiredAttributeAsTimestamp(params, "dtCopia");

			// The path is relative to this class's package, so the template must sit in a modelos
			// folder beside it.
			JasperReport report = JasperCompileManager.compileReport(RelatoriosInventarioSPBean.class.getResourceAsStream("modelos/relatorioCopiaEstoque.jrxml"));
			Map<String, Object> parametros = new HashMap<String, Object>();
			parametros.put("CODEMP", codEmp);
			parametros.put("DTCOPIA", dtCopia);
			// The layout's query runs on the call's connection.
			JasperPrint jasperPrint = JasperFillManager.fillReport(report, parametros, EntityFacadeFactory.getDWFFacade().getJdbcWrapper().getConnection());
			byte[] pdf = JasperExportManager.exportReportToPdf(jasperPrint);

			// The file goes on the parent session from MGESession.getSessaoPai, so it must be read
			// there under the returned key.
			HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
			// UIDGenerator makes the key unique per call, so repeated reports never overwrite each
			// other in the session.
			String chave = "copiaEstoque_" + UIDGenerator.getNextID();
			session.setAttribute(chave, SessionFile.createSessionFile("copiaEstoque_" + TimeUtils.formataDDMMYYYY(dtCopia) + ".pdf", "application/pdf", pdf));
			Element relatorio = new Element("relatorio");
			XMLUtils.setAttibuteValue(relatorio, "chave", chave);
			ctx.getBodyElement().addContent(relatorio);
		} catch (Exception e) {
			// The remote method declares only RemoteException: failures go out unchecked.
			throw new EJBException(e.getMessage(), e);
		} finally {
			// Closed on success and on failure alike.
			JapeSession.close(hnd);
		}
	}

	/**
	 * The lifecycle callbacks do nothing; the bean holds no resources between calls.
	 */
	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * The context is discarded, so this bean never asks for rollback; a failure reaches Host as an
	 * unchecked EJBException, which rolls back anyway.
	 */
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
	}
}
