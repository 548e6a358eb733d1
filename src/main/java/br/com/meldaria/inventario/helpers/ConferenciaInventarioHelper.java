/*
 * Lists, as XML, the stock movements at which a running stock balance turns negative, starting
 * from the quantity counted on a given date. The constructor reads every setting from an XML
 * element. getDadosConferenciaInventario then runs the item query from getQueItens, with an
 * optional filter from buildFilterCriteria, and walks its rows in groups keyed by company, product
 * and, optionally, location and control. At the start of each group, getTotalEstoque reads the
 * counted quantity through the reusable query made by buildQueryContagemEstoque, so that query
 * must be built before the loop. The codLocal/controle fields and the *Ant fields carry the
 * current and previous group key between rows.
 */
package br.com.meldaria.inventario.helpers;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityDAO.CompiledCriteria;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class ConferenciaInventarioHelper {

	private JdbcWrapper jdbcWrapper;

	private BigDecimal codEmp;
	
	private Timestamp dtContagem;
	private Timestamp dtIni;
	private Timestamp dtFim;
	
	private boolean usaLocal;
	private boolean usaControle;
	/**
	 * When set, getQueItens enables the PRODUTOSCONTADOS block of the SQL and binds the counting
	 * date to it.
	 */
	private boolean somenteProdContado;

	private boolean ctePropTerc;
    private boolean cteTerc;

	private boolean exibeTopsNaoAtualizaEstoque;

	/**
	 * Built once per report run and executed once per group, so statement reuse is turned on for
	 * it.
	 */
	private NativeSql queTGFCTE;
	private BigDecimal codLocal;
	private String controle;

	/**
	 * Key of the group being accumulated; codEmpAnt stays null until the first row, which forces
	 * the first row to start a group.
	 */
	private BigDecimal codEmpAnt;
	private BigDecimal codProdAnt;
	private BigDecimal codLocalAnt;
	private String controleAnt;

	/**
	 * Optional filter expression and its typed parameters; buildFilterCriteria reads them each
	 * time getQueItens runs.
	 */
	private Element expressionElement;
	private Element parametersElement;

	public ConferenciaInventarioHelper(JdbcWrapper jdbcWrapper, Element params) {
		super();

		this.jdbcWrapper = jdbcWrapper;
		
		this.codEmp = XMLUtils.getAttributeAsBigDecimal(params, "codEmp");
		this.dtContagem = XMLUtils.getAttributeAsTimestamp(params, "dtContagem");
		this.dtIni = XMLUtils.getAttributeAsTimestamp(params, "dtIni");
		this.dtFim = XMLUtils.getAttributeAsTimestamp(params, "dtFim");

		this.somenteProdContado = XMLUtils.getAttributeAsBoolean(params, "chkSomenteProdContado");
		this.usaLocal = XMLUtils.getAttributeAsBoolean(params, "chkUsaLocalInv");
		this.usaControle = XMLUtils.getAttributeAsBoolean(params, "chkUsaControle");

		this.ctePropTerc = XMLUtils.getAttributeAsBoolean(params, "ctePropTerc");
		this.cteTerc = XMLUtils.getAttributeAsBoolean(params, "cteTerc");         

		this.exibeTopsNaoAtualizaEstoque = XMLUtils.getAttributeAsBoolean(params, "chkTopNaoAtualizaEst");
		
		// getChild yields null when the child is absent, which buildFilterCriteria treats as no
		// filter.
		this.expressionElement = params.getChild("expression");
		this.parametersElement = params.getChild("parameters");

	}

	/**
	 * Loads the item SQL from a classpath resource and fills its filter placeholders with the
	 * compiled FROM tables and an AND-wrapped WHERE, or blanks them when there is no filter. The
	 * ORDER BY uses column positions of that SQL and places rows of the same group next to each
	 * other, which the group-change detection depends on.
	 */
	private NativeSql getQueItens() throws Exception {
		NativeSql queItens = new NativeSql(this.jdbcWrapper);
		queItens.loadSql(this.getClass(), "sql/ConferenciaInventario_queItens.sql");

		if (this.somenteProdContado) {
			queItens.removeSQLComment("PRODUTOSCONTADOS");
			queItens.setNamedParameter("DATCONT", this.dtContagem);
		}

		CompiledCriteria criteria = this.buildFilterCriteria();
		if (criteria != null) {
			String from = StringUtils.getEmptyAsNull(criteria.getFrom());
			String where = StringUtils.getEmptyAsNull(criteria.getWhere());

			StringUtils.replaceString("${from.tabelas.filtro}", (from == null ? "" : from), queItens.getSqlBuf(), true);
			StringUtils.replaceString("${expressao.filtro}", (where == null ? "" : " AND (" + where + ")"), queItens.getSqlBuf(), true);

			queItens.addParameter(criteria.getParams());
		} else {
			StringUtils.replaceString("${from.tabelas.filtro}", "", queItens.getSqlBuf(), true);
			StringUtils.replaceString("${expressao.filtro}", "", queItens.getSqlBuf(), true);
		}
		
		// Positions 3 and 4 are added only when location or control take part in the grouping key,
		// so the sort order matches the key that ehItemDiferente compares.
		queItens.appendSql(" ORDER BY 1,2, ");
		
		if (this.usaLocal) {
			queItens.appendSql(" 3, ");
		}
		if (this.usaControle) {
			queItens.appendSql(" 4, ");
		}
		
		queItens.appendSql(" 5, 6 DESC ");
		
		return queItens;
	}

	/**
	 * Each optional condition mirrors a grouping flag, so the counted quantity is looked up at the
	 * same detail the item rows are grouped by. ctePropTerc leaves out count rows of TIPO 'P' that
	 * have a nonzero partner, and cteTerc leaves out those of TIPO 'T' that have a nonzero
	 * partner.
	 */
	private void buildQueryContagemEstoque() throws Exception {
		this.queTGFCTE = new NativeSql(this.jdbcWrapper);
		queTGFCTE.appendSql(" SELECT CTE.QTDEST ");
		queTGFCTE.appendSql(" FROM TGFCTE CTE ");
		queTGFCTE.appendSql(" WHERE CTE.DTCONTAGEM  = :DTCONTAGEM ");
		queTGFCTE.appendSql(" AND CTE.CODEMP = :CODEMP ");
		queTGFCTE.appendSql(" AND CTE.CODPROD = :CODPROD ");
		
		if (this.usaLocal) {
			queTGFCTE.appendSql(" AND CTE.CODLOCAL = :CODLOCAL ");
		}
		
		if (this.usaControle) {
			queTGFCTE.appendSql(" AND CTE.CONTROLE = :CONTROLE ");
		}

		if (this.ctePropTerc) {
			queTGFCTE.appendSql(" AND NOT (CTE.TIPO = 'P' AND CTE.CODPARC <> 0) ");
		}
		
		if (this.cteTerc) {
			queTGFCTE.appendSql(" AND NOT (CTE.TIPO = 'T' AND CTE.CODPARC <> 0) ");
		}

		queTGFCTE.setReuseStatements(true);
	}

	public Element getDadosConferenciaInventario() throws Exception {
		NativeSql queItens = this.getQueItens();

		queItens.setNamedParameter("DATINI", this.dtIni);
		queItens.setNamedParameter("DATFIM", this.dtFim);
		queItens.setNamedParameter("CODEMP", this.codEmp);

		Element registrosElement = new Element("Registros");

		ResultSet rsetItens = queItens.executeQuery();

		// Built after the item query runs and before the loop, because getTotalEstoque executes it
		// on the first row.
		this.buildQueryContagemEstoque();

		boolean jaGravou = false;

		double qtdneg;
		double totalEstoque = 0;

		while (rsetItens.next()) {
			// These fields must be set before ehItemDiferente and getTotalEstoque, since both read
			// the current row's location and control from them rather than from the result set.
			if (this.usaLocal) {
				this.codLocal = rsetItens.getBigDecimal("CODLOCALORIG");
			}
			
			if (this.usaControle) {
				this.controle = ComercialUtils.trimControleEstoque(rsetItens.getString("CONTROLE"));
			}

			if (this.ehItemDiferente(rsetItens)) {
				totalEstoque = this.getTotalEstoque(rsetItens);

				this.codEmpAnt = rsetItens.getBigDecimal("CODEMP");
				this.codProdAnt = rsetItens.getBigDecimal("CODPROD");
				this.codLocalAnt = this.codLocal;
				this.controleAnt = this.controle;
				jaGravou = false;
			} else if (jaGravou) {
				continue;
			}

			qtdneg = rsetItens.getDouble("QTDNEG");
			// ATUALESTOQUE acts as a sign or zero multiplier on the quantity. Example: count 10, a
			// row of 4 with -1 gives 6, then a row of 8 with -1 gives -2, which produces a record.
			totalEstoque += qtdneg * rsetItens.getInt("ATUALESTOQUE");

			// Rounding to six decimals keeps tiny residues of double arithmetic from counting as
			// negative. The second condition also lists rows that do not move stock when that
			// option is enabled.
			if (BigDecimalUtil.getRoundedDouble(totalEstoque, 6) < 0 || (this.exibeTopsNaoAtualizaEstoque && rsetItens.getBigDecimal("ATUALESTOQUE").intValue() == 0)) {
				Element regElement = new Element("registro");

				XMLUtils.addContentElement(regElement, "CODEMP", this.codEmpAnt);
				XMLUtils.addContentElement(regElement, "DESCREMP", this.getDescrEmpresa(this.codEmpAnt));
				XMLUtils.addContentElement(regElement, "CODLOCAL", this.codLocalAnt);
				XMLUtils.addContentElement(regElement, "CODPROD", this.codProdAnt);
				XMLUtils.addContentElement(regElement, "CONTROLE", this.controleAnt);
				XMLUtils.addContentElement(regElement, "DTREF", TimeUtils.formataDDMMYYYY(rsetItens.getTimestamp("DTREF")));
				XMLUtils.addContentElement(regElement, "TIPMOV", this.getTipoMovimentoName(rsetItens.getString("TIPMOV")));
				XMLUtils.addContentElement(regElement, "NUNOTA", rsetItens);
				XMLUtils.addContentElement(regElement, "NUMNOTA", rsetItens);
				XMLUtils.addContentElement(regElement, "CODTIPOPER", rsetItens);
				XMLUtils.addContentElement(regElement, "DESCROPER", rsetItens);
				XMLUtils.addContentElement(regElement, "DESCRPROD", rsetItens);
				
				// A record forced only by the non-stock-moving option shows 0 here instead of a
				// positive balance.
				if (totalEstoque < 0) {
					XMLUtils.addContentElement(regElement, "QTDNEGAT", Double.valueOf(totalEstoque));
				} else {
					XMLUtils.addContentElement(regElement, "QTDNEGAT", Integer.valueOf(0));
				}

				if (rsetItens.getInt("ATUALESTOQUE") > 0 && totalEstoque < 0) {
					totalEstoque = 0;
				}
				
				jaGravou = true;

				registrosElement.addContent(regElement);
			}
		}
		rsetItens.close();
		NativeSql.releaseResources(queItens);
		NativeSql.releaseResources(this.queTGFCTE);
		
		return registrosElement;
	}

	/**
	 * Looked up once per emitted record. Any lookup failure yields an empty description instead of
	 * aborting the report.
	 */
	private String getDescrEmpresa(BigDecimal codEmp) {
		DynamicVO empresaVO = null;
		try {
			empresaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", codEmp);
		} catch (Exception e) {
			//NOPMD
			return "";
		}
		return StringUtils.getNullAsEmpty(empresaVO.asString("RAZAOSOCIAL"));
	}
	
	private String getTipoMovimentoName(String tipMov) {
		return ComercialUtils.getTipoMovimento(tipMov).getDescricao();
	}

	/**
	 * Returns true when any part of the group key differs from the previous row, and on the very
	 * first row. Ids are compared as int values, so BigDecimal scale differences do not split a
	 * group. Location and control count only when their flags are on.
	 */
	private boolean ehItemDiferente(ResultSet rsetItens) throws Exception {
		if (this.codEmpAnt == null) {
			return true;
		}
		
		// empresa
		if (rsetItens.getBigDecimal("CODEMP").intValue() != this.codEmpAnt.intValue()) {
			return true;
		}
		// produto
		if (rsetItens.getBigDecimal("CODPROD").intValue() != this.codProdAnt.intValue()) {
			return true;
		}
		// local
		if (this.usaLocal && this.codLocal.intValue() != this.codLocalAnt.intValue()) {
			return true;
		}
		// controle
		return this.usaControle && !this.controle.equals(this.controleAnt);
	}

	/**
	 * Uses the first matching count row's QTDEST. If the date, company and product combination has
	 * no count, the balance starts from 0.
	 */
	private double getTotalEstoque(ResultSet rsetItens) throws Exception {
		if (this.usaLocal) {
			this.queTGFCTE.setNamedParameter("CODLOCAL", this.codLocal);
		}
		if (this.usaControle) {
			this.queTGFCTE.setNamedParameter("CONTROLE", this.controle);
		}
		this.queTGFCTE.setNamedParameter("DTCONTAGEM", this.dtContagem);
		this.queTGFCTE.setNamedParameter("CODEMP", rsetItens.getBigDecimal("CODEMP"));
		this.queTGFCTE.setNamedParameter("CODPROD", rsetItens.getBigDecimal("CODPROD"));

		ResultSet rsetCte = this.queTGFCTE.executeQuery();

		double totalEstoque = 0D;
		if (rsetCte.next()) {
			totalEstoque = rsetCte.getDouble("QTDEST");
		}
		rsetCte.close();

		return totalEstoque;
	}
	
	
	/**
	 * Returns null when no expression was given, and getQueItens then blanks the placeholders.
	 * Each parameter becomes a BigDecimal, String or Timestamp according to how its type attribute
	 * matches the listed type strings. An unmatched type raises an exception. Parameter order
	 * follows the XML order.
	 */
	private CompiledCriteria buildFilterCriteria() throws Exception {
		CompiledCriteria compiledCriteria = null;

		if (this.expressionElement != null) {
			String filterExp = this.expressionElement.getText();
			Collection<Object> filterExpParams = new ArrayList<>();

			if (this.parametersElement != null && this.parametersElement.getChildren("parameter").size() > 0) {
				Iterator<Element> iterator = this.parametersElement.getChildren("parameter").iterator();

				while (iterator.hasNext()) {
					Element element = iterator.next();
					String dataType = element.getAttributeValue("type");
					Object value = null;
					if ("I-F-T".indexOf(dataType) > -1) {
						value = XMLUtils.getAttributeAsBigDecimal(element, "value");
					} else if ("S".equals(dataType)) {
						value = XMLUtils.getAttributeAsString(element, "value");
					} else if ("D-H".indexOf(dataType) > -1) {
						value = XMLUtils.getAttributeAsTimestamp(element, "value");
					} else {
						throw new Exception("Tipo de dado desconhecido: " + dataType);
					}
					filterExpParams.add(value);
				}
			}
			// These aliases map the entity names in the expression to the table aliases the item
			// SQL is expected to use.
			Map<String, String> aliases = new HashMap<>();
			aliases.put("CabecalhoNota", "CAB");
			aliases.put("Produto", "PRO");
			aliases.put("TipoOperacao", "TPO");

			EntityDAO itemNotaDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("ItemNota");
			compiledCriteria = itemNotaDAO.buildCompiledCriteria(filterExp, aliases, filterExpParams.toArray());
		}

		return compiledCriteria;
	}

}
