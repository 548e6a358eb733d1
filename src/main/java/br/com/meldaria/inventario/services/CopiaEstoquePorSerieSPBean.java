/*
 * Session bean that uses CopiaEstoquePorSerieHelper to delete or build a stock copy for one
 * company. Both operations follow the same sequence: open a JapeSession, read the required params
 * element, open a JDBC session from the DWF entity facade, run the helper, then write a count
 * attribute on the response body. Both sessions are closed in finally on success and on failure.
 * Any exception goes through throwExceptionRollingBack.
 */
package br.com.meldaria.inventario.services;

import br.com.meldaria.inventario.helpers.CopiaEstoquePorSerieHelper;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.PersonalFilter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class CopiaEstoquePorSerieSPBean extends BaseSPBean implements SessionBean {

	public void excluirCopia(ServiceContext ctx) throws MGEModelException {
		// Both handles start as null so the finally block can run even when open fails early.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// The helper receives this JDBC wrapper, so the session must be opened before the
			// helper runs.
			jdbc.openSession();
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(params, "codEmp");
			// codEmp and dtCopia pick the copy to delete; this method applies no default date.
			Timestamp dtCopia = XMLUtils.getAttributeAsTimestamp(params, "dtCopia");
			CopiaEstoquePorSerieHelper copiaEstoquePorSerieHelper = new CopiaEstoquePorSerieHelper(jdbc,
					codEmp, dtCopia);
			copiaEstoquePorSerieHelper.excluirCopia();
			// The count comes from the helper after excluirCopia has run and is written as a
			// decimal string.
			ctx.getBodyElement().setAttribute("produtosExcluidos",
					String.valueOf(copiaEstoquePorSerieHelper.getProdutosExcluidos()));
		} catch (Exception e) {
			// On failure the work is rolled back and rethrown as a model exception, so nothing is
			// written to the response.
			throwExceptionRollingBack(e);
		} finally {
			// The JapeSession is closed before the JDBC session; both calls receive whatever was
			// assigned, including null.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public void executarCopia(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(params, "codEmp");
			// Builds an optional user filter from the personalFilter child. When it yields null,
			// no filter text is added.
			PersonalFilter personalFilter = PersonalFilter.buildFromXml(params.getChild("personalFilter"));
			CopiaEstoquePorSerieHelper copiaEstoquePorSerieHelper = new CopiaEstoquePorSerieHelper(jdbc,
					codEmp, new Timestamp(TimeUtils.getToday()));
			StringBuffer strFiltroEstatico = new StringBuffer();
			Collection paramsFiltro = new ArrayList();
			// With no personal filter the criteria text is empty and the parameter array has
			// length zero.
			if (personalFilter != null) {
				strFiltroEstatico.append(personalFilter.expression);
				// Filter parameters are copied in order, so they stay aligned with the "?" marks
				// in the expression.
				for (Object param : personalFilter.params) {
					paramsFiltro.add(param);
				}
			}
			// Criteria must be built before executaCopia so that the copy applies the filter.
			copiaEstoquePorSerieHelper.buildCompiledCriteria(strFiltroEstatico.toString(), paramsFiltro.toArray());
			copiaEstoquePorSerieHelper.executaCopia();
			ctx.getBodyElement().setAttribute("produtosCopiados",
					String.valueOf(copiaEstoquePorSerieHelper.getItensCopiados()));
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Stores the container's context in the inherited field that BaseSPBean uses.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

}
