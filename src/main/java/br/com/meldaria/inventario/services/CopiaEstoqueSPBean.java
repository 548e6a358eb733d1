/*
 * Session bean that serves stock copy requests. verificarExistenciaCopia reports whether
 * ContagemEstoque rows with SEQUENCIA 1 exist for a destination company and date. executarCopia
 * configures CopiaEstoqueHelper from request flags and core parameters, assembles a parameterized
 * filter and runs the copy. Both read the required params element and answer with attributes on
 * the response body. Only executarCopia opens a JDBC session, and it closes that session together
 * with the JapeSession in finally.
 */
package br.com.meldaria.inventario.services;

import br.com.meldaria.inventario.helpers.CopiaEstoqueHelper;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.PersonalFilter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class CopiaEstoqueSPBean extends BaseSPBean implements SessionBean {

	/**
	 * The response gets existeCopia as "true" or "false", plus the date that was checked.
	 */
	public void verificarExistenciaCopia(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal codEmpDest = XMLUtils.getAttributeAsBigDecimal(params, "codEmpDest");
			Timestamp dtCopia = XMLUtils.getAttributeAsTimestamp(params, "dataCopia");
			// A missing dataCopia falls back to today, so the check and the reported date always
			// have a value.
			if (dtCopia == null) {
				dtCopia = new Timestamp(TimeUtils.getToday());
			}

			// Parameters bind in order: date first, then destination company. The copy counts as
			// existing when any matching row is found.
			Collection contagemEstoque = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("ContagemEstoque", "this.DTCONTAGEM = ? AND this.CODEMP = ? AND this.SEQUENCIA = 1",
							new Object[] { dtCopia, codEmpDest }));
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			// String.valueOf of the negated isEmpty gives "true" when at least one row matched.
			ctx.getBodyElement().setAttribute("existeCopia", String.valueOf(!contagemEstoque.isEmpty()));
			// The date is echoed as day/month/four-digit year, separated by slashes.
			ctx.getBodyElement().setAttribute("dtCopia", sdf.format(dtCopia));

		} catch (Exception e) {
			// Unlike executarCopia, errors go through MGEModelException.throwMe, not
			// throwExceptionRollingBack.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void executarCopia(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			// Overrides the session's finder row limit before any query runs.
			hnd.setFindersMaxRows(-1);
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(params, "codEmp");
			BigDecimal codEmpDest = XMLUtils.getAttributeAsBigDecimal(params, "codEmpDest");
			BigDecimal codGrupoProd = XMLUtils.getAttributeAsBigDecimal(params, "codGrupoProd");
			BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(params, "codLocal");
			Timestamp dtCopia = XMLUtils.getAttributeAsTimestamp(params, "dataCopia");

			boolean copiarEstHoje = XMLUtils.getAttributeAsBoolean(params, "copiarEstHoje");
			// The request attribute "substituir" drives setApagarCopiaAnterior.
			boolean apagarCopia = XMLUtils.getAttributeAsBoolean(params, "substituir");
			boolean agruparControle = XMLUtils.getAttributeAsBoolean(params, "agruparControle");
			boolean agruparLocal = XMLUtils.getAttributeAsBoolean(params, "agruparLocal");
			boolean copiarConsigVenda = XMLUtils.getAttributeAsBoolean(params, "copiarConsigVenda");
			boolean copiarConsigCompra = XMLUtils.getAttributeAsBoolean(params, "copiarConsigCompra");
			boolean usarDtEntradaSaida = XMLUtils.getAttributeAsBoolean(params, "usarDtEntradaSaida");
			boolean usarDtNegociacao = XMLUtils.getAttributeAsBoolean(params, "usarDtNegociacao");
			boolean estoqueMaiorZero = XMLUtils.getAttributeAsBoolean(params, "estoqueMaiorZero");
			// Each lot flag is true only when "com.utiliza.controle" is also true. Both flags
			// depend on that shared parameter.
			boolean usaControleValidadeLote = (Boolean) MGECoreParameter.getParameter("com.utiliza.controle")
					&& (Boolean) MGECoreParameter.getParameter("com.utiliza.validade.lote");
			boolean usaControleFabricacaoLote = (Boolean) MGECoreParameter.getParameter("com.utiliza.controle")
					&& (Boolean) MGECoreParameter.getParameter("com.usa.dtfabricacao.junto.lote");

			// The default date must be set before the helper is constructed, because the helper
			// receives dtCopia in its constructor.
			if (dtCopia == null) {
				dtCopia = new Timestamp(TimeUtils.getToday());
			}

			CopiaEstoqueHelper copiaEstoqueHelper = new CopiaEstoqueHelper(jdbc, codEmp, codEmpDest,
					dtCopia);

			// All flags are set on the helper before the criteria are built and before
			// executaCopia runs.
			copiaEstoqueHelper.setAgruparPorControle(agruparControle);
			copiaEstoqueHelper.setAgruparPorLocal(agruparLocal);
			copiaEstoqueHelper.setCopiarEstoqueDeHoje(copiarEstHoje);
			copiaEstoqueHelper.setCopiarConsignacaoCompra(copiarConsigCompra);
			copiaEstoqueHelper.setCopiarConsignacaoVenda(copiarConsigVenda);
			copiaEstoqueHelper.setUsarDtEntradaSaidaFiltro(usarDtEntradaSaida);
			copiaEstoqueHelper.setUsarDtNegociacaoTopsLivroSaida(usarDtNegociacao);
			copiaEstoqueHelper.setEstoqueMaiorZero(estoqueMaiorZero);
			copiaEstoqueHelper.setApagarCopiaAnterior(apagarCopia);
			copiaEstoqueHelper.setUsaControleValidadeLote(usaControleValidadeLote);
			copiaEstoqueHelper.setUsaControleFabricacaoLote(usaControleFabricacaoLote);

			// The filter is a SQL fragment with positional parameters. For example, codGrupoProd
			// 10 and codLocal 200 give " PRO.CODGRUPOPROD = ?  AND  ${CAMPOLOCAL} = ? " with
			// params [10, 200].
			StringBuffer strFiltroEstatico = new StringBuffer();
			Collection paramsFiltro = new ArrayList();
			if (codGrupoProd != null) {
				strFiltroEstatico.append(" PRO.CODGRUPOPROD = ? ");
				paramsFiltro.add(codGrupoProd);
				// The group is passed to the helper as well as placed in the filter text.
				copiaEstoqueHelper.setGrupoProduto(codGrupoProd);
			}
			if (codLocal != null) {
				// A non-empty parameter list means a clause is already present, so " AND " is
				// added only between clauses.
				if (paramsFiltro.size() > 0) {
					strFiltroEstatico.append(" AND ");
				}
				// The location column stays as the literal ${CAMPOLOCAL} token; this method does
				// not choose the concrete column.
				strFiltroEstatico.append(" ${CAMPOLOCAL} = ? ");
				paramsFiltro.add(codLocal);
				copiaEstoqueHelper.setLocal(codLocal);
			}
			PersonalFilter personalFilter = PersonalFilter.buildFromXml(params.getChild("personalFilter"));
			if (personalFilter != null) {
				// The personal filter comes last, and its parameters are appended after the group
				// and location values to keep the "?" order.
				if (paramsFiltro.size() > 0) {
					strFiltroEstatico.append(" AND ");
				}
				strFiltroEstatico.append(personalFilter.expression);
				for (Object param : personalFilter.params) {
					paramsFiltro.add(param);
				}
			}

			// When no filter is given this receives an empty string and an empty array.
			copiaEstoqueHelper.buildCompiledCriteria(strFiltroEstatico.toString(),
					paramsFiltro.toArray());

			PersonalFilter prodSemEstoqueFilter = null;
			// The products-without-stock filter applies only when estoqueMaiorZero is false,
			// filtroProdSemEstoque is present and its personalFilter builds to non-null.
			if (!estoqueMaiorZero) {
				Element filtroProdSemEstoqueElement = XMLUtils.getChild(params, "filtroProdSemEstoque");
				if (filtroProdSemEstoqueElement != null) {
					prodSemEstoqueFilter = PersonalFilter
							.buildFromXml(filtroProdSemEstoqueElement.getChild("personalFilter"));
				}
			}
			if (prodSemEstoqueFilter != null) {
				copiaEstoqueHelper.buildProdutoSemEstoqueCriteria(prodSemEstoqueFilter.getExpression(),
						prodSemEstoqueFilter.getParams());
			}

			// The copied-item count is read from the helper only after the copy has finished.
			copiaEstoqueHelper.executaCopia();
			ctx.getBodyElement().setAttribute("produtosCopiados",
					String.valueOf(copiaEstoqueHelper.getItensCopiados()));
		} catch (Exception e) {
			// Any failure, including a missing params element, rolls back and rethrows, so no
			// count attribute is set.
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
