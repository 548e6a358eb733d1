/*
 * Looks up one row of product cost figures through a SQL query loaded from a classpath resource
 * and returns five cost values keyed by column name. getInstance prepares the query once and binds
 * three S/N flags read from core parameters. Callers then fill product, company, local, controle
 * and date through the setters before each getLinhaCusto call, which binds those values and reads
 * the first row. The same instance serves many lookups, and releaseResources frees the query at
 * the end.
 */
package br.com.meldaria.inventario.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class CustoHelper {

	private BigDecimal produto;
	private BigDecimal empresa;
	private BigDecimal local;
	private String controle;
	private Timestamp data;
	
	/**
	 * Built once per instance and marked for statement reuse, so each lookup only rebinds the
	 * per-row parameters.
	 */
	private NativeSql queTGFCUS;
	
	/**
	 * The only way to create an instance, so the query is always loaded and its flags bound before
	 * getLinhaCusto can run.
	 */
	public static CustoHelper getInstance(JdbcWrapper jdbc) throws Exception {
		CustoHelper instance = new CustoHelper();
		instance.buildQueryCustos(jdbc);
		return instance;
	}
	
	private CustoHelper() {}
	
	private void buildQueryCustos(JdbcWrapper jdbc) throws Exception {
		this.queTGFCUS = new NativeSql(jdbc);
		queTGFCUS.loadSql(this.getClass(), "sql/RegistroInventarioHelper_queTGFCUS.sql");
		queTGFCUS.setReuseStatements(true);
		
		boolean controlaCustoPorEmpresa = (Boolean) MGECoreParameter.getParameter("controla.custo.empresa");
		boolean controlaCustoPorLocal = (Boolean) MGECoreParameter.getParameter("controla.custo.local");
		boolean controlaCustoPorControle = (Boolean) MGECoreParameter.getParameter("controla.custo.controle");
		
		// The three settings are passed to the SQL as "S" or "N" strings rather than booleans.
		queTGFCUS.setNamedParameter("CUSTOPOREMP", controlaCustoPorEmpresa ? "S" : "N");
		queTGFCUS.setNamedParameter("CUSTOPORLOCAL", controlaCustoPorLocal ? "S" : "N");
		queTGFCUS.setNamedParameter("CUSTOPORCONT", controlaCustoPorControle ? "S" : "N");
	}
	
    /**
     * The map always holds the same five keys: CUSREP, CUSGER, CUSMED, CUSMEDICM and CUSSEMICM.
     */
    public Map<String, BigDecimal> getLinhaCusto() throws Exception {
    	this.configQueTGFCUS();
    	
        Map<String, BigDecimal> linhaCusto = new HashMap<>();
        
        ResultSet rsetCusto = null;
        try {
            rsetCusto = queTGFCUS.executeQuery();
            // Only the first row is read and any further rows are ignored. A found row may still
            // give null values where a column is SQL NULL.
            if (rsetCusto.next()) {
                linhaCusto.put("CUSREP", rsetCusto.getBigDecimal("CUSREP"));
                linhaCusto.put("CUSGER", rsetCusto.getBigDecimal("CUSGER"));
                linhaCusto.put("CUSMED", rsetCusto.getBigDecimal("CUSMED"));
                linhaCusto.put("CUSMEDICM", rsetCusto.getBigDecimal("CUSMEDICM"));
                linhaCusto.put("CUSSEMICM", rsetCusto.getBigDecimal("CUSSEMICM"));
            } else {
                linhaCusto.put("CUSREP", BigDecimal.ZERO);
                linhaCusto.put("CUSGER", BigDecimal.ZERO);
                linhaCusto.put("CUSMED", BigDecimal.ZERO);
                linhaCusto.put("CUSMEDICM", BigDecimal.ZERO);
                linhaCusto.put("CUSSEMICM", BigDecimal.ZERO);
            }
        } finally {
            // Runs in finally, so the result set is closed even when reading a column fails.
            JdbcUtils.closeResultSet(rsetCusto);
        }

        return linhaCusto;
    }
    
    private void configQueTGFCUS() throws SQLException {
        // The product is the one required key. Company, local and date are bound as they are,
        // nulls included.
        if (produto == null) 
            throw new IllegalArgumentException("Produto não pode ser nulo na busca de custos!");
        
        queTGFCUS.setNamedParameter("CODPROD", produto);
        queTGFCUS.setNamedParameter("CODEMP", empresa);
        queTGFCUS.setNamedParameter("CODLOCAL", local);
        // A null or empty controle is bound as a single space, so null and "" both become " ".
        if (!StringUtils.isEmpty(controle))
            queTGFCUS.setNamedParameter("CONTROLE", controle);
        else 
            queTGFCUS.setNamedParameter("CONTROLE", " ");
        queTGFCUS.setNamedParameter("DTATUAL", data);
    }
    
    public void releaseResources() throws Exception {
        NativeSql.releaseResources(queTGFCUS);
    }
    
	public BigDecimal getProduto() {
		return produto;
	}

	public void setProduto(BigDecimal produto) {
		this.produto = produto;
	}

	public BigDecimal getEmpresa() {
		return empresa;
	}

	public void setEmpresa(BigDecimal empresa) {
		this.empresa = empresa;
	}

	public BigDecimal getLocal() {
		return local;
	}

	public void setLocal(BigDecimal local) {
		this.local = local;
	}

	public String getControle() {
		return controle;
	}

	public void setControle(String controle) {
		this.controle = controle;
	}

	public Timestamp getData() {
		return data;
	}

	public void setData(Timestamp data) {
		this.data = data;
	}
}
