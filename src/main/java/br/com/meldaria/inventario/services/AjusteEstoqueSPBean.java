/*
 * Session bean behind the stock adjustment service. getDatas lists up to ten recent count dates
 * with their item counts. gerarZero checks the WMS inventory number, then runs the zeroing update.
 * ajustarEstoque hands every parameter to AjusteEstoqueHelper and returns the entry and exit note
 * numbers it produced. Each method reads the request's params element, writes XML into the
 * response body and closes its JDBC session in finally; gerarZero and ajustarEstoque also close a
 * JapeSession and report failures through throwExceptionRollingBack.
 */
package br.com.meldaria.inventario.services;

import br.com.meldaria.inventario.helpers.AjusteEstoqueHelper;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.PersonalFilter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class AjusteEstoqueSPBean extends BaseSPBean implements SessionBean {

	public AjusteEstoqueSPBean() {
		super();
	}

	/**
	 * Writes one contEst element per date, with data as day/month/year text and qtd set to 0 when
	 * the count is null; on SQL error, MGEModelException.throwMe wraps the exception.
	 */
	public void getDatas(ServiceContext ctx) throws MGEModelException {

		JdbcWrapper jdbc = null;
		NativeSql sql = null;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(params, "codEmp");
			boolean isCopia = XMLUtils.getAttributeAsBoolean(params, "isCopia");
			boolean isAjustePorSerie = XMLUtils.getAttributeAsBoolean(params, "isAjustePorSerie");

			sql = new NativeSql(jdbc);

			// dialeto 1: SQL Server (TOP); dialeto 0: Oracle (ROWNUM)
			sql.appendSql(" SELECT ");
			// A dialect other than 0 or 1 gets neither TOP nor ROWNUM, so the list has no limit of
			// ten.
			if (jdbc.getDialect() == 1)
				sql.appendSql(" TOP 10 ");

			if (!isAjustePorSerie) {
				sql.appendSql(" CTE.* FROM ");
				sql.appendSql("             (SELECT DISTINCT(DTCONTAGEM) AS DTCONTAGEM, ");
				sql.appendSql("                COUNT(CODPROD) AS QTD ");
				// The inner query groups by the full stock key, merging sequences, so the outer
				// COUNT gives each date's number of distinct keys; two rows with the same key plus
				// one other key on a date yield QTD 2.
				sql.appendSql("              FROM (  SELECT DTCONTAGEM, COUNT (CODPROD) AS CODPROD FROM TGFCTE ");
				sql.appendSql("              WHERE CODEMP = ? ");
				// With isCopia only sequence 1 rows are counted; otherwise only sequences above 1.
				sql.appendSql("                AND SEQUENCIA ").appendSql(isCopia ? " = " : " > ");
				sql.appendSql(" 1 ");
				sql.appendSql("              GROUP BY DTCONTAGEM, CODPROD, CODVOL,CODEMP, CODLOCAL, CONTROLE, TIPO, CODPARC) CTE_TEMP GROUP BY CTE_TEMP.DTCONTAGEM ");
				// On Oracle the inner ORDER BY makes the outer ROWNUM <= 10 keep the ten most
				// recent dates, since ROWNUM is assigned before the outer ORDER BY sorts; SQL
				// Server's TOP 10 applies after the final sort.
				if (jdbc.getDialect() == 0) {
					sql.appendSql("              ORDER BY 1 DESC ");
				}
				sql.appendSql("              ) CTE");
			} else {
				sql.appendSql(" CTS.* FROM ");
				sql.appendSql("             (SELECT DISTINCT(DTCONTAGEM) AS DTCONTAGEM, ");
				sql.appendSql("                COUNT(CODPROD) AS QTD ");
				sql.appendSql("              FROM TGFCTS ");
				sql.appendSql("              WHERE CODEMP = ? ");
				// In the by-series branch, isCopia selects TIPCONTAGEM 'E' and otherwise 'C'.
				sql.appendSql("                AND TIPCONTAGEM = ").appendSql(isCopia ? "'E'" : "'C'");
				sql.appendSql("              GROUP BY DTCONTAGEM ");
				if (jdbc.getDialect() == 0) {
					sql.appendSql("              ORDER BY 1 DESC ");
				}
				sql.appendSql("              ) CTS");
			}

			if (jdbc.getDialect() == 0) {
				sql.appendSql(" WHERE ROWNUM <= 10 ");
			}
			sql.appendSql(" ORDER BY 1 DESC ");

			// The single positional parameter binds CODEMP = ? in whichever branch was built.
			sql.addParameter(codEmp);

			ResultSet rs = sql.executeQuery();

			while (rs.next()) {
				Element data = new Element("contEst");
				data.setAttribute("data", TimeUtils.formataDDMMYYYY(rs.getTimestamp(1)));
				data.setAttribute("qtd", BigDecimalUtil.getValueOrZero(rs.getBigDecimal(2)).toString());
				ctx.getBodyElement().addContent(data);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Builds and runs the zeroing update for one company, count date and copy date. Product,
	 * location, control, WMS inventory and a personal filter optionally narrow it.
	 */
	public void gerarZero(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		BigDecimal codEmp;
		BigDecimal codProd;
		BigDecimal codLocal;
		BigDecimal nuIvt;
		String controle;
		Timestamp dtCopia;
		Timestamp dtContagem;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			jdbc.openSession();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			codEmp = XMLUtils.getAttributeAsBigDecimal(params, "codEmp");
			codProd = XMLUtils.getAttributeAsBigDecimal(params, "codProd");
			codLocal = XMLUtils.getAttributeAsBigDecimal(params, "codLocal");
			nuIvt = XMLUtils.getAttributeAsBigDecimal(params, "nuIvt");
			controle = XMLUtils.getAttributeAsString(params, "controle");
			dtCopia = XMLUtils.getAttributeAsTimestamp(params, "dtCopia");
			dtContagem = XMLUtils.getAttributeAsTimestamp(params, "dtContagem");

			PersonalFilter personalFilter = PersonalFilter.buildFromXml(params.getChild("personalFilter"));

			// Validation runs before the update, so an ambiguous or missing WMS inventory aborts
			// without changing data.
			validaInventarioWMS(nuIvt, codEmp, codProd, codLocal, controle, dtContagem, jdbc);

			NativeSql sql = new NativeSql(jdbc);

			sql.loadSql(getClass(), "AjusteEstoque_queZera.sql");

			// Optional filters are appended to the end of the loaded SQL, so the file must end
			// where an AND clause is valid.
			if (codProd != null) {
				sql.appendSql(" AND T1.CODPROD = :CODPROD");
				sql.setNamedParameter("CODPROD", codProd);
			}

			if (codLocal != null) {
				sql.appendSql(" AND T1.CODLOCAL = :CODLOCAL");
				sql.setNamedParameter("CODLOCAL", codLocal);
			}

			// An empty control string counts as absent, just like null.
			if (StringUtils.getEmptyAsNull(controle) != null) {
				sql.appendSql(" AND T1.CONTROLE = :CONTROLE");
				sql.setNamedParameter("CONTROLE", controle);
			}

			// Only a positive inventory number enables the $INVWMS$ block and binds NUIVT; null,
			// zero or negative leave it out.
			if (BigDecimalUtil.getValueOrZero(nuIvt).intValue() > 0) {
				sql.removeSQLComment("$INVWMS$");
				sql.setNamedParameter("NUIVT", nuIvt);
			}

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("DTCONTAGEM", dtContagem);
			sql.setNamedParameter("DTCOPIA", dtCopia);

			if (personalFilter != null) {
				EntityDAO contEstoqueDao = dwfEntityFacade.getDAOInstance("ContagemEstoque");
				EntityDAO.CompiledCriteria compiledCriteria = contEstoqueDao.buildCompiledCriteria(
						personalFilter.getExpression(), null, personalFilter.getParams());

				// The filter's FROM and WHERE replace comment placeholders inside the SQL buffer
				// instead of being appended. WHERE is wrapped with TGFCTE renamed to T1, so
				// "TGFCTE.CODVOL = ?" becomes " AND (T1.CODVOL = ?) ".
				if (StringUtils.getEmptyAsNull(compiledCriteria.getFrom()) != null) {
					StringUtils.replaceString("/*${filtro.from}*/", compiledCriteria.getFrom(), sql.getSqlBuf(), false);
				}
				if (StringUtils.getEmptyAsNull(compiledCriteria.getWhere()) != null) {
					StringUtils.replaceString("/*${filtro.where}*/",
							" AND (" + StringUtils.replaceString(compiledCriteria.getWhere(), "TGFCTE", "T1") + ") ",
							sql.getSqlBuf(), false);
				}

				sql.addParameter(compiledCriteria.getParams());
			}

			sql.executeUpdate();

		} catch (Exception e) {
			// Any failure, including the validation messages, goes through
			// throwExceptionRollingBack.
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Looks up the distinct non-null WMS inventory numbers in TGFCTE for the count date and
	 * trimmed control, narrowed by company, product, location and nuIvt where each is nonzero. It
	 * passes when no row comes back, or a single row equals nuIvt. For example, with nuIvt null
	 * and one row holding 7, 7 differs from 0 and the user is asked for the inventory number.
	 */
	private void validaInventarioWMS(BigDecimal nuIvt, BigDecimal codEmp, BigDecimal codProd, BigDecimal codLocal,
			String controle, Timestamp dtContagem, JdbcWrapper jdbc) throws Exception {
		NativeSql queValidaIvt = new NativeSql(jdbc);
		queValidaIvt.appendSql(" SELECT DISTINCT T1.NUIVT ");
		queValidaIvt.appendSql(" FROM TGFCTE T1 ");
		queValidaIvt.appendSql(" WHERE T1.NUIVT IS NOT NULL ");
		queValidaIvt.appendSql(" AND T1.DTCONTAGEM = :DATA");
		queValidaIvt.setNamedParameter("DATA", dtContagem);
		if (BigDecimalUtil.getValueOrZero(codEmp).intValue() != 0) {
			queValidaIvt.appendSql(" AND T1.CODEMP = :CODEMP");
			queValidaIvt.setNamedParameter("CODEMP", codEmp);
		}
		if (BigDecimalUtil.getValueOrZero(codProd).intValue() != 0) {
			queValidaIvt.appendSql(" AND T1.CODPROD = :CODPROD");
			queValidaIvt.setNamedParameter("CODPROD", codProd);
		}
		if (BigDecimalUtil.getValueOrZero(codLocal).intValue() != 0) {
			queValidaIvt.appendSql(" AND T1.CODLOCAL = :CODLOCAL");
			queValidaIvt.setNamedParameter("CODLOCAL", codLocal);
		}
		int nuIvtInt = BigDecimalUtil.getValueOrZero(nuIvt).intValue();
		if (nuIvtInt != 0) {
			queValidaIvt.appendSql(" AND T1.NUIVT = :NUIVT");
			queValidaIvt.setNamedParameter("NUIVT", nuIvt);
		}
		queValidaIvt.appendSql(" AND T1.CONTROLE = :CONTROLE");
		queValidaIvt.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(controle));
		ResultSet rset = null;
		try {
			rset = queValidaIvt.executeQuery();
			int inventarios = 0;
			while (rset.next()) {
				// The counter is incremented before the match check, so a second distinct number
				// fails with the more-than-one message even if the first matched.
				if (++inventarios > 1)
					throw new Exception(
							"Existe mais de um inventário no WMS para a data informada, informe o Inventário no WMS.");
				if (rset.getInt("NUIVT") != nuIvtInt) {
					if (nuIvtInt == 0)
						throw new Exception("Informe o número do Inventário no WMS.");
					else
						throw new Exception("Inventário no WMS informado não localizado para esta data de contagem.");
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Configures AjusteEstoqueHelper with every request parameter, runs it, and returns the
	 * created note numbers in the response body.
	 */
	@SuppressWarnings("unchecked")
	public void ajustarEstoque(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		BigDecimal codEmp;
		BigDecimal codProd;
		BigDecimal codLocal;
		String tipoPreco;
		String controle;
		Timestamp dtCopia;
		Timestamp dtContagem;
		Collection<BigDecimal> notasEntrada = new ArrayList<BigDecimal>();
		Collection<BigDecimal> notasSaida = new ArrayList<BigDecimal>();

		try {
			hnd = JapeSession.open();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			SPBeanUtils.setupContext(ctx);
			codEmp = XMLUtils.getAttributeAsBigDecimal(params, "codEmp");
			codProd = XMLUtils.getAttributeAsBigDecimal(params, "codProd");
			codLocal = XMLUtils.getAttributeAsBigDecimal(params, "codLocal");
			tipoPreco = XMLUtils.getAttributeAsString(params, "tipoPreco");
			controle = XMLUtils.getAttributeAsString(params, "controle");
			dtCopia = XMLUtils.getAttributeAsTimestamp(params, "dtCopia");
			dtContagem = XMLUtils.getAttributeAsTimestamp(params, "dtContagem");
			boolean isAjustePorSerie = XMLUtils.getAttributeAsBoolean(params, "isAjustePorSerie");
			PersonalFilter personalFilter = PersonalFilter.buildFromXml(params.getChild("personalFilter"));
			BigDecimal nuIvt = XMLUtils.getAttributeAsBigDecimal(params, "nuIvt");

			// The by-series property is set to S only for by-series adjustments and reset to N in
			// finally, whether or not the adjustment fails.
			if (isAjustePorSerie) {
				JapeSession.putProperty("Inventario.inserindo.nota.ajuste.estoque.por.serie", "S");
			}

			AjusteEstoqueHelper ajusteEstoqueHelper = new AjusteEstoqueHelper(jdbc);
			ajusteEstoqueHelper.setCodEmp(codEmp);
			ajusteEstoqueHelper.setCodProd(codProd);
			ajusteEstoqueHelper.setCodLocal(codLocal);
			ajusteEstoqueHelper.setTipoPreco(tipoPreco);
			ajusteEstoqueHelper.setControle(controle);
			ajusteEstoqueHelper.setDtCopia(dtCopia);
			ajusteEstoqueHelper.setDtContagem(dtContagem);
			ajusteEstoqueHelper.setAjustePorSerie(isAjustePorSerie);
			ajusteEstoqueHelper.setPersonalFilter(personalFilter);
			ajusteEstoqueHelper.setNuIvt(nuIvt);
			// The helper must be fully configured before this call, and the note collections are
			// read only after it returns.
			ajusteEstoqueHelper.ajustarEstoque();
			notasEntrada = ajusteEstoqueHelper.getNotasEntrada();
			notasSaida = ajusteEstoqueHelper.getNotasSaida();

			// notasEntrada and notasSaida each hold one nuNota per note number, in collection
			// iteration order; with no notes, the element is empty.
			Element notasEntradaElement = new Element("notasEntrada");

			Iterator<BigDecimal> iterator = notasEntrada.iterator();
			while (iterator.hasNext()) {
				BigDecimal nota = iterator.next();
				Element notaElement = new Element("nuNota");
				notaElement.addContent(nota.toString());
				notasEntradaElement.addContent(notaElement);
			}

			ctx.getBodyElement().addContent(notasEntradaElement);

			Element notasSaidaElement = new Element("notasSaida");

			for (Iterator<BigDecimal> notasSaidaIterator = notasSaida.iterator(); notasSaidaIterator.hasNext();) {
				BigDecimal nota = notasSaidaIterator.next();
				Element notaElement = new Element("nuNota");
				notaElement.addContent(nota.toString());
				notasSaidaElement.addContent(notaElement);
			}

			ctx.getBodyElement().addContent(notasSaidaElement);

		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.putProperty("Inventario.inserindo.nota.ajuste.estoque.por.serie", "N");
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Stores the container's session context in the inherited context field.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}
}
