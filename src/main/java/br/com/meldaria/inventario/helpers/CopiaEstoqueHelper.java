/*
 * Builds stock count rows (the ContagemEstoque entity) for a destination company and count date
 * from a source company's stock, using native SQL over stock, note item, note header and product
 * tables, and passing every result row to inserir. executaCopia drives the run. It can first
 * remove the previous copy. It then either copies the current stock table as is, or first inserts
 * the reversal of movements after the count date and then adds current stock. After that it adds
 * movements of configured operation types and consignment balances. Last, it either drops
 * non-positive rows or adds zero rows for products without stock. Because inserir merges into an
 * existing row with the same key, every source adds onto the same count rows. Setters and the two
 * build*Criteria methods take effect only if called before executaCopia, and qtdItensCopiados is
 * the shared counter that decides whether the run fails as empty.
 */
package br.com.meldaria.inventario.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;

public class CopiaEstoqueHelper {

	private JdbcWrapper jdbc;
	/**
	 * Company whose stock and movements are read; every query filters on it as :CODEMP.
	 */
	private BigDecimal codEmp;
	/**
	 * Company written into each count row and used when removing earlier copies; it may differ
	 * from codEmp.
	 */
	private BigDecimal codEmpDest;
	/**
	 * Count date stamped on every row and part of its key; in the back-dated mode it is also the
	 * cutoff after which movements are reversed.
	 */
	private Timestamp dtCopia;
	/**
	 * When set, each query selects CODLOCAL as the constant 0 and leaves location out of grouping,
	 * so all locations of a product fold into one row.
	 */
	private boolean agruparPorLocal;
	/**
	 * When set, CONTROLE becomes a single space and the lot dates become null casts, so all
	 * controls of a product fold together under the same key inserir uses for an empty control.
	 */
	private boolean agruparPorControle;
	private boolean usaControleValidadeLote;
	private boolean apagarCopiaAnterior;
	private boolean copiarEstoqueDeHoje;
	private boolean copiarConsignacaoVenda;
	private boolean copiarConsignacaoCompra;
	private boolean usarDtNegociacaoTopsLivroSaida;
	private boolean usarDtEntradaSaidaFiltro;
	private boolean estoqueMaiorZero;
	private EntityFacade dwfEntityFacade;
	/**
	 * Filter built by buildCompiledCriteria. Its FROM, WHERE and parameters are spliced into the
	 * stock, back-dated, retroactive and consignment queries, with column names rewritten for each
	 * query.
	 */
	private EntityDAO.CompiledCriteria compiledCriteria;
	/**
	 * Counts inserir calls that reached the create step, including those that ended up merged into
	 * an existing row. It is reduced by the removal count when estoqueMaiorZero is set.
	 */
	private int qtdItensCopiados;
	/**
	 * Filter built by buildProdutoSemEstoqueCriteria; only copiarProdutosSemEstoque reads it.
	 */
	private EntityDAO.CompiledCriteria produtoSemEstoqueCriteria;
	/**
	 * Bound as :CODGRUPOPROD, and codLocal as :CODLOCAL, only in copiarProdutosSemEstoque and only
	 * when non-null.
	 */
	private BigDecimal codGrupoProd;
	private BigDecimal codLocal;
	private boolean usaControleFabricacaoLote;

	/**
	 * The facade is fetched once here and reused for every create, find and remove of the run.
	 */
	public CopiaEstoqueHelper(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codEmpDest, Timestamp dtCopia) {
		this.jdbc = jdbc;
		this.codEmp = codEmp;
		this.codEmpDest = codEmpDest;
		this.dtCopia = dtCopia;
		this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	}
	
	/**
	 * Runs the whole copy and throws when the counter ends at zero, so a filter that matches
	 * nothing surfaces as an error rather than an empty count.
	 */
	public void executaCopia() throws Exception {
		

		NativeSql estoqueSql = new NativeSql(this.jdbc);

		estoqueSql.appendSql(" SELECT PRO.CODVOL, "); 
		// Products with a consignment partner are reported as type 'T' under that partner instead
		// of the stock row's own partner.
		estoqueSql.appendSql(" CASE WHEN nullValue(PRO.CODPARCCONSIG, 0) > 0 THEN 'T' ELSE 'P' END AS TIPO, ");
		estoqueSql.appendSql(" CASE WHEN nullValue(PRO.CODPARCCONSIG, 0) > 0 THEN PRO.CODPARCCONSIG ELSE EST.CODPARC END AS CODPARC, ");
		estoqueSql.appendSql(" PRO.DECQTD, ");
		// With agruparPorLocal the location is the literal 0 and stays out of GROUP BY, which is
		// why strOrderBy only lists EST.CODLOCAL otherwise.
		if (agruparPorLocal) {
			estoqueSql.appendSql("  0 AS CODLOCAL, ");
		} else {
			estoqueSql.appendSql("  EST.CODLOCAL, ");
		}
		estoqueSql.appendSql("  EST.CODPROD, ");
		estoqueSql.appendSql("  PRO.GRUPOICMS, ");

		// The SELECT list and strOrderBy below must stay in step: a lot date is selected as a real
		// column only when it is also grouped on, otherwise it is a null cast.
		if (agruparPorControle) {
			estoqueSql.appendSql("  CAST(' ' AS VARCHAR(1)) AS CONTROLE, ");
			// Dialect 0 gets a DATE cast of '' and any other dialect a NULL DATETIME cast, so
			// DTVAL and DTFABRICACAO exist in every branch for processaEstoque to read.
			if ( jdbc.getDialect() == 0 ) {
				estoqueSql.appendSql("  CAST('' AS DATE) AS DTVAL, ");
				estoqueSql.appendSql("  CAST('' AS DATE) AS DTFABRICACAO, ");
			} else {
				estoqueSql.appendSql("  CAST(NULL AS DATETIME) AS DTVAL, ");
				estoqueSql.appendSql("  CAST(NULL AS DATETIME) AS DTFABRICACAO, ");
			}
		} else {
			estoqueSql.appendSql("  EST.CONTROLE, ");
			
			if (usaControleValidadeLote) {
				estoqueSql.appendSql("  EST.DTVAL, ");
			} else {
				if ( jdbc.getDialect() == 0 ) {
					estoqueSql.appendSql("  CAST('' AS DATE) AS DTVAL, ");
				} else {
					estoqueSql.appendSql("  CAST(NULL AS DATETIME) AS DTVAL, ");
				}
			}
			if (usaControleFabricacaoLote) {
				estoqueSql.appendSql("  EST.DTFABRICACAO, ");
			} else {
				if ( jdbc.getDialect() == 0 ) {
					estoqueSql.appendSql("  CAST('' AS DATE) AS DTFABRICACAO, ");
				} else {
					estoqueSql.appendSql("  CAST(NULL AS DATETIME) AS DTFABRICACAO, ");
				}
			}
		}
		estoqueSql.appendSql("  SUM(EST.ESTOQUE) AS ESTOQUE ");

		estoqueSql.appendSql("FROM TGFEST EST, TGFPRO PRO, TGFGRU GRU ");
		
		// The criteria may join extra tables; its FROM text is appended as it stands after the
		// three fixed tables.
		if (compiledCriteria != null && StringUtils.getEmptyAsNull(compiledCriteria.getFrom()) != null) {
			estoqueSql.appendSql(compiledCriteria.getFrom());
		}

		estoqueSql.appendSql(" WHERE EST.CODEMP = :CODEMP ");
		estoqueSql.appendSql("  AND EST.CODPROD = PRO.CODPROD ");
		estoqueSql.appendSql("  AND PRO.CODGRUPOPROD = GRU.CODGRUPOPROD ");
		// A TGFPEM row for the same product and company takes precedence over PRO.USOPROD, and
		// rows whose resulting usage is 'T' are left out.
		estoqueSql.appendSql("  AND nullValue((SELECT PEM.USOPROD FROM TGFPEM PEM WHERE PEM.CODPROD = EST.CODPROD AND PEM.CODEMP = EST.CODEMP), PRO.USOPROD) <> 'T' ");
		estoqueSql.appendSql("  AND EST.TIPO = 'P' ");
		// Keeps partner-0 rows for every product, and rows of other partners only for products
		// without a consignment partner.
		estoqueSql.appendSql("  AND ( EST.CODPARC = 0 OR (nullValue(PRO.CODPARCCONSIG, 0) = 0) ) ");
		
		if (compiledCriteria != null && StringUtils.getEmptyAsNull(compiledCriteria.getWhere()) != null) {
			StringBuffer filtroWhere = new StringBuffer(compiledCriteria.getWhere()); 
			// ${CAMPOLOCAL} is a placeholder each query points at its own location column; here it
			// is the stock table's.
			StringUtils.replaceString("${CAMPOLOCAL}", "EST.CODLOCAL", filtroWhere, true);
			estoqueSql.appendSql(" AND (").appendSql(filtroWhere.toString()).appendSql(") ");
		}		
		
		estoqueSql.setNamedParameter("CODEMP", codEmp);
		if (compiledCriteria != null && !compiledCriteria.getParams().isEmpty()) {
			estoqueSql.addParameter(compiledCriteria.getParams());
		}

		// strOrderBy serves as both GROUP BY and ORDER BY. The product columns and CASE
		// expressions are added to GROUP BY only, because they are selected without aggregation.
		StringBuffer strOrderBy = new StringBuffer();
		if (!agruparPorLocal) {
			strOrderBy.append(" EST.CODLOCAL, ");
		}
		strOrderBy.append(" EST.CODPROD ");
		if (!agruparPorControle) {
			strOrderBy.append(" , EST.CONTROLE ");
			if (usaControleValidadeLote) {
				strOrderBy.append(" , EST.DTVAL ");
			}
			if (usaControleFabricacaoLote) {
				strOrderBy.append(" , EST.DTFABRICACAO ");
			}
		}

		estoqueSql.appendSql(" GROUP BY ").appendSql(strOrderBy.toString())
		.appendSql(", PRO.CODVOL, PRO.GRUPOICMS, CASE WHEN nullValue(PRO.CODPARCCONSIG, 0) > 0 THEN 'T' ELSE 'P' END, CASE WHEN nullValue(PRO.CODPARCCONSIG, 0) > 0 THEN PRO.CODPARCCONSIG ELSE EST.CODPARC END, PRO.DECQTD ");
		estoqueSql.appendSql(" ORDER BY").appendSql(strOrderBy.toString());

		// The query runs before the previous copy is removed, and its ResultSet is only read later
		// inside processaEstoque, after copiaEstoqueAntigo when that runs.
		ResultSet rs = estoqueSql.executeQuery();

		// Only rows with SEQUENCIA 1 for this date and destination company are removed, which are
		// exactly the rows inserir writes.
		if (apagarCopiaAnterior) {
			dwfEntityFacade.removeByCriteria(new FinderWrapper("ContagemEstoque", "this.DTCONTAGEM = ? AND this.CODEMP = ? AND this.SEQUENCIA = 1", new Object[] { dtCopia, codEmpDest}));
		}

		// Here the current stock is copied without reversing later movements, and the consignment
		// cutoff is one day past TimeUtils.getToday(); rows are still stamped with dtCopia.
		if (copiarEstoqueDeHoje) {
			processaEstoque(rs, new Timestamp(TimeUtils.add(TimeUtils.getToday(), 1, Calendar.DAY_OF_MONTH)));
		} else {
			copiaEstoqueAntigo();
			processaEstoque(rs, dtCopia);
		}

		// Runs in both modes and adds its rows on top of what is already stored.
		executaCopiaRetroativa();

		// Zero-stock products are only added when this option is off, so removing non-positive
		// rows and adding zero rows never combine.
		if (estoqueMaiorZero) {
			qtdItensCopiados -= dwfEntityFacade.removeByCriteria(new FinderWrapper("ContagemEstoque", "this.DTCONTAGEM = ? AND this.SEQUENCIA = 1 AND this.CODEMP = ? AND this.QTDEST <= 0", new Object[] { dtCopia, codEmpDest}));
		} else if (produtoSemEstoqueCriteria != null) {
			copiarProdutosSemEstoque();
		}

		if (qtdItensCopiados == 0) {
			throw new Exception("Nenhum produto encontrado.\nVerifique seus filtros.");
		}
	}

	/**
	 * Inserts each grouped stock row, with a null ESTOQUE counted as zero, then adds consignment
	 * balances up to dt. Consignment runs after the stock rows, so its inserts merge into them
	 * wherever keys match.
	 */
	private void processaEstoque(ResultSet rs, Timestamp dt) throws Exception {
		while (rs.next()) {
			inserir(rs.getBigDecimal("CODLOCAL"), rs.getBigDecimal("CODPROD"), rs.getBigDecimal("CODPARC"), rs.getString("TIPO"), rs.getString("CONTROLE"), 
					rs.getString("CODVOL"), rs.getTimestamp("DTVAL"), rs.getTimestamp("DTFABRICACAO"), BigDecimalUtil.getValueOrZero(rs.getBigDecimal("ESTOQUE")));
		}

		if (copiarConsignacaoVenda) {
			copiaEstoqueConsignado("P", dt);
		}

		if (copiarConsignacaoCompra) {
			copiaEstoqueConsignado("T", dt);
		}
	}

	/**
	 * Adds, for the operation types listed in parameter invent.tops.somadas.copia.estoque, the
	 * undelivered quantity QTDNEG - QTDENTREGUE of items dated from the shifted date onward;
	 * nothing runs when the parameter is empty. Rows go in as partner 0, type 'P', with null lot
	 * dates and no rounding.
	 */
	@SuppressWarnings("deprecation")
	private void executaCopiaRetroativa() throws Exception {
		String topsCopiaEstoque = (String)MGECoreParameter.getParameter("invent.tops.somadas.copia.estoque");
		if (StringUtils.getEmptyAsNull(topsCopiaEstoque) != null) {
			NativeSql movimentosRetroativos = new NativeSql(this.jdbc);

			movimentosRetroativos.appendSql(" SELECT PRO.CODVOL, ");

			if (agruparPorLocal) {
				movimentosRetroativos.appendSql(" 0 AS CODLOCAL, ");
			} else {
				movimentosRetroativos.appendSql(" ITE.CODLOCALORIG AS CODLOCAL, ");
			}

			movimentosRetroativos.appendSql(" ITE.CODPROD, ");

			if (agruparPorControle) {
				movimentosRetroativos.appendSql(" CAST(' ' AS VARCHAR(1)) AS CONTROLE, ");
			} else {
				movimentosRetroativos.appendSql(" ITE.CONTROLE, ");
			}

			movimentosRetroativos.appendSql(" SUM(ITE.QTDNEG - ITE.QTDENTREGUE) AS MOVIMENTO ");
			movimentosRetroativos.appendSql(" FROM TGFITE ITE, TGFPRO PRO, TGFGRU GRU ");
			movimentosRetroativos.appendSql(" , TGFCAB CAB, TGFEST EST ");
			
			if (usarDtNegociacaoTopsLivroSaida) {
				// TGFTOP is joined only for its date rule; that rule also adds the join on
				// CODTIPOPER and DHALTER below.
				movimentosRetroativos.appendSql(" , TGFTOP TPO ");
			}
			
			if (compiledCriteria != null && StringUtils.getEmptyAsNull(compiledCriteria.getFrom()) != null) {
				movimentosRetroativos.appendSql(compiledCriteria.getFrom());
			}

			movimentosRetroativos.appendSql(" WHERE ITE.CODEMP = :CODEMP ");
			movimentosRetroativos.appendSql("   AND ITE.RESERVA = 'N' ");
			movimentosRetroativos.appendSql("   AND ITE.CODPROD = PRO.CODPROD ");
			movimentosRetroativos.appendSql("   AND PRO.CODGRUPOPROD = GRU.CODGRUPOPROD ");
			movimentosRetroativos.appendSql("   AND ITE.NUNOTA = CAB.NUNOTA ");
			movimentosRetroativos.appendSql("   AND EST.CODPROD = ITE.CODPROD ");
			movimentosRetroativos.appendSql("   AND EST.CODEMP = :CODEMP ");
			// The movement date is either DTENTSAI alone, or DTNEG when TPO.ATUALLIVFIS is 'S' or
			// DTENTSAI is null and DTENTSAI otherwise, or DTENTSAI falling back to DTNEG. This
			// query includes the cutoff day with >=, while copiaEstoqueAntigo uses >.
			if (usarDtEntradaSaidaFiltro) {
				movimentosRetroativos.appendSql(" AND CAB.DTENTSAI >= :DTMOV ");
			} else if (usarDtNegociacaoTopsLivroSaida) {
				movimentosRetroativos.appendSql(" AND CASE WHEN TPO.ATUALLIVFIS = 'S' OR CAB.DTENTSAI IS NULL THEN CAB.DTNEG ELSE CAB.DTENTSAI END >= :DTMOV ");
				movimentosRetroativos.appendSql(" AND CAB.CODTIPOPER = TPO.CODTIPOPER ");
				movimentosRetroativos.appendSql(" AND CAB.DHTIPOPER = TPO.DHALTER ");
			} else {
				movimentosRetroativos.appendSql(" AND nullvalue(CAB.DTENTSAI,CAB.DTNEG) >= :DTMOV ");
			}
			// Only notes numbered above parameter com.inicio.numeracao.controle.estoque count.
			// Both this number and the operation type list are written into the SQL text rather
			// than bound.
			movimentosRetroativos.appendSql(" AND CAB.NUNOTA > ").appendSql(((BigDecimal)MGECoreParameter.getParameter("com.inicio.numeracao.controle.estoque")).toString());
			movimentosRetroativos.appendSql(" AND CAB.CODTIPOPER IN (").appendSql(topsCopiaEstoque).appendSql(")");

			if (this.compiledCriteria != null && StringUtils.getEmptyAsNull(this.compiledCriteria.getWhere()) != null) {
				StringBuffer filtroWhere = new StringBuffer(this.compiledCriteria.getWhere());

				StringUtils.replaceString("${CAMPOLOCAL}", "ITE.CODLOCALORIG", filtroWhere, true);

				movimentosRetroativos.appendSql(" AND (").appendSql(filtroWhere.toString()).appendSql(") ");
			}

			// These replacements run on the whole query text. They move filter columns written for
			// the stock table onto the note and item columns.
			StringUtils.replaceString("EST.CODPARC", "CAB.CODPARC", movimentosRetroativos.getSqlBuf(), true);
			StringUtils.replaceString("EST.CODLOCAL", "ITE.CODLOCALORIG", movimentosRetroativos.getSqlBuf(), true);
			StringUtils.replaceString("EST.TIPO", "CASE WHEN ITE.ATUALESTTERC IS NULL OR ITE.ATUALESTTERC IN ('N', 'P', 'R') THEN 'P' ELSE 'T' END", movimentosRetroativos.getSqlBuf(), true);
			// EST is the item's own stock row, appended after the replacements, so each item is
			// summed once however many stock rows its product has.
			movimentosRetroativos.appendSql(" AND EST.CODLOCAL = ITE.CODLOCALORIG AND EST.CONTROLE = ITE.CONTROLE AND EST.CODPARC = 0 AND EST.TIPO = 'P' ");

			// The check runs on the final text, so a filter on ITE.ATIVO coming from the criteria
			// is refused with the same message the other movement queries use.
			if (movimentosRetroativos.getSqlBuf().indexOf("ITE.ATIVO") > 0) {
				throw new Exception("Filtro para \"Ativo\" só pode ser usado com \"Copiar estoque de hoje?\".");
			}

			StringBuffer strOrderBy = new StringBuffer();

			if (!agruparPorLocal) {
				strOrderBy.append(" ITE.CODLOCALORIG, ");
			}

			strOrderBy.append(" ITE.CODPROD ");

			if (!agruparPorControle) {
				strOrderBy.append(" , ITE.CONTROLE ");
			}

			movimentosRetroativos.appendSql(" GROUP BY ").appendSql(strOrderBy.toString()).appendSql(", PRO.CODVOL ");
			movimentosRetroativos.appendSql(" ORDER BY ").appendSql(strOrderBy.toString());

			// DTMOV is dtCopia shifted by the configured day count. For example, dtCopia on the
			// 10th with a value of -5 gives the 5th, so items from the 5th on are added.
			movimentosRetroativos.setNamedParameter("DTMOV", new Timestamp(TimeUtils.add(this.dtCopia.getTime(), ((BigDecimal)MGECoreParameter.getParameter("invent.dias.retroacao.copia.estoque")).intValue(), Calendar.DAY_OF_MONTH)));
			movimentosRetroativos.setNamedParameter("CODEMP", this.codEmp);

			if (compiledCriteria != null && !compiledCriteria.getParams().isEmpty()) {
				movimentosRetroativos.addParameter(compiledCriteria.getParams());
			}

			ResultSet rs = movimentosRetroativos.executeQuery();

			// Every row here is stored with partner 0 and type 'P', matching the stock join that
			// requires EST.CODPARC = 0 and EST.TIPO = 'P'.
			while (rs.next()) {
				inserir(rs.getBigDecimal("CODLOCAL"), rs.getBigDecimal("CODPROD"), BigDecimal.ZERO, "P", 
						rs.getString("CONTROLE"), rs.getString("CODVOL"), null, null, rs.getBigDecimal("MOVIMENTO"));
			}
		}
	}

	/**
	 * Rebuilds stock as of dtCopia by inserting, negated, the stock effect of items dated after
	 * dtCopia; processaEstoque later adds the current stock onto the same keys. Own stock and
	 * third-party stock are summed separately as MOVIMENTO and MOVTERC.
	 */
	private void copiaEstoqueAntigo() throws Exception {

		NativeSql estoqueAntigoSql = new NativeSql(this.jdbc);            
		estoqueAntigoSql.appendSql(" SELECT PRO.CODVOL, PRO.DECQTD, ");

		if (agruparPorLocal) {
			estoqueAntigoSql.appendSql(" 0 AS CODLOCAL,");
		} else {
			estoqueAntigoSql.appendSql(" ITE.CODLOCALORIG AS CODLOCAL, ");
		}

		estoqueAntigoSql.appendSql(" ITE.CODPROD, ");

		if (agruparPorControle) {
			estoqueAntigoSql.appendSql(" CAST(' ' AS VARCHAR(1)) AS CONTROLE, ");
			if (0 == jdbc.getDialect()) {
				estoqueAntigoSql.appendSql(" CAST('' AS DATE) AS DTVAL, ");
				estoqueAntigoSql.appendSql(" CAST('' AS DATE) AS DTFABRICACAO, ");
			} else {
				estoqueAntigoSql.appendSql(" CAST(NULL AS DATETIME) AS DTVAL, ");
				estoqueAntigoSql.appendSql(" CAST(NULL AS DATETIME) AS DTFABRICACAO, ");
			}
		} else {
			estoqueAntigoSql.appendSql(" ITE.CONTROLE, ");
		
			// The lot date is the minimum found in the stock table for the same product, location,
			// company and control. It is used only while locations are kept apart, since the
			// subquery needs ITE.CODLOCALORIG.
			if (usaControleValidadeLote && !agruparPorLocal) {
				estoqueAntigoSql.appendSql("  (SELECT MIN(DTVAL) FROM TGFEST E WHERE E.CODPROD = ITE.CODPROD AND E.CODLOCAL = ITE.CODLOCALORIG AND E.CODEMP = :CODEMP AND E.CONTROLE = ITE.CONTROLE) AS DTVAL, ");
			} else {
				if (0 == jdbc.getDialect()) {
					estoqueAntigoSql.appendSql("  CAST('' AS DATE) AS DTVAL, ");
				} else {
					estoqueAntigoSql.appendSql("  CAST(NULL AS DATETIME) AS DTVAL, ");
				}
			}
			if (usaControleFabricacaoLote && !agruparPorLocal) {
				estoqueAntigoSql.appendSql("  (SELECT MIN(DTFABRICACAO) FROM TGFEST E WHERE E.CODPROD = ITE.CODPROD AND E.CODLOCAL = ITE.CODLOCALORIG AND E.CODEMP = :CODEMP AND E.CONTROLE = ITE.CONTROLE) AS DTFABRICACAO, ");
			} else {
				if (0 == jdbc.getDialect()) {
					estoqueAntigoSql.appendSql("  CAST('' AS DATE) AS DTFABRICACAO, ");
				} else {
					estoqueAntigoSql.appendSql("  CAST(NULL AS DATETIME) AS DTFABRICACAO, ");
				}
			}
		}

		// MOVIMENTO is QTDNEG times ATUALESTOQUE. MOVTERC counts ATUALESTTERC 'P' as +1 and 'R' as
		// -1, flipped when ITE.SEQUENCIA is not positive; for example, QTDNEG 4, 'R' and SEQUENCIA
		// 1 give -4.
		estoqueAntigoSql.appendSql("  SUM(ITE.QTDNEG * ITE.ATUALESTOQUE) AS MOVIMENTO ");
		estoqueAntigoSql.appendSql("  , SUM(ITE.QTDNEG * CASE WHEN ITE.ATUALESTTERC IS NOT NULL THEN CASE WHEN ITE.ATUALESTTERC = 'R' THEN -1 WHEN ITE.ATUALESTTERC = 'P' THEN 1 ELSE 0 END ELSE 0 END * CASE WHEN ITE.SEQUENCIA > 0 THEN 1 ELSE -1 END) AS MOVTERC ");
		// CODPARC is the product's consignment partner if it has one. Otherwise it is 0 when
		// ATUALESTTERC is null or 'N', or TERCEIROS is 'N'. Otherwise it is CAB.CODPARCDEST,
		// falling back to CAB.CODPARC when that is null or 0.
		estoqueAntigoSql.appendSql("  , CASE WHEN nullValue(PRO.CODPARCCONSIG, 0) <> 0 THEN PRO.CODPARCCONSIG WHEN ITE.ATUALESTTERC IS NULL OR ITE.ATUALESTTERC = 'N' OR ITE.TERCEIROS = 'N' THEN 0 ELSE CASE WHEN nullValue(CAB.CODPARCDEST, 0) = 0 THEN CAB.CODPARC ELSE CAB.CODPARCDEST END END AS CODPARC ");
		// TIPO is 'P' unless the product has a consignment partner or ATUALESTTERC is outside N, P
		// and R.
		estoqueAntigoSql.appendSql("  , CASE WHEN (ITE.ATUALESTTERC IS NULL OR ITE.ATUALESTTERC IN ('N', 'P', 'R')) AND (nullValue(PRO.CODPARCCONSIG, 0) = 0) THEN 'P' ELSE 'T' END AS TIPO ");
		estoqueAntigoSql.appendSql(" FROM TGFITE ITE ");
		estoqueAntigoSql.appendSql("\tINNER JOIN TGFPRO PRO  ON ( ITE.CODPROD = PRO.CODPROD )");
		estoqueAntigoSql.appendSql("\tINNER JOIN TGFGRU GRU  ON ( PRO.CODGRUPOPROD = GRU.CODGRUPOPROD ) ");
		estoqueAntigoSql.appendSql("\tINNER JOIN TGFCAB CAB  ON ( ITE.NUNOTA = CAB.NUNOTA) ");
		estoqueAntigoSql.appendSql("\tINNER JOIN TGFTOP TPO  ON ( CAB.CODTIPOPER = TPO.CODTIPOPER AND CAB.DHTIPOPER = TPO.DHALTER ) ");
		// The left join keeps items that have no matching partner-0 stock row; filter columns not
		// rewritten below still refer to EST.
		estoqueAntigoSql.appendSql("\tLEFT  JOIN TGFEST EST  ON ( EST.CODPROD = ITE.CODPROD AND EST.CONTROLE = ITE.CONTROLE AND EST.CODLOCAL = ITE.CODLOCALORIG AND EST.CODEMP = ITE.CODEMP AND EST.CODPARC = 0) ");
		
		if (compiledCriteria != null && StringUtils.getEmptyAsNull(compiledCriteria.getFrom()) != null) {
			estoqueAntigoSql.appendSql(compiledCriteria.getFrom());
		}
		
		estoqueAntigoSql.appendSql(" WHERE ITE.CODEMP = :CODEMP ");
		estoqueAntigoSql.appendSql("  AND (ITE.ATUALESTOQUE <> 0 OR (ITE.ATUALESTTERC IS NOT NULL AND ITE.ATUALESTTERC IN ('P', 'R'))) ");
		estoqueAntigoSql.appendSql("  AND ITE.RESERVA = 'N' ");
		estoqueAntigoSql.appendSql("  AND nullValue((SELECT PEM.USOPROD FROM TGFPEM PEM WHERE PEM.CODPROD = ITE.CODPROD AND PEM.CODEMP = ITE.CODEMP), PRO.USOPROD) <> 'T' ");
		// Only movements strictly after dtCopia are reversed. The default rule also requires DTNEG
		// to be later than 60 days before dtCopia.
		if (usarDtEntradaSaidaFiltro) {
			estoqueAntigoSql.appendSql("  AND CAB.DTENTSAI > :DTMOV ");
		} else if (usarDtNegociacaoTopsLivroSaida) {
			estoqueAntigoSql.appendSql("  AND CASE WHEN TPO.ATUALLIVFIS = 'S' OR CAB.DTENTSAI IS NULL THEN CAB.DTNEG ELSE CAB.DTENTSAI END > :DTMOV ");
		} else {
			estoqueAntigoSql.appendSql("  AND nullvalue(CAB.DTENTSAI,CAB.DTNEG) > :DTMOV");
			estoqueAntigoSql.appendSql("  AND CAB.DTNEG > :DTMOV60 ");
			estoqueAntigoSql.setNamedParameter("DTMOV60", new Timestamp(TimeUtils.add(this.dtCopia.getTime(), -60, Calendar.DAY_OF_MONTH)));
		}

		// EST columns in the filter are mapped onto item columns, and ${CAMPOLOCAL} onto the
		// item's location. EST.CODPARC becomes 0 or CAB.CODPARC, a shorter form of the CODPARC
		// rule without the CODPARCDEST fallback.
		if (compiledCriteria != null && StringUtils.getEmptyAsNull(compiledCriteria.getWhere()) != null) {
			StringBuffer filtroWhere = new StringBuffer(compiledCriteria.getWhere());
			StringUtils.replaceString("EST.CODLOCAL", "ITE.CODLOCALORIG", filtroWhere, true);
			StringUtils.replaceString("EST.CONTROLE", "ITE.CONTROLE", filtroWhere, true);
			StringUtils.replaceString("EST.CODEMP", "ITE.CODEMP", filtroWhere, true);
			StringUtils.replaceString("EST.CODPROD", "ITE.CODPROD", filtroWhere, true);
			StringUtils.replaceString("EST.CODPARC", "CASE WHEN ITE.ATUALESTTERC IS NULL OR ITE.ATUALESTTERC = 'N' OR ITE.TERCEIROS = 'N' THEN 0 ELSE CAB.CODPARC END", filtroWhere, true);
			StringUtils.replaceString("${CAMPOLOCAL}", "ITE.CODLOCALORIG", filtroWhere, true);
			estoqueAntigoSql.appendSql(" AND (").appendSql(filtroWhere.toString()).appendSql(")");
		}

		// EST.TIPO is replaced across the whole text, after the filter is in, with the item-based
		// type.
		StringUtils.replaceString("EST.TIPO", "CASE WHEN ITE.ATUALESTTERC IS NULL OR ITE.ATUALESTTERC IN ('N', 'P', 'R') THEN 'P' ELSE 'T' END", estoqueAntigoSql.getSqlBuf(), true);
		
		if (estoqueAntigoSql.getSqlBuf().indexOf("ITE.ATIVO") > 0) {
			throw new Exception("Filtro para \"Ativo\" só pode ser usado com \"Copiar estoque de hoje?\".");
		}

		StringBuffer strOrderBy = new StringBuffer();
		if (!agruparPorLocal) {
			strOrderBy.append("ITE.CODLOCALORIG, ");
		}
		strOrderBy.append("ITE.CODPROD");
		if (!agruparPorControle) {
			strOrderBy.append(", ITE.CONTROLE");
		}

		// GROUP BY repeats the CODPARC and TIPO expressions because they are selected
		// unaggregated; ORDER BY adds the partner expression after the key columns.
		estoqueAntigoSql.appendSql(" GROUP BY ").appendSql(strOrderBy.toString()).appendSql(", PRO.CODVOL, PRO.DECQTD ");
		estoqueAntigoSql.appendSql(" , CASE WHEN (nullValue(PRO.CODPARCCONSIG, 0) <> 0) THEN PRO.CODPARCCONSIG WHEN ITE.ATUALESTTERC IS NULL OR ITE.ATUALESTTERC = 'N' OR ITE.TERCEIROS = 'N' THEN 0 ELSE CASE WHEN nullValue(CAB.CODPARCDEST, 0) = 0 THEN CAB.CODPARC ELSE CAB.CODPARCDEST END END ");
		estoqueAntigoSql.appendSql(" , CASE WHEN (ITE.ATUALESTTERC IS NULL OR ITE.ATUALESTTERC IN ('N', 'P', 'R')) AND (nullValue(PRO.CODPARCCONSIG, 0) = 0) THEN 'P' ELSE 'T' END ");
		estoqueAntigoSql.appendSql(" ORDER BY ").appendSql(strOrderBy.toString()).appendSql(", CASE WHEN (nullValue (PRO.CODPARCCONSIG, 0) <> 0) THEN PRO.CODPARCCONSIG WHEN ITE.ATUALESTTERC IS NULL OR ITE.ATUALESTTERC = 'N' OR ITE.TERCEIROS = 'N' THEN 0 ELSE CASE WHEN nullValue(CAB.CODPARCDEST, 0) = 0 THEN CAB.CODPARC ELSE CAB.CODPARCDEST END END ");

		estoqueAntigoSql.setNamedParameter("DTMOV", dtCopia);
		estoqueAntigoSql.setNamedParameter("CODEMP", codEmp);
		if (compiledCriteria != null && !compiledCriteria.getParams().isEmpty()) {
			estoqueAntigoSql.addParameter(compiledCriteria.getParams());
		}

		ResultSet rs = estoqueAntigoSql.executeQuery();

		while (rs.next()) {
			BigDecimal codProd = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODPROD"));
			BigDecimal codLocal = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODLOCAL"));
			BigDecimal codParc = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODPARC"));
			String controle = rs.getString("CONTROLE");
			String codVol = rs.getString("CODVOL");
			Timestamp dtVal = rs.getTimestamp("DTVAL");
			Timestamp dtFabricacao =  rs.getTimestamp("DTFABRICACAO");
			String tipo = rs.getString("TIPO");
			BigDecimal movimento = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("MOVIMENTO"));
			BigDecimal movimentoTerceiro = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("MOVTERC"));

			// 'T' rows carry their partner and the negated total. 'P' rows put the negated
			// MOVIMENTO under partner 0 and, when a partner and a third-party amount exist, add
			// the negated MOVTERC under that partner; for example, MOVIMENTO -3, MOVTERC 2 and
			// CODPARC 7 give +3 under partner 0 and -2 under partner 7. All amounts are rounded
			// with the product's DECQTD.
			if ("T".equals(tipo)) {
				inserir(codLocal, codProd, codParc, tipo, controle, codVol, dtVal, dtFabricacao, BigDecimalUtil.getRounded(movimento.negate(), rs.getInt("DECQTD")));
			} else {
				inserir(codLocal, codProd, BigDecimal.ZERO, tipo, controle, codVol, dtVal, dtFabricacao, BigDecimalUtil.getRounded(movimento.negate(), rs.getInt("DECQTD")));

				if ((codParc.intValue() != 0) && (movimentoTerceiro.doubleValue() != 0)) {
					inserir(codLocal, codProd, codParc, tipo, controle, codVol, dtVal, dtFabricacao, BigDecimalUtil.getRounded(movimentoTerceiro.negate(), rs.getInt("DECQTD")));
				}
			}
		}
	}

	/**
	 * Adds open consignment quantities up to date. A strTipo of 'P' reads the operation types of
	 * tops.consignacao.venda, and any other value reads tops.consignacao.compra. Only pending
	 * items with QTDENTREGUE below QTDNEG count.
	 */
	private void copiaEstoqueConsignado(String strTipo, Timestamp date) throws Exception {
		
		NativeSql estoqueConsigSql = new NativeSql(this.jdbc);
		
		estoqueConsigSql.appendSql(" SELECT PRO.CODVOL, PRO.DECQTD, ");

		if (agruparPorLocal) {
			estoqueConsigSql.appendSql(" 0 AS CODLOCAL, ");
		} else {
			estoqueConsigSql.appendSql(" ITE.CODLOCALORIG AS CODLOCAL, ");
		}

		estoqueConsigSql.appendSql(" ITE.CODPROD, ");

		if (agruparPorControle) {
			estoqueConsigSql.appendSql(" CAST(' ' AS VARCHAR(1)) AS CONTROLE,");
			if (jdbc.getDialect() == 0) {
				estoqueConsigSql.appendSql(" CAST('' AS DATE) AS DTVAL, ");
				estoqueConsigSql.appendSql(" CAST('' AS DATE) AS DTFABRICACAO, ");
			} else {
				estoqueConsigSql.appendSql(" CAST(NULL AS DATETIME) AS DTVAL, ");
				estoqueConsigSql.appendSql(" CAST(NULL AS DATETIME) AS DTFABRICACAO, ");
			}
		} else {
			estoqueConsigSql.appendSql(" ITE.CONTROLE, ");
			if (usaControleValidadeLote && !agruparPorLocal) {
				estoqueConsigSql.appendSql(" (SELECT MIN(DTVAL) FROM TGFEST E WHERE E.CODPROD = ITE.CODPROD AND E.CODLOCAL = ITE.CODLOCALORIG AND E.CODEMP = :CODEMP AND E.CONTROLE = ITE.CONTROLE) AS DTVAL, ");
			} else {
				if (jdbc.getDialect() == 0) {
					estoqueConsigSql.appendSql(" CAST('' AS DATE) AS DTVAL, ");
				} else {
					estoqueConsigSql.appendSql(" CAST(NULL AS DATETIME) AS DTVAL, ");
				}
			}
			if (usaControleFabricacaoLote && !agruparPorLocal) {
				estoqueConsigSql.appendSql(" (SELECT MIN(DTFABRICACAO) FROM TGFEST E WHERE E.CODPROD = ITE.CODPROD AND E.CODLOCAL = ITE.CODLOCALORIG AND E.CODEMP = :CODEMP AND E.CONTROLE = ITE.CONTROLE) AS DTFABRICACAO, ");
			} else {
				if (jdbc.getDialect() == 0) {
					estoqueConsigSql.appendSql(" CAST('' AS DATE) AS DTFABRICACAO, ");
				} else {
					estoqueConsigSql.appendSql(" CAST(NULL AS DATETIME) AS DTFABRICACAO, ");
				}
			}
		}

		// The open part QTDNEG - QTDENTREGUE is signed by ATUALESTOQUE. When ATUALESTOQUE is 0 it
		// is signed +1 for 'P' and -1 otherwise.
		if ("P".equals(strTipo)) {
			estoqueConsigSql.appendSql(" SUM((ITE.QTDNEG - ITE.QTDENTREGUE) * CASE WHEN ITE.ATUALESTOQUE = 0 THEN 1 ELSE ITE.ATUALESTOQUE END) AS MOVIMENTO ");
		} else {
			estoqueConsigSql.appendSql(" SUM((ITE.QTDNEG - ITE.QTDENTREGUE) * CASE WHEN ITE.ATUALESTOQUE = 0 THEN -1 ELSE ITE.ATUALESTOQUE END) AS MOVIMENTO ");
		}

		estoqueConsigSql.appendSql("  , CAB.CODPARC * 1.0 AS CODPARC ");
		// strTipo is written as a literal here and again into the EST.TIPO replacement below.
		estoqueConsigSql.appendSql("  , '").appendSql(strTipo).appendSql("' AS TIPO ");
		estoqueConsigSql.appendSql(" FROM TGFITE ITE, TGFPRO PRO, TGFGRU GRU ");
		estoqueConsigSql.appendSql(" , TGFCAB CAB ");
		if (usarDtNegociacaoTopsLivroSaida) {
			estoqueConsigSql.appendSql(" , TGFTOP TPO ");
		}
		
		if (compiledCriteria != null && StringUtils.getEmptyAsNull(compiledCriteria.getFrom()) != null) {
			estoqueConsigSql.appendSql(compiledCriteria.getFrom());
		}

		estoqueConsigSql.appendSql(" WHERE ITE.CODEMP = :CODEMP ");
		estoqueConsigSql.appendSql("   AND ITE.RESERVA = 'N' ");
		estoqueConsigSql.appendSql("   AND ITE.CODPROD = PRO.CODPROD ");
		estoqueConsigSql.appendSql("   AND PRO.CODGRUPOPROD = GRU.CODGRUPOPROD ");
		estoqueConsigSql.appendSql("   AND ITE.NUNOTA = CAB.NUNOTA ");
		estoqueConsigSql.appendSql("   AND ITE.QTDENTREGUE < ITE.QTDNEG ");
		estoqueConsigSql.appendSql("   AND ITE.PENDENTE = 'S' ");
		if (usarDtEntradaSaidaFiltro) {
			estoqueConsigSql.appendSql("   AND CAB.DTENTSAI <= :DTMOV ");
		} else if (usarDtNegociacaoTopsLivroSaida) {
			estoqueConsigSql.appendSql("   AND CASE WHEN TPO.ATUALLIVFIS = 'S' OR CAB.DTENTSAI IS NULL THEN CAB.DTNEG ELSE CAB.DTENTSAI END <= :DTMOV ");
			estoqueConsigSql.appendSql("   AND CAB.CODTIPOPER = TPO.CODTIPOPER ");
			estoqueConsigSql.appendSql("   AND CAB.DHTIPOPER = TPO.DHALTER ");
		} else {
			estoqueConsigSql.appendSql("   AND nullvalue(CAB.DTENTSAI,CAB.DTNEG) <= :DTMOV ");
		}
		estoqueConsigSql.appendSql("   AND CAB.NUNOTA > ").appendSql(((BigDecimal)MGECoreParameter.getParameter("com.inicio.numeracao.controle.estoque")).toString());
		estoqueConsigSql.appendSql("   AND CAB.CODTIPOPER IN (").appendSql(("P".equals(strTipo) ? (String)MGECoreParameter.getParameter("tops.consignacao.venda") : (String)MGECoreParameter.getParameter("tops.consignacao.compra"))).appendSql(")");

		if (compiledCriteria != null && StringUtils.getEmptyAsNull(compiledCriteria.getWhere()) != null) {
			StringBuffer filtroWhere = new StringBuffer(compiledCriteria.getWhere()); 
			StringUtils.replaceString("${CAMPOLOCAL}", "ITE.CODLOCALORIG", filtroWhere, true);
			estoqueConsigSql.appendSql(" AND (").appendSql(filtroWhere.toString()).appendSql(")");
		}

		// The specific EST columns must be replaced before the catch-all EST. to ITE. rewrite, or
		// they would turn into ITE.CODPARC, ITE.CODLOCAL and ITE.TIPO.
		StringUtils.replaceString("EST.CODPARC", "CAB.CODPARC", estoqueConsigSql.getSqlBuf(), true);
		StringUtils.replaceString("EST.CODLOCAL", "ITE.CODLOCALORIG", estoqueConsigSql.getSqlBuf(), true);
		StringUtils.replaceString("EST.TIPO", "'" + strTipo + "'", estoqueConsigSql.getSqlBuf(), true);
		StringUtils.replaceString("EST.", "ITE.", estoqueConsigSql.getSqlBuf(), true);

		if (estoqueConsigSql.getSqlBuf().indexOf("ITE.ATIVO") > 0) {
			throw new Exception("Filtro para \"Ativo\" só pode ser usado com \"Copiar estoque de hoje?\".");
		}

		// Control comes before product here, unlike the other queries. The stored result is the
		// same either way, since inserir merges by key.
		StringBuffer strOrderBy = new StringBuffer();
		if (!agruparPorLocal) {
			strOrderBy.append(" ITE.CODLOCALORIG, ");
		}
		if (!agruparPorControle) {
			strOrderBy.append(" ITE.CONTROLE, ");
		}
		strOrderBy.append(" ITE.CODPROD ");

		// CAB.CODPARC is grouped on, so each partner gets its own row.
		estoqueConsigSql.appendSql(" GROUP BY ").appendSql(strOrderBy.toString()).appendSql(" , PRO.CODVOL, PRO.DECQTD, CAB.CODPARC ");
		estoqueConsigSql.appendSql(" ORDER BY ").appendSql(strOrderBy.toString());

		estoqueConsigSql.setNamedParameter("CODEMP", codEmp);
		estoqueConsigSql.setNamedParameter("DTMOV", date);
		if (compiledCriteria != null && !compiledCriteria.getParams().isEmpty()) {
			estoqueConsigSql.addParameter(compiledCriteria.getParams());
		}

		ResultSet rs = estoqueConsigSql.executeQuery();
		while (rs.next()) {
			// For 'T', a type 'P', partner-0 row with the negated movement goes in first, then
			// every row is stored under its partner and strTipo with the absolute value. For
			// example, 5 open units with ATUALESTOQUE 0 give MOVIMENTO -5, so +5 under partner 0
			// and +5 as 'T' under the note's partner.
			if ("T".equals(strTipo)) {
				inserir(rs.getBigDecimal("CODLOCAL"), rs.getBigDecimal("CODPROD"), BigDecimal.ZERO, "P", 
						rs.getString("CONTROLE"), rs.getString("CODVOL"), rs.getTimestamp("DTVAL"), rs.getTimestamp("DTFABRICACAO"), BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("MOVIMENTO")).negate(), rs.getInt("DECQTD")));				
			}
			inserir(rs.getBigDecimal("CODLOCAL"), rs.getBigDecimal("CODPROD"), rs.getBigDecimal("CODPARC"), strTipo, 
					rs.getString("CONTROLE"), rs.getString("CODVOL"), rs.getTimestamp("DTVAL"), rs.getTimestamp("DTFABRICACAO"), BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("MOVIMENTO")).abs(), rs.getInt("DECQTD")));
		}
	}

	/**
	 * Adds zero-quantity rows with partner 0 and type 'P' for TGFESE products that have no TGFCTE
	 * row with SEQUENCIA 0 for dtCopia, codEmp and the same key columns. DISTINCT keeps one row
	 * per key, and the lot dates are always null casts.
	 */
	private void copiarProdutosSemEstoque() throws Exception {
		NativeSql produtosSemEstoqueSql = new NativeSql(this.jdbc);
		
		produtosSemEstoqueSql.appendSql(" SELECT DISTINCT PRO.CODVOL, ");
		if (agruparPorLocal) {
			produtosSemEstoqueSql.appendSql(" 0 AS CODLOCAL,");
		} else {
			produtosSemEstoqueSql.appendSql(" ESE.CODLOCALORIG AS CODLOCAL, ");
		}
		produtosSemEstoqueSql.appendSql(" ESE.CODPROD, ");
		if (agruparPorControle) {
			produtosSemEstoqueSql.appendSql(" CAST(' ' AS VARCHAR(1)) AS CONTROLE, ");
		} else {
			produtosSemEstoqueSql.appendSql(" ESE.CONTROLE, ");
		}
		if (0 == jdbc.getDialect()) {
			produtosSemEstoqueSql.appendSql(" CAST('' AS DATE) AS DTVAL, ");
		} else {
			produtosSemEstoqueSql.appendSql(" CAST(NULL AS DATETIME) AS DTVAL, ");
		}
		if (0 == jdbc.getDialect()) {
			produtosSemEstoqueSql.appendSql(" CAST('' AS DATE) AS DTFABRICACAO ");
		} else {
			produtosSemEstoqueSql.appendSql(" CAST(NULL AS DATETIME) AS DTFABRICACAO ");
		}
		produtosSemEstoqueSql.appendSql(" FROM TGFESE ESE ");
		produtosSemEstoqueSql.appendSql(" INNER JOIN TGFPRO PRO ON (PRO.CODPROD = ESE.CODPROD)");
		produtosSemEstoqueSql.appendSql(" WHERE ");
		produtosSemEstoqueSql.appendSql(" NOT EXISTS ( ");
		produtosSemEstoqueSql.appendSql(" SELECT 1 FROM TGFCTE CTE WHERE ");
		produtosSemEstoqueSql.appendSql(" CTE.DTCONTAGEM = :DTCOPIA ");
		produtosSemEstoqueSql.appendSql(" AND CTE.CODEMP = :CODEMP ");
		// The location and control tests follow the grouping flags, using 0 and a single space
		// just as the other queries and inserir write them.
		produtosSemEstoqueSql.appendSql(" AND CTE.CODLOCAL = ").appendSql(agruparPorLocal ? "0" : "ESE.CODLOCALORIG").appendSql(" ");
		produtosSemEstoqueSql.appendSql(" AND CTE.CODPROD = ESE.CODPROD ");
		produtosSemEstoqueSql.appendSql(" AND CTE.CONTROLE = ").appendSql(agruparPorControle ? "' '" : "ESE.CONTROLE").appendSql(" ");
		produtosSemEstoqueSql.appendSql(" AND CTE.CODVOL = PRO.CODVOL ");
		produtosSemEstoqueSql.appendSql(" AND CTE.CODPARC = 0 ");
		produtosSemEstoqueSql.appendSql(" AND CTE.TIPO = 'P' ");
		produtosSemEstoqueSql.appendSql(" AND CTE.SEQUENCIA = 0 ");
		produtosSemEstoqueSql.appendSql(" ) ");
		
		// Only the WHERE part of this criteria is used, and it can refer only to the ESE and PRO
		// aliases the query declares.
		if (produtoSemEstoqueCriteria != null && StringUtils.getEmptyAsNull(produtoSemEstoqueCriteria.getWhere()) != null) {
			produtosSemEstoqueSql.appendSql(" AND (").appendSql(produtoSemEstoqueCriteria.getWhere()).appendSql(")");
		}
		
		// CODEMPDEST, CODGRUPOPROD and CODLOCAL do not appear in the fixed text, so only the
		// criteria text can refer to them; the last two are bound only when set.
		produtosSemEstoqueSql.setNamedParameter("DTCOPIA", dtCopia);
		produtosSemEstoqueSql.setNamedParameter("CODEMP", codEmp);
		produtosSemEstoqueSql.setNamedParameter("CODEMPDEST", codEmpDest);
		
		if (codGrupoProd != null) {
			produtosSemEstoqueSql.setNamedParameter("CODGRUPOPROD", codGrupoProd);
		}
		
		if (codLocal != null) {
			produtosSemEstoqueSql.setNamedParameter("CODLOCAL", codLocal);
		}
		
		if (produtoSemEstoqueCriteria != null && !produtoSemEstoqueCriteria.getParams().isEmpty()) {
			produtosSemEstoqueSql.addParameter(produtoSemEstoqueCriteria.getParams());
		}
		
		ResultSet rs = produtosSemEstoqueSql.executeQuery();
		
		while (rs.next()) {
			BigDecimal codProd = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODPROD"));
			// This local codLocal hides the field of the same name inside the loop.
			BigDecimal codLocal = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODLOCAL"));
			String controle = rs.getString("CONTROLE");
			String codVol = rs.getString("CODVOL");
			Timestamp dtVal = rs.getTimestamp("DTVAL");
			Timestamp dtFabricacao =  rs.getTimestamp("DTFABRICACAO");
			
			inserir(codLocal, codProd, BigDecimal.ZERO, "P", controle, codVol, dtVal, dtFabricacao, BigDecimal.ZERO);
		}
	}	

	/**
	 * Creates one count row keyed by date, destination company, location, product, control, unit,
	 * partner, type and SEQUENCIA 1. When the create throws, the row with that key is fetched and
	 * qtdEstoque is added to QTDEST and QTDESTUNCAD, so repeated keys build up across every
	 * source. If that lookup throws FinderException, the create's exception is rethrown.
	 */
	private void inserir(BigDecimal codLocal, BigDecimal codProd, BigDecimal codParc,
			String tipo, String controle, String codVol, Timestamp dtVal, Timestamp dtFabricacao, BigDecimal qtdEstoque) throws Exception {

		if (StringUtils.getEmptyAsNull(tipo) == null) {
			tipo = "P"; 
		}

		// A single space stands for no control, matching what the grouped queries select and the
		// key used in the lookup below.
		if (StringUtils.getEmptyAsNull(controle) == null) {
			controle = " ";
		}

		try {		
			DynamicVO contagemEstoqueVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ContagemEstoque");

			contagemEstoqueVO.setProperty("DTCONTAGEM", this.dtCopia);
			contagemEstoqueVO.setProperty("CODEMP", this.codEmpDest);
			contagemEstoqueVO.setProperty("CODLOCAL", codLocal);
			contagemEstoqueVO.setProperty("CODPROD", codProd);
			contagemEstoqueVO.setProperty("CODPARC", codParc);
			contagemEstoqueVO.setProperty("TIPO", tipo);
			contagemEstoqueVO.setProperty("CONTROLE", controle);
			contagemEstoqueVO.setProperty("QTDEST", qtdEstoque);
			contagemEstoqueVO.setProperty("QTDESTUNCAD", qtdEstoque);
			contagemEstoqueVO.setProperty("CODVOL", codVol);
			contagemEstoqueVO.setProperty("DTVAL", dtVal);
			contagemEstoqueVO.setProperty("DTFABRICACAO", dtFabricacao);
			contagemEstoqueVO.setProperty("SEQUENCIA", BigDecimal.ONE);

			// Incremented before the create, so a call that ends in the merge branch still counts.
			this.qtdItensCopiados++;

			this.dwfEntityFacade.createEntity("ContagemEstoque", contagemEstoqueVO);
		} catch (Exception e) {
			// Any failure of createEntity leads here, not only a duplicate key; an existing row is
			// then updated in place through setValueObject.
			try {
				PersistentLocalEntity persistentContagemEstoque = this.dwfEntityFacade.findEntityByPrimaryKey("ContagemEstoque", 
						new Object[] { this.dtCopia, this.codEmpDest, codLocal, codProd, controle, codVol, codParc, tipo, BigDecimal.ONE});

				DynamicVO contagemEstoqueVO = (DynamicVO)persistentContagemEstoque.getValueObject();
				contagemEstoqueVO.setProperty("QTDEST", contagemEstoqueVO.asBigDecimalOrZero("QTDEST").add(qtdEstoque));
				contagemEstoqueVO.setProperty("QTDESTUNCAD", contagemEstoqueVO.asBigDecimalOrZero("QTDESTUNCAD").add(qtdEstoque));

				persistentContagemEstoque.setValueObject(contagemEstoqueVO);
			} catch (FinderException fe) {
				throw e;
			}
		}

	}

	public void setAgruparPorLocal(boolean agruparPorLocal) {
		this.agruparPorLocal = agruparPorLocal;
	}

	public void setAgruparPorControle(boolean agruparPorControle) {
		this.agruparPorControle = agruparPorControle;
	}

	public void setUsaControleValidadeLote(boolean usaControleValidadeLote) {
		this.usaControleValidadeLote = usaControleValidadeLote;
	}

	public void setUsaControleFabricacaoLote(boolean usaControleFabricacaoLote) {
		this.usaControleFabricacaoLote = usaControleFabricacaoLote;
	}

	public void setApagarCopiaAnterior(boolean apagarCopiaAnterior) {
		this.apagarCopiaAnterior = apagarCopiaAnterior;
	}

	/**
	 * Compiles a filter against the Estoque entity with ItemNota and Produto mapped to ITE and
	 * PRO. TGFEST in the resulting WHERE is renamed EST so that the EST alias and the EST.*
	 * rewrites in the movement queries apply to it. A null result leaves the queries unfiltered.
	 */
	public void buildCompiledCriteria(String expressao, Object[] params) throws Exception {
		Map<String, String> aliases = new HashMap<String, String>();
		aliases.put("ItemNota", "ITE");
		aliases.put("Produto", "PRO");

		EntityDAO estoqueDao = dwfEntityFacade.getDAOInstance("Estoque");

		compiledCriteria = estoqueDao.buildCompiledCriteria(expressao, aliases, params);

		if (compiledCriteria != null) {
			compiledCriteria.setWhere(StringUtils.replaceString(compiledCriteria.getWhere(), "TGFEST", "EST"));
		}
	}

	/**
	 * Compiles the zero-stock filter against EntradaSaidaEstoque with Produto as PRO, renaming
	 * TGFESE to ESE in its WHERE to match the alias copiarProdutosSemEstoque declares.
	 */
	public void buildProdutoSemEstoqueCriteria(String expressao, Object[] params) throws Exception {
		Map<String, String> aliases = new HashMap<String, String>();
		aliases.put("Produto", "PRO");
		
		EntityDAO entradaSaidaEstoqueDao = dwfEntityFacade.getDAOInstance("EntradaSaidaEstoque");
		
		produtoSemEstoqueCriteria = entradaSaidaEstoqueDao.buildCompiledCriteria(expressao, aliases, params);
		
		if (produtoSemEstoqueCriteria != null) {
			produtoSemEstoqueCriteria.setWhere(StringUtils.replaceString(produtoSemEstoqueCriteria.getWhere(), "TGFESE", "ESE"));
		}
	}
	
	/**
	 * True skips the reversal of later movements and moves the consignment cutoff to one day past
	 * today.
	 */
	public void setCopiarEstoqueDeHoje(boolean copiarEstoqueDeHoje) {
		this.copiarEstoqueDeHoje = copiarEstoqueDeHoje;
	}

	public void setCopiarConsignacaoCompra(boolean copiarConsignacaoCompra) {
		this.copiarConsignacaoCompra = copiarConsignacaoCompra;
	}

	public void setCopiarConsignacaoVenda(boolean copiarConsignacaoVenda) {
		this.copiarConsignacaoVenda = copiarConsignacaoVenda;
	}

	public void setUsarDtNegociacaoTopsLivroSaida(boolean usarDtNegociacaoTopsLivroSaida) {
		this.usarDtNegociacaoTopsLivroSaida = usarDtNegociacaoTopsLivroSaida;
	}

	public void setUsarDtEntradaSaidaFiltro(boolean usarDtEntradaSaidaFiltro) {
		this.usarDtEntradaSaidaFiltro = usarDtEntradaSaidaFiltro;
	}

	/**
	 * True removes rows with QTDEST <= 0 after the copy. False lets copiarProdutosSemEstoque run
	 * when its criteria was built.
	 */
	public void setEstoqueMaiorZero(boolean estoqueMaiorZero) {
		this.estoqueMaiorZero = estoqueMaiorZero;
	}

	/**
	 * After executaCopia this is the number of counted inserir calls, minus the rows removed for
	 * non-positive stock.
	 */
	public int getItensCopiados() {
		return this.qtdItensCopiados;
	}

	public void setGrupoProduto(BigDecimal codGrupoProd) {
		this.codGrupoProd = codGrupoProd;
	}

	public void setLocal(BigDecimal codLocal) {
		this.codLocal = codLocal;
	}
}
