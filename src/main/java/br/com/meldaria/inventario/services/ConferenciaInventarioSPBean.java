/*
 * Session bean behind ConferenciaInventarioSP; its one service method reads the required params
 * element and appends the helper's result to the response body. It opens both a Jape session and a
 * JDBC session on the DWF facade's wrapper for the helper, and closes both in finally whether or
 * not the helper fails.
 */
package br.com.meldaria.inventario.services;

import br.com.meldaria.inventario.helpers.ConferenciaInventarioHelper;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Session bean behind ConferenciaInventarioSP: lists the movements after a count that drive the
 * stock negative, as ConferenciaInventarioHelper finds them.
 */
public class ConferenciaInventarioSPBean extends BaseSPBean implements SessionBean {

	public void getDadosConferencia(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// The helper needs an open JDBC session, so this must come before it is built.
			jdbc.openSession();
			ConferenciaInventarioHelper conferenciaInventarioHelper = new ConferenciaInventarioHelper(jdbc, params);
			ctx.getBodyElement().addContent(conferenciaInventarioHelper.getDadosConferenciaInventario());
		} catch (Exception e) {
			// Every failure, checked or not, is handed to MGEModelException.throwMe, the only
			// exception this method declares.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		// Stored in the context field inherited from BaseSPBean.
		context = ctx;
	}

}
