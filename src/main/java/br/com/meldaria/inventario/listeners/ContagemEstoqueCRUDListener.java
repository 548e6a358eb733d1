/*
 * Loads stock-count rows for a grid. It reads company, sequence, copy date, count date and an
 * implantation flag from JapeSession properties, then builds a native query from a bundled SQL
 * file plus the finder's compiled criteria, and runs it. Each result row becomes the
 * ContagemEstoque entity found by its primary key, with QTDEST replaced by the query's computed
 * QTDEST_CALC. The JDBC wrapper taken from the facade is closed in finally, whether the query
 * succeeds or throws.
 */
package br.com.meldaria.inventario.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ContagemEstoqueCRUDListener extends CRUDServiceListenerAdapter {

	/**
	 * Returns entity VOs rather than raw rows, so callers get the full ContagemEstoque record with
	 * only QTDEST changed; the list is empty when the query matches nothing.
	 */
	public Collection loadCustomData(FinderWrapper finder) throws Exception {

		JdbcWrapper jdbc = null;
		Collection<DynamicVO> produtosContagem = new ArrayList<DynamicVO>();

		try {
			BigDecimal codEmp = JapeSession.getPropertyAsBigDecimal("br.com.meldaria.mgeinvent.contagemestoque.CodEmp");
			BigDecimal sequencia = JapeSession
					.getPropertyAsBigDecimal("br.com.meldaria.mgeinvent.contagemestoque.Sequencia");
			String strDtCopia = JapeSession.getPropertyAsString("br.com.meldaria.mgeinvent.contagemestoque.DtCopia");
			String strDtContagem = JapeSession
					.getPropertyAsString("br.com.meldaria.mgeinvent.contagemestoque.DtContagem");
			boolean isContagemImplantacao = JapeSession
					.getPropertyAsBoolean("br.com.meldaria.mgeinvent.contagemestoque.isContagemImplantacao", false);
			SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
			Timestamp hoje = new Timestamp(TimeUtils.getToday());
			Timestamp dtContagem = null;
			// Without a DtContagem property, the count date falls back to today's date from
			// TimeUtils.getToday.
			if (strDtContagem != null) {
				dtContagem = new Timestamp(dtFormat.parse(strDtContagem).getTime());
			} else {
				dtContagem = hoje;
			}

			// Every entity the finder's where clause may name is mapped to the single alias TEMP1,
			// so compiled criteria refer to one alias; raw table names left in the where text are
			// rewritten to TEMP1 further down.
			Map<String, String> aliases = new HashMap<String, String>();
			aliases.put("Produto", "TEMP1");
			aliases.put("Volume", "TEMP1");
			aliases.put("Parceiro", "TEMP1");
			aliases.put("Local", "TEMP1");
			aliases.put("Empresa", "TEMP1");
			aliases.put("ContagemEstoque", "TEMP1");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO contagemEstoqueDAO = dwfEntityFacade.getDAOInstance("ContagemEstoque");
			jdbc = dwfEntityFacade.getJdbcWrapper();

			NativeSql queContagemEstoque = new NativeSql(jdbc);

			String from = null;
			String where = null;
			EntityDAO.CompiledCriteria criteria = null;
			// If criteria is null, from and where stay null, and the query runs with only the
			// loaded SQL, the ORDER BY and the named parameters.
			criteria = contagemEstoqueDAO.buildCompiledCriteria(finder.getWhere(), aliases, finder.getValues());
			if (criteria != null) {
				from = criteria.getFrom() != null ? criteria.getFrom() : "";
				where = criteria.getWhere() != null ? criteria.getWhere() : "";
			}

			queContagemEstoque.loadSql(getClass(), "queContagemEstoque_ContagemEstoqueCRUDListener.sql");

			if (from != null && !from.isEmpty()) {
				queContagemEstoque.appendSql(from);
			}

			// TGFPRO, TGFPAR, TGFVOL, TGFLOC, TSIEMP and TGFCTE become TEMP1, and any .QTDEST
			// column becomes .QTDEST_CALC, so a quantity filter compares against the computed
			// quantity; for example "TGFCTE.QTDEST > ?" turns into "TEMP1.QTDEST_CALC > ?". The \b
			// leaves longer names such as .QTDESTX untouched.
			if (where != null && !where.isEmpty()) {
				queContagemEstoque.appendSql(" WHERE ");
				where = where.replaceAll("(TGFPRO)|(TGFPAR)|(TGFVOL)|(TGFLOC)|(TSIEMP)|(TGFCTE)", "TEMP1");
				where = where.replaceAll("\\.QTDEST\\b", ".QTDEST_CALC");
				queContagemEstoque.appendSql(where);
				// Criteria parameters are bound only when a where clause was appended, keeping
				// placeholders and values in step.
				if (criteria != null && !criteria.getParams().isEmpty()) {
					queContagemEstoque.addParameter(criteria.getParams());
				}
			}

			queContagemEstoque.appendSql(" ORDER BY 1 ");

			queContagemEstoque.setNamedParameter("CODEMP", codEmp);
			queContagemEstoque.setNamedParameter("DTCONTAGEM", dtContagem);
			queContagemEstoque.setNamedParameter("SEQUENCIA", sequencia);

			// Only one of the markers $IMPLANTACAO$ or $OUTROS$ is passed to removeSQLComment,
			// chosen by the flag. Only the non-implantation path binds DTCOPIA, so the DtCopia
			// property must be set there; parsing a null string throws.
			if (isContagemImplantacao) {
				queContagemEstoque.removeSQLComment("$IMPLANTACAO$");
			} else {
				queContagemEstoque.removeSQLComment("$OUTROS$");
				queContagemEstoque.setNamedParameter("DTCOPIA", new Timestamp(dtFormat.parse(strDtCopia).getTime()));
			}

			ResultSet rsQueContagemEstoque = queContagemEstoque.executeQuery();
			while (rsQueContagemEstoque.next()) {
				// The row's key values are passed in the order findEntityByPrimaryKeyAsVO takes
				// for ContagemEstoque: count date, company, location, product, trimmed control,
				// unit, partner, type and sequence.
				DynamicVO contagemEstoqueVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
						"ContagemEstoque",
						new Object[] { rsQueContagemEstoque.getTimestamp("DTCONTAGEM"),
								rsQueContagemEstoque.getBigDecimal("CODEMP"),
								rsQueContagemEstoque.getBigDecimal("CODLOCAL"),
								rsQueContagemEstoque.getBigDecimal("CODPROD"),
								ComercialUtils.trimControleEstoque(rsQueContagemEstoque.getString("CONTROLE")),
								rsQueContagemEstoque.getString("CODVOL"), rsQueContagemEstoque.getBigDecimal("CODPARC"),
								rsQueContagemEstoque.getString("TIPO"), rsQueContagemEstoque.getBigDecimal("SEQUENCIA") });
				// Only the in-memory VO is changed; nothing here persists the computed quantity.
				contagemEstoqueVO.setProperty("QTDEST", rsQueContagemEstoque.getBigDecimal("QTDEST_CALC"));
				produtosContagem.add(contagemEstoqueVO);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return produtosContagem;
	}

}
