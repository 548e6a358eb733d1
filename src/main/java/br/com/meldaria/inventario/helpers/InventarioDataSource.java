/*
 * Feeds a JasperReports report from the rows of an inventory count query and adds cost and tax
 * figures for each row. The caller sets queTGFCTE and the report options, then calls open, which
 * runs that query and creates a CustoHelper. JasperReports calls next once per row. next moves the
 * shared result set forward, looks up the row's cost through the helper and fills
 * camposCalculados. getFieldValue serves those computed names first and falls back to result set
 * columns. close must run last to close the result set and release the cost query.
 */
package br.com.meldaria.inventario.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class InventarioDataSource implements JRDataSource {

	private JdbcWrapper jdbc;
	private CustoHelper custoHelper;
	private ResultSet rsetTGFCTE;
	/**
	 * Rebuilt on every next call. Its keys take precedence over result set columns with the same
	 * name.
	 */
	private Map<String, Object> camposCalculados;
	
	private NativeSql queTGFCTE;
	private RegistroInventarioHelper.TipoCusto tipoCusto;
	private RegistroInventarioHelper.TipoQuebra tipoQuebra;
	private boolean imprimirRazaoSocial;
	private RegistroInventarioHelper.DiscriminacaoInfo discriminacaoInfo;
	private Timestamp dataLimiteCusto;
	
	public InventarioDataSource(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}
	
	/**
	 * queTGFCTE and tipoCusto must be set before this call, because open runs the query and next
	 * reads tipoCusto.
	 */
	public void open() throws Exception {
		this.custoHelper = CustoHelper.getInstance(this.jdbc);
		this.rsetTGFCTE = queTGFCTE.executeQuery();
	}

	@Override
	public Object getFieldValue(JRField jrField) throws JRException {
		String fieldName = jrField.getName();
		if (camposCalculados.containsKey(fieldName))
			return camposCalculados.get(fieldName);
		
		try {
			return JdbcUtils.getTypedFieldFromResultSet(fieldName, jrField.getValueClass(), this.rsetTGFCTE);
		} catch (SQLException e) {
			throw new JRException("Não foi possível obter o campo: " + fieldName);
		}
	}

	@Override
	public boolean next() throws JRException {
		// The map is replaced before the end-of-rows check, so after the last row it is empty.
		camposCalculados = new HashMap<>();
		try {
			if (!rsetTGFCTE.next())
				return false;
			
			Map<String, BigDecimal> linhaCusto = getCusto();
			// tipoCusto.nomeCampo picks one of the helper's five keys. For example, a cost of
			// 12.50 with QUANTIDADE 4 gives VALOR_TOTAL 50.00, computed with
			// BigDecimalUtil.MATH_CTX.
			BigDecimal custo = linhaCusto.get(tipoCusto.nomeCampo);
			camposCalculados.put("VALOR_UNITARIO", custo);
			
			BigDecimal quantidade = rsetTGFCTE.getBigDecimal("QUANTIDADE");
			BigDecimal valorTotal = custo.multiply(quantidade, BigDecimalUtil.MATH_CTX);
			camposCalculados.put("VALOR_TOTAL", valorTotal);
			
			// Under the two NAO_IMPRIMIR break types, the ICMS and PROPRIEDADEPOSSE keys are left
			// out, so requests for those names go to the result set instead.
			if (tipoQuebra != RegistroInventarioHelper.TipoQuebra.NAO_IMPRIMIR_NOME && tipoQuebra != RegistroInventarioHelper.TipoQuebra.NAO_IMPRIMIR_CODIGO) {
			    // The ICMS per unit is the average cost with ICMS minus the cost without it. For
			    // example, 10.00 - 8.20 = 1.80; with quantity 5 that gives 9.00 recoverable, and a
			    // 50.00 total leaves 41.00 without ICMS.
			    BigDecimal icms = linhaCusto.get("CUSMEDICM").subtract(linhaCusto.get("CUSSEMICM"));
			    BigDecimal icmsRecuperavel = quantidade.multiply(icms, BigDecimalUtil.MATH_CTX);
			    camposCalculados.put("ICMS_RECUPERAVEL", icmsRecuperavel);
			    
			    BigDecimal totalSemIcms = valorTotal.subtract(icmsRecuperavel);
			    camposCalculados.put("TOTAL_SEM_ICMS", totalSemIcms);
			    
			    // Stays "" for break types other than the two PROPRIEDADE ones.
			    String posse = "";
			    if (tipoQuebra == RegistroInventarioHelper.TipoQuebra.PROPRIEDADE_NOME || tipoQuebra == RegistroInventarioHelper.TipoQuebra.PROPRIEDADE_CODIGO) {
			        String tipo = rsetTGFCTE.getString("TIPO");
			        // The partner is the count row's PARCEIRO column (TGFCTE.CODPARC).
			        int codigoParceiro = BigDecimalUtil.getValueOrZero(rsetTGFCTE.getBigDecimal("PARCEIRO")).intValue();
			        // TIPO "P" with a partner of 0 gives "P", and a null partner also counts as 0.
			        // TIPO "P" with any other partner gives "Z", and every other TIPO gives "T".
			        if ("P".equals(tipo)) {
			            if (codigoParceiro == 0)
			                posse = "P";
			            else 
			                posse = "Z";
			        } else {
			            posse = "T";
			        }
			    }
			    camposCalculados.put("PROPRIEDADEPOSSE", posse);
			}
			
			// The imprimirRazaoSocial flag only picks which of the two company-name columns is
			// shown.
			String descricaoEmpresa = this.imprimirRazaoSocial ? rsetTGFCTE.getString("RAZAOSOCIAL") : rsetTGFCTE.getString("NOMEFANTASIA");
			camposCalculados.put("DESCRICAO_EMPRESA", descricaoEmpresa);
			
			camposCalculados.put("DISCRIMINACAO", this.discriminacaoInfo.buildDiscriminacao(rsetTGFCTE));
			
			return true;
		} catch (Exception e) {
			throw new JRException("Não foi possível ler dados do relatório", e);
		}
	}
	
	/**
	 * Copies the current row's keys into the shared helper, so it must run after rsetTGFCTE.next
	 * has moved to a valid row.
	 */
	private Map<String, BigDecimal> getCusto() throws Exception {
		custoHelper.setEmpresa(rsetTGFCTE.getBigDecimal("CODEMP"));
		custoHelper.setProduto(rsetTGFCTE.getBigDecimal("CODIGO"));
		custoHelper.setLocal(rsetTGFCTE.getBigDecimal("CODLOCAL"));
		custoHelper.setControle(rsetTGFCTE.getString("CONTROLE"));
		
		// A set dataLimiteCusto overrides the per-type date for every row.
		if (this.dataLimiteCusto != null) {
		    custoHelper.setData(this.dataLimiteCusto);
		} else {
		    // The historical and average types use the count date, and the ATUAL types use the
		    // current time. Any other type leaves the helper's date as it was on the previous row.
		    switch (tipoCusto) {
	            case MEDIO_COM_ICMS:
	            case MEDIO_SEM_ICMS:
	            case GERENCIAL_HISTORICO:
	            case REPOSICAO_HISTORICO:
	                custoHelper.setData(rsetTGFCTE.getTimestamp("DTCONTAGEM"));
	                break;
	    
	            case GERENCIAL_ATUAL:
	            case REPOSICAO_ATUAL:
	                custoHelper.setData(TimeUtils.getNow());
	                break;
	
	            default:
	                break;
	        }
		}
		return custoHelper.getLinhaCusto();
	}
	
	/**
	 * Assumes open has run. Otherwise custoHelper is null and releaseResources cannot be reached.
	 */
	public void close() throws Exception {
		JdbcUtils.closeResultSet(this.rsetTGFCTE);
		custoHelper.releaseResources();
	}

	public RegistroInventarioHelper.TipoCusto getTipoCusto() {
		return tipoCusto;
	}

	public void setTipoCusto(RegistroInventarioHelper.TipoCusto tipoCusto) {
		this.tipoCusto = tipoCusto;
	}

	public RegistroInventarioHelper.TipoQuebra getTipoQuebra() {
		return tipoQuebra;
	}

	public void setTipoQuebra(RegistroInventarioHelper.TipoQuebra tipoQuebra) {
		this.tipoQuebra = tipoQuebra;
	}

	public boolean isImprimirRazaoSocial() {
		return imprimirRazaoSocial;
	}

	public void setImprimirRazaoSocial(boolean imprimirRazaoSocial) {
		this.imprimirRazaoSocial = imprimirRazaoSocial;
	}

	public RegistroInventarioHelper.DiscriminacaoInfo getDiscriminacaoInfo() {
		return discriminacaoInfo;
	}

	public void setDiscriminacaoInfo(RegistroInventarioHelper.DiscriminacaoInfo discriminacaoInfo) {
		this.discriminacaoInfo = discriminacaoInfo;
	}

	public Timestamp getDataLimiteCusto() {
		return dataLimiteCusto;
	}

	public void setDataLimiteCusto(Timestamp dataLimiteCusto) {
		this.dataLimiteCusto = dataLimiteCusto;
	}

	public NativeSql getQueTGFCTE() {
		return queTGFCTE;
	}

	public void setQueTGFCTE(NativeSql queTGFCTE) {
		this.queTGFCTE = queTGFCTE;
	}
	
}
