package br.com.meldaria.inventario.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.PersonalFilter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts the stock adjustment of a count. For each stock key, the latest count on dtContagem is
 * compared with the copy on dtCopia (in serial mode, the serials counted with the serials copied);
 * each difference becomes an item of an entry note (count above copy) or an exit note (below) of
 * the company and the key's partner, dated dtContagem and priced at the cost named by tipoPreco.
 * Set the filters, call ajustarEstoque, then read getNotasEntrada and getNotasSaida.
 */
public class AjusteEstoqueHelper {

	private JdbcWrapper jdbc;
	private BigDecimal codEmp;
	private BigDecimal codProd;
	private BigDecimal codLocal;
	private String tipoPreco;
	private String controle;
	private Timestamp dtCopia;
	private Timestamp dtContagem;
	private boolean ajustePorSerie;
	private PersonalFilter personalFilter;
	private BigDecimal nuIvt;
	/**
	 * Note numbers are kept in creation order; each is also recorded once in the partner map of
	 * its direction.
	 */
	private Collection<BigDecimal> notasEntrada = new ArrayList<BigDecimal>();
	private Collection<BigDecimal> notasSaida = new ArrayList<BigDecimal>();
	private EntityFacade dwfEntityFacade;
	private CustoHelper custoHelper;
	/**
	 * One entry note and one exit note per partner, reused by every item of that partner.
	 */
	private Map<BigDecimal, BigDecimal> notaEntradaPorParceiro = new HashMap<BigDecimal, BigDecimal>();
	private Map<BigDecimal, BigDecimal> notaSaidaPorParceiro = new HashMap<BigDecimal, BigDecimal>();
	/**
	 * Item SEQUENCIA is counted from 1 separately within each note.
	 */
	private Map<BigDecimal, Integer> ultimaSequenciaPorNota = new HashMap<BigDecimal, Integer>();

	public AjusteEstoqueHelper(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
		this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	}

	/**
	 * Each difference read becomes an item; a key whose count equals its copy gives none, so no
	 * difference at all gives no note.
	 */
	public void ajustarEstoque() throws Exception {
		NativeSql diferencasSql = ajustePorSerie ? buildQueryDiferencasSerie() : buildQueryDiferencas();
		// The cost helper is obtained before the query runs and is released in the finally block.
		custoHelper = CustoHelper.getInstance(jdbc);
		ResultSet rs = null;

		try {
			rs = diferencasSql.executeQuery();
			while (rs.next()) {
				BigDecimal diferenca = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("DIFERENCA"));
				// A key whose count equals its copy gives no item, so no header is created for it
				// either.
				if (diferenca.signum() != 0) {
					incluirItem(rs.getBigDecimal("CODPARC"), rs.getBigDecimal("CODLOCAL"), rs.getBigDecimal("CODPROD"),
							rs.getString("CONTROLE"), diferenca, ajustePorSerie ? rs.getString("SERIE") : null);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(diferencasSql);
			custoHelper.releaseResources();
		}
	}

	/**
	 * Count against copy per stock key (company, local, product, control, partner, type), both in
	 * the product's unit (QTDESTUNCAD). The count is the latest SEQUENCIA above 1 of the key; a key
	 * with no count is left alone (gerarZero gives uncounted keys a zero count), one with no copy
	 * compares with zero.
	 */
	private NativeSql buildQueryDiferencas() throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT CTE.CODPARC, CTE.CODLOCAL, CTE.CODPROD, CTE.CONTROLE, ");
		// The copy is SEQUENCIA 1 on dtCopia, and nullValue turns a missing copy into 0. Example:
		// count 12, copy 10 gives +2; a count of 1 with no copy gives +1.
		sql.appendSql("  SUM(CTE.QTDESTUNCAD) - nullValue((SELECT SUM(CPA.QTDESTUNCAD) FROM TGFCTE CPA ");
		sql.appendSql("   WHERE CPA.DTCONTAGEM = :DTCOPIA AND CPA.SEQUENCIA = 1 AND CPA.CODEMP = CTE.CODEMP ");
		sql.appendSql("     AND CPA.CODLOCAL = CTE.CODLOCAL AND CPA.CODPROD = CTE.CODPROD AND CPA.CONTROLE = CTE.CONTROLE ");
		sql.appendSql("     AND CPA.CODPARC = CTE.CODPARC AND CPA.TIPO = CTE.TIPO), 0) AS DIFERENCA ");
		sql.appendSql(" FROM TGFCTE CTE ");
		EntityDAO.CompiledCriteria criteria = buildCriteria("CTE");
		// The compiled filter may need tables of its own in FROM.
		if (criteria != null && StringUtils.getEmptyAsNull(criteria.getFrom()) != null) {
			sql.appendSql(criteria.getFrom());
		}
		sql.appendSql(" WHERE CTE.DTCONTAGEM = :DTCONTAGEM ");
		sql.appendSql("  AND CTE.CODEMP = :CODEMP ");
		// Only the latest recount is compared. Example: sequences 2 (qty 7) and 3 (qty 12) compare
		// 12 with the copy.
		sql.appendSql("  AND CTE.SEQUENCIA = (SELECT MAX(ULT.SEQUENCIA) FROM TGFCTE ULT ");
		sql.appendSql("   WHERE ULT.DTCONTAGEM = CTE.DTCONTAGEM AND ULT.CODEMP = CTE.CODEMP AND ULT.CODLOCAL = CTE.CODLOCAL ");
		sql.appendSql("     AND ULT.CODPROD = CTE.CODPROD AND ULT.CONTROLE = CTE.CONTROLE AND ULT.CODPARC = CTE.CODPARC ");
		sql.appendSql("     AND ULT.TIPO = CTE.TIPO AND ULT.SEQUENCIA > 1) ");

		if (StringUtils.getEmptyAsNull(controle) != null) {
			sql.appendSql("  AND CTE.CONTROLE = :CONTROLE ");
			sql.setNamedParameter("CONTROLE", controle);
		}

		// A null, zero or negative nuIvt adds no inventory filter; intValue also drops any
		// fraction, so 0.5 adds none.
		if (BigDecimalUtil.getValueOrZero(nuIvt).intValue() > 0) {
			sql.appendSql("  AND CTE.NUIVT = :NUIVT ");
			sql.setNamedParameter("NUIVT", nuIvt);
		}

		appendFiltros(sql, "CTE", criteria);
		// The grouping also splits on CODEMP and TIPO, which are not selected. Keys that differ
		// only in TIPO give separate rows with equal columns.
		sql.appendSql(" GROUP BY CTE.CODEMP, CTE.CODPARC, CTE.TIPO, CTE.CODLOCAL, CTE.CODPROD, CTE.CONTROLE ");
		sql.appendSql(" ORDER BY CTE.CODPARC, CTE.CODLOCAL, CTE.CODPROD, CTE.CONTROLE ");
		return sql;
	}

	/**
	 * Serial mode: a serial counted (TIPCONTAGEM C on dtContagem) and not copied (E on dtCopia)
	 * enters, one copied and not counted leaves; each is one unit of own stock.
	 */
	private NativeSql buildQueryDiferencasSerie() throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		EntityDAO.CompiledCriteria criteria = buildCriteria("CTS");
		// Example: copied A1, A2 and counted A1, A3 give A3 as +1 and A2 as -1; A1 gives nothing.
		appendSeriesDeUmLado(sql, criteria, "C", ":DTCONTAGEM", "E", ":DTCOPIA", "1");
		sql.appendSql(" UNION ALL ");
		appendSeriesDeUmLado(sql, criteria, "E", ":DTCOPIA", "C", ":DTCONTAGEM", "-1");
		// Positions are used because of the UNION: 2 is CODLOCAL, 3 is CODPROD and 5 is SERIE.
		sql.appendSql(" ORDER BY 2, 3, 5 ");
		return sql;
	}

	private void appendSeriesDeUmLado(NativeSql sql, EntityDAO.CompiledCriteria criteria, String tipContagem, String data,
			String tipContagemOutroLado, String dataOutroLado, String sinal) throws Exception {
		// Serial items always fall under partner 0 with a blank control.
		sql.appendSql(" SELECT 0 AS CODPARC, CTS.CODLOCAL, CTS.CODPROD, ' ' AS CONTROLE, CTS.SERIE, ").appendSql(sinal).appendSql(" AS DIFERENCA ");
		sql.appendSql(" FROM TGFCTS CTS ");
		if (criteria != null && StringUtils.getEmptyAsNull(criteria.getFrom()) != null) {
			sql.appendSql(criteria.getFrom());
		}
		// The type is concatenated into the SQL text; callers pass only "C" or "E".
		sql.appendSql(" WHERE CTS.TIPCONTAGEM = '").appendSql(tipContagem).appendSql("' ");
		sql.appendSql("  AND CTS.DTCONTAGEM = ").appendSql(data);
		sql.appendSql("  AND CTS.CODEMP = :CODEMP ");
		sql.appendSql("  AND NOT EXISTS (SELECT 1 FROM TGFCTS OUTRO ");
		sql.appendSql("   WHERE OUTRO.TIPCONTAGEM = '").appendSql(tipContagemOutroLado).appendSql("' ");
		sql.appendSql("     AND OUTRO.DTCONTAGEM = ").appendSql(dataOutroLado);
		sql.appendSql("     AND OUTRO.CODEMP = CTS.CODEMP AND OUTRO.CODLOCAL = CTS.CODLOCAL ");
		sql.appendSql("     AND OUTRO.CODPROD = CTS.CODPROD AND OUTRO.SERIE = CTS.SERIE) ");
		appendFiltros(sql, "CTS", criteria);
	}

	/** The values both modes bind and the filters they share: product, local and the personal filter. */
	private void appendFiltros(NativeSql sql, String alias, EntityDAO.CompiledCriteria criteria) {
		// In serial mode this runs once per side and binds the same values both times.
		sql.setNamedParameter("CODEMP", codEmp);
		sql.setNamedParameter("DTCONTAGEM", dtContagem);
		sql.setNamedParameter("DTCOPIA", dtCopia);

		if (codProd != null) {
			sql.appendSql("  AND ").appendSql(alias).appendSql(".CODPROD = :CODPROD ");
			sql.setNamedParameter("CODPROD", codProd);
		}

		if (codLocal != null) {
			sql.appendSql("  AND ").appendSql(alias).appendSql(".CODLOCAL = :CODLOCAL ");
			sql.setNamedParameter("CODLOCAL", codLocal);
		}

		if (criteria != null && StringUtils.getEmptyAsNull(criteria.getWhere()) != null) {
			// The filter is parenthesised so an OR inside it stays within the AND chain.
			sql.appendSql("  AND (").appendSql(criteria.getWhere()).appendSql(") ");
			sql.addParameter(criteria.getParams());
		}
	}

	/**
	 * The personal filter compiled on ContagemEstoque, its table name renamed to the alias of the
	 * query; null when there is no filter.
	 */
	private EntityDAO.CompiledCriteria buildCriteria(String alias) throws Exception {
		if (personalFilter == null) {
			return null;
		}
		EntityDAO contEstoqueDao = dwfEntityFacade.getDAOInstance("ContagemEstoque");
		EntityDAO.CompiledCriteria criteria = contEstoqueDao.buildCompiledCriteria(personalFilter.getExpression(), null, personalFilter.getParams());
		// Every occurrence of TGFCTE in the text is replaced. In serial mode the filter's columns
		// must therefore exist on TGFCTS.
		criteria.setWhere(StringUtils.replaceString(criteria.getWhere(), "TGFCTE", alias));
		return criteria;
	}

	/**
	 * One item of the difference in the product's unit, at the cost tipoPreco names; in serial
	 * mode the item also gets its TGFSER row.
	 */
	private void incluirItem(BigDecimal codParc, BigDecimal codLocal, BigDecimal codProd, String controle,
			BigDecimal diferenca, String serie) throws Exception {
		BigDecimal nuNota = getNuNota(diferenca.signum() > 0, codParc);
		// merge starts a note at 1 and adds 1 per item. Example: the second item of a note gets 2.
		BigDecimal sequencia = BigDecimal.valueOf(ultimaSequenciaPorNota.merge(nuNota, 1, Integer::sum));
		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);

		custoHelper.setProduto(codProd);
		custoHelper.setEmpresa(codEmp);
		custoHelper.setLocal(codLocal);
		custoHelper.setControle(controle);
		custoHelper.setData(dtContagem);
		// A cost type missing from the cost line prices the item at 0.
		BigDecimal vlrUnit = BigDecimalUtil.getValueOrZero(custoHelper.getLinhaCusto().get(tipoPreco));
		// The quantity is always positive; the direction goes to ATUALESTOQUE as +1 for entry or
		// -1 for exit.
		BigDecimal qtdNeg = diferenca.abs();

		DynamicVO itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
		itemVO.setProperty("NUNOTA", nuNota);
		itemVO.setProperty("SEQUENCIA", sequencia);
		itemVO.setProperty("CODEMP", codEmp);
		itemVO.setProperty("CODPROD", codProd);
		itemVO.setProperty("CODLOCALORIG", codLocal);
		itemVO.setProperty("CONTROLE", controle);
		// The item's unit is the product's, since the difference is taken in QTDESTUNCAD.
		itemVO.setProperty("CODVOL", produtoVO.asString("CODVOL"));
		itemVO.setProperty("QTDNEG", qtdNeg);
		itemVO.setProperty("VLRUNIT", vlrUnit);
		itemVO.setProperty("VLRTOT", qtdNeg.multiply(vlrUnit));
		itemVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(diferenca.signum()));
		dwfEntityFacade.createEntity("ItemNota", itemVO);

		if (serie != null) {
			DynamicVO serieVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Serie");
			serieVO.setProperty("NUNOTA", nuNota);
			serieVO.setProperty("SEQUENCIA", sequencia);
			serieVO.setProperty("SERIE", serie);
			serieVO.setProperty("CODPROD", codProd);
			serieVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(diferenca.signum()));
			dwfEntityFacade.createEntity("Serie", serieVO);
		}
	}

	/** The entry or exit note of the partner, created with its first item. */
	private BigDecimal getNuNota(boolean entrada, BigDecimal codParc) throws Exception {
		Map<BigDecimal, BigDecimal> notaPorParceiro = entrada ? notaEntradaPorParceiro : notaSaidaPorParceiro;
		BigDecimal nuNota = notaPorParceiro.get(codParc);
		if (nuNota == null) {
			// The header is created with the partner's first item, so a partner with no
			// differences gets no note.
			nuNota = incluirCabecalho(entrada ? "invent.top.ajuste.entrada" : "invent.top.ajuste.saida", codParc);
			notaPorParceiro.put(codParc, nuNota);
			(entrada ? notasEntrada : notasSaida).add(nuNota);
		}
		return nuNota;
	}

	/**
	 * A note header under the next free NUNOTA, with the operation type the parameter gives at its
	 * latest change (DHTIPOPER stays empty when TGFTOP has no such type).
	 */
	private BigDecimal incluirCabecalho(String parametroTop, BigDecimal codParc) throws Exception {
		BigDecimal codTipOper = (BigDecimal) MGECoreParameter.getParameter(parametroTop);
		NativeSql sql = new NativeSql(jdbc);
		ResultSet rs = null;
		DynamicVO cabecalhoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota");

		try {
			// The next NUNOTA is MAX + 1. Example: with 40 present the next is 41; an empty TGFCAB
			// gives 1.
			sql.appendSql(" SELECT nullValue(MAX(CAB.NUNOTA), 0) + 1 AS NUNOTA, ");
			// An operation type with two DHALTER rows takes the later one.
			sql.appendSql("  (SELECT MAX(TPO.DHALTER) FROM TGFTOP TPO WHERE TPO.CODTIPOPER = :CODTIPOPER) AS DHTIPOPER ");
			sql.appendSql(" FROM TGFCAB CAB ");
			sql.setNamedParameter("CODTIPOPER", codTipOper);
			rs = sql.executeQuery();
			// An aggregate without GROUP BY always returns exactly one row.
			rs.next();
			cabecalhoVO.setProperty("NUNOTA", rs.getBigDecimal("NUNOTA"));
			cabecalhoVO.setProperty("DHTIPOPER", rs.getTimestamp("DHTIPOPER"));
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
		}

		cabecalhoVO.setProperty("CODEMP", codEmp);
		cabecalhoVO.setProperty("CODPARC", codParc);
		cabecalhoVO.setProperty("CODTIPOPER", codTipOper);
		cabecalhoVO.setProperty("DTNEG", dtContagem);
		cabecalhoVO.setProperty("DTENTSAI", dtContagem);
		dwfEntityFacade.createEntity("CabecalhoNota", cabecalhoVO);
		return cabecalhoVO.asBigDecimal("NUNOTA");
	}

	public Collection<BigDecimal> getNotasEntrada() {
		return notasEntrada;
	}

	public Collection<BigDecimal> getNotasSaida() {
		return notasSaida;
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public void setCodProd(BigDecimal codProd) {
		this.codProd = codProd;
	}

	public void setCodLocal(BigDecimal codLocal) {
		this.codLocal = codLocal;
	}

	public void setTipoPreco(String tipoPreco) {
		this.tipoPreco = tipoPreco;
	}

	public void setControle(String controle) {
		this.controle = controle;
	}

	public void setDtCopia(Timestamp dtCopia) {
		this.dtCopia = dtCopia;
	}

	public void setDtContagem(Timestamp dtContagem) {
		this.dtContagem = dtContagem;
	}

	public void setAjustePorSerie(boolean ajustePorSerie) {
		this.ajustePorSerie = ajustePorSerie;
	}

	public void setPersonalFilter(PersonalFilter personalFilter) {
		this.personalFilter = personalFilter;
	}

	public void setNuIvt(BigDecimal nuIvt) {
		this.nuIvt = nuIvt;
	}
}
