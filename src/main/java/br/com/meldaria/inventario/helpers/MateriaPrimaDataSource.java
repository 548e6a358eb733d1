/*
 * Builds a JasperReports data source of inventory rows, one map per product code, from a query the
 * caller supplies. buildDataSource opens a JDBC session and runs that query. loadRecords then
 * folds its rows into running quantity and value totals, and calculaCustosPonderados turns those
 * totals into unit values. Rows whose group equals the finished-goods parameter are replaced by
 * their raw materials, with each quantity scaled by the consumption ratio found in the related
 * note. The setters must run before buildDataSource, since queTGFCTE, tipoCusto and
 * discriminacaoInfo are dereferenced without null checks.
 */
package br.com.meldaria.inventario.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

import org.jdom.Element;

/**
 * Datasource de Matérias-Primas.
 */
public class MateriaPrimaDataSource {
    private JdbcWrapper jdbc;
    private CustoHelper custoHelper;
    /**
     * Filled from a LinkedHashMap, so report rows follow the order in which each product code
     * first appeared.
     */
    private List<Map<String, ?>> listOrderedRows;

    private NativeSql queTGFCTE;
    /**
     * Its nomeCampo picks the cost column, and the constant also decides which date the cost
     * lookup uses.
     */
    private RegistroInventarioHelper.TipoCusto tipoCusto;
    private Timestamp dataFechamento;
    private RegistroInventarioHelper.DiscriminacaoInfo discriminacaoInfo;
    private boolean imprimirRazaoSocial;
    /**
     * When non-null, this date replaces the per-type date choice in getLinhaCusto.
     */
    private Timestamp dataLimiteCusto;

    /**
     * Returns an instance whose settings are all unset; callers configure it through the setters.
     */
    public static MateriaPrimaDataSource buildFromElement(Element inventario) throws Exception {
        return new MateriaPrimaDataSource();
    }

    private MateriaPrimaDataSource() {
    }

    public JRDataSource buildDataSource() throws Exception {
        // A new wrapper is taken on each call and closed in the finally block, so the helpers
        // built on it live only for this build.
        jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        listOrderedRows = new ArrayList<Map<String, ?>>();
        custoHelper = CustoHelper.getInstance(jdbc);
        final ResultSet rsetTGFCTE = queTGFCTE.executeQuery();
        try {
            loadRecords(rsetTGFCTE);
            // Must follow loadRecords, because it reads the QUANTIDADE and VALOR_TOTAL totals that
            // loadRecords accumulates.
            calculaCustosPonderados();
        } finally {
            JdbcUtils.closeResultSet(rsetTGFCTE);
            JdbcWrapper.closeSession(jdbc);
        }

        return new JRMapCollectionDataSource(listOrderedRows);
    }

    private void loadRecords(ResultSet rsetTGFCTE) throws Exception {
        // Keyed only by product code, so rows with the same code merge into one entry even when
        // company, location or control differ.
        Map<BigDecimal, Map<String, Object>> tgfcteRows = new LinkedHashMap<BigDecimal, Map<String, Object>>();
        NativeSql queMateriaPrima = null;
        NativeSql queQtdProdutoAcabado = null;

        queMateriaPrima = new NativeSql(jdbc);
        // Both queries run once per source row, so their statements are set up for reuse.
        queMateriaPrima.setReuseStatements(true);
        queMateriaPrima.loadSql(getClass(), "sql/RegistroInventarioHelper_queMateriaPrima.sql");

        queQtdProdutoAcabado = new NativeSql(jdbc);
        queQtdProdutoAcabado.setReuseStatements(true);
        queQtdProdutoAcabado.loadSql(getClass(), "sql/RegistroInventarioHelper_queQtdPA.sql");

        BigDecimal grupoProdutoAcabado = (BigDecimal) MGECoreParameter.getParameter("invent.grupo.produtos.acabados");

        while (rsetTGFCTE.next()) {
            BigDecimal codigoGrupoProduto = BigDecimalUtil.getValueOrZero(rsetTGFCTE.getBigDecimal("CODIGO_GRUPO"));
            Map<String, Object> row = null;
            // Compares as int; when the parameter is null, every row takes the plain branch.
            if (grupoProdutoAcabado != null && codigoGrupoProduto.intValue() == grupoProdutoAcabado.intValue()) {
                // se o produto for produto acabado, busca as suas matérias-primas
                queMateriaPrima.setNamedParameter("DTNEG", dataFechamento);
                queMateriaPrima.setNamedParameter("CODEMP", rsetTGFCTE.getBigDecimal("CODEMP"));
                queMateriaPrima.setNamedParameter("CODPROD", rsetTGFCTE.getBigDecimal("CODIGO"));
                queMateriaPrima.setNamedParameter("CONTROLE", rsetTGFCTE.getString("CONTROLE"));
                ResultSet rsetMateriaPrima = null;
                try {
                    rsetMateriaPrima = queMateriaPrima.executeQuery();
                    while (rsetMateriaPrima.next()) {
                        BigDecimal codigoMateriaPrima = rsetMateriaPrima.getBigDecimal("CODIGO");
                        row = tgfcteRows.get(codigoMateriaPrima);
                        if (row == null) {
                            row = new HashMap<String, Object>();
                            tgfcteRows.put(codigoMateriaPrima, row);
                        }

                        // Running totals are saved before the row is refilled, so a same-named
                        // column from the query cannot replace them.
                        BigDecimal qtdAcumulada = BigDecimalUtil.getValueOrZero((BigDecimal) row.get("QUANTIDADE"));
                        BigDecimal valorTotalAcumulado = BigDecimalUtil.getValueOrZero((BigDecimal) row.get("VALOR_TOTAL"));
                        JdbcUtils.fillMapFromResultSet(row, rsetMateriaPrima);

                        // os custos são ponderados com base na proporção entre o consumo da MP pelo PA e a quantidade de PA existente.
                        BigDecimal qtdMateriaPrima = BigDecimalUtil.getValueOrZero(rsetMateriaPrima.getBigDecimal("QTDNEG"));
                        // The finished quantity comes from the same note (NUNOTA) that consumed
                        // the raw material.
                        BigDecimal qtdProdutoAcabado = calculaQuantidadeProdutoAcabado(rsetTGFCTE, rsetMateriaPrima, queQtdProdutoAcabado);
                        BigDecimal qtdPaEstoque = rsetTGFCTE.getBigDecimal("QUANTIDADE");

                        // A note that produced no finished quantity would divide by zero. Such raw
                        // material keeps its columns and its totals so far but adds nothing to them.
                        if (qtdProdutoAcabado.doubleValue() != 0) {
                            //quantidade que tem de matéria-prima no estoque de produto acabado
                            BigDecimal custo = getLinhaCusto(row).get(tipoCusto.nomeCampo);
                            // Example: 30 units of raw material consumed in a note that produced
                            // 10 finished units gives a ratio of 3. With 4 finished units in stock
                            // that is 12 units of raw material, and at a cost of 2.5 it adds 30 to
                            // the value.
                            BigDecimal proporcaoMP = qtdMateriaPrima.divide(qtdProdutoAcabado, BigDecimalUtil.MATH_CTX);
                            BigDecimal qtdMpEstoque = qtdPaEstoque.multiply(proporcaoMP, BigDecimalUtil.MATH_CTX);

                            qtdAcumulada = qtdAcumulada.add(qtdMpEstoque, BigDecimalUtil.MATH_CTX);
                            valorTotalAcumulado = valorTotalAcumulado.add(custo.multiply(qtdMpEstoque, BigDecimalUtil.MATH_CTX));
                        }
                        row.put("QUANTIDADE", qtdAcumulada);
                        row.put("VALOR_TOTAL", valorTotalAcumulado);

                        // Read after the refill, so the company name comes from the latest
                        // raw-material row.
                        String descricaoEmpresa = (imprimirRazaoSocial ? (String) row.get("RAZAOSOCIAL") : (String) row.get("NOMEFANTASIA"));
                        if (row != null) {
                            row.put("DESCRICAO_EMPRESA", descricaoEmpresa);
                            // buildDiscriminacao receives the fully refilled row.
                            row.put("DISCRIMINACAO", discriminacaoInfo.buildDiscriminacao(row));
                            row.put("CLASSIFICACAO_FISCAL", row.get("CODFISIPI"));

                            // When several finished goods share a raw material, the last one
                            // processed sets these two fields.
                            row.put("PARCEIRO", rsetTGFCTE.getBigDecimal("PARCEIRO"));
                            row.put("TIPO", rsetTGFCTE.getString("TIPO"));
                        }
                    }
                } finally {
                    JdbcUtils.closeResultSet(rsetMateriaPrima);
                }
            } else {
                //se não for pa, não busca matéria-prima.
                BigDecimal codigoProduto = rsetTGFCTE.getBigDecimal("CODIGO");
                row = tgfcteRows.get(codigoProduto);
                if (row == null) {
                    row = new HashMap<String, Object>();
                    tgfcteRows.put(codigoProduto, row);
                }

                BigDecimal quantidade = BigDecimalUtil.getValueOrZero((BigDecimal) row.get("QUANTIDADE"));
                BigDecimal valorTotal = BigDecimalUtil.getValueOrZero((BigDecimal) row.get("VALOR_TOTAL"));
                // The refill puts CODEMP, CODLOCAL, CONTROLE and DTCONTAGEM in place before
                // getLinhaCusto reads them.
                JdbcUtils.fillMapFromResultSet(row, rsetTGFCTE);
                quantidade = quantidade.add(rsetTGFCTE.getBigDecimal("QUANTIDADE"));
                BigDecimal custo = getLinhaCusto(row).get(tipoCusto.nomeCampo);
                // Example: 5 units at a cost of 3 add 15 to the running value for that code.
                valorTotal = valorTotal.add(custo.multiply(rsetTGFCTE.getBigDecimal("QUANTIDADE"), BigDecimalUtil.MATH_CTX));
                row.put("QUANTIDADE", quantidade);
                row.put("VALOR_TOTAL", valorTotal);

                String descricaoEmpresa = (imprimirRazaoSocial ? (String) row.get("RAZAOSOCIAL") : (String) row.get("NOMEFANTASIA"));
                if (row != null) {
                    row.put("DESCRICAO_EMPRESA", descricaoEmpresa);
                    row.put("DISCRIMINACAO", discriminacaoInfo.buildDiscriminacao(row));
                    row.put("CLASSIFICACAO_FISCAL", row.get("CODFISIPI"));
                }
            }
        }

        // Only complete rows are published; calculaCustosPonderados works on this list next.
        listOrderedRows.addAll(tgfcteRows.values());
    }

    /**
     * custoHelper is shared across all rows, so every key and the date are set again on each call
     * before the lookup. dataLimiteCusto takes priority. Otherwise the historical cost types use
     * the row's count date and the current ones use the present time. A type not listed in the
     * switch leaves the helper's previous date in place.
     */
    private Map<String, BigDecimal> getLinhaCusto(Map<String, Object> row) throws Exception {
        custoHelper.setEmpresa((BigDecimal) row.get("CODEMP"));
        custoHelper.setProduto((BigDecimal) row.get("CODIGO"));
        custoHelper.setLocal((BigDecimal) row.get("CODLOCAL"));
        custoHelper.setControle((String) row.get("CONTROLE"));

        if (dataLimiteCusto != null) {
            custoHelper.setData(dataLimiteCusto);
        } else {
            switch (tipoCusto) {
                case MEDIO_COM_ICMS:
                case MEDIO_SEM_ICMS:
                case GERENCIAL_HISTORICO:
                case REPOSICAO_HISTORICO:
                    custoHelper.setData((Timestamp) row.get("DTCONTAGEM"));
                    break;

                case GERENCIAL_ATUAL:
                case REPOSICAO_ATUAL:
                    custoHelper.setData(TimeUtils.getNow());
                    break;

            }
        }

        return custoHelper.getLinhaCusto();
    }

    /**
     * Uses the finished product from the stock row and the note from the raw-material row, and
     * reads only the first result's QTDNEG. The result is zero when there is no row or the value
     * is null, and the caller treats zero as nothing to add.
     */
    private BigDecimal calculaQuantidadeProdutoAcabado(ResultSet rsetTGFCTE, ResultSet rsetMateriaPrima, NativeSql queQtdPA) throws Exception {
        queQtdPA.setNamedParameter("NUNOTA", rsetMateriaPrima.getBigDecimal("NUNOTA"));
        queQtdPA.setNamedParameter("CODEMP", rsetTGFCTE.getBigDecimal("CODEMP"));
        queQtdPA.setNamedParameter("CONTROLE", rsetTGFCTE.getString("CONTROLE"));
        queQtdPA.setNamedParameter("CODPROD", rsetTGFCTE.getBigDecimal("CODIGO"));
        ResultSet rsetQtdPA = null;
        try {
            rsetQtdPA = queQtdPA.executeQuery();
            if (rsetQtdPA.next()) {
                return BigDecimalUtil.getValueOrZero(rsetQtdPA.getBigDecimal("QTDNEG"));
            }
        } finally {
            JdbcUtils.closeResultSet(rsetQtdPA);
        }
        return BigDecimal.ZERO;
    }

    /**
     * Every row gets VALOR_UNITARIO. Example: a total of 30 over 12 units gives 2.5. A zero total
     * or zero quantity gives 0 and avoids dividing by zero.
     */
    private void calculaCustosPonderados() {
        for (Map row : listOrderedRows) {
            BigDecimal valorTotal = (BigDecimal) row.get("VALOR_TOTAL");
            BigDecimal quantidade = (BigDecimal) row.get("QUANTIDADE");
            if (valorTotal.compareTo(BigDecimal.ZERO) != 0 && quantidade.compareTo(BigDecimal.ZERO) != 0) {
                row.put("VALOR_UNITARIO", valorTotal.divide(quantidade, BigDecimalUtil.MATH_CTX));
            } else {
                row.put("VALOR_UNITARIO", BigDecimal.ZERO);
            }
        }
    }

    public NativeSql getQueTGFCTE() {
        return queTGFCTE;
    }

    /**
     * buildDataSource executes this query as given and closes its result set once the build is
     * done.
     */
    public void setQueTGFCTE(NativeSql queTGFCTE) {
        this.queTGFCTE = queTGFCTE;
    }

    public RegistroInventarioHelper.TipoCusto getTipoCusto() {
        return tipoCusto;
    }

    /**
     * Required: loadRecords reads its nomeCampo and getLinhaCusto switches on it.
     */
    public void setTipoCusto(RegistroInventarioHelper.TipoCusto tipoCusto) {
        this.tipoCusto = tipoCusto;
    }

    public Timestamp getDataFechamento() {
        return dataFechamento;
    }

    public void setDataFechamento(Timestamp dataFechamento) {
        this.dataFechamento = dataFechamento;
    }

    public RegistroInventarioHelper.DiscriminacaoInfo getDiscriminacaoInfo() {
        return discriminacaoInfo;
    }

    /**
     * Required: its buildDiscriminacao is called for every row.
     */
    public void setDiscriminacaoInfo(RegistroInventarioHelper.DiscriminacaoInfo discriminacaoInfo) {
        this.discriminacaoInfo = discriminacaoInfo;
    }

    public boolean isImprimirRazaoSocial() {
        return imprimirRazaoSocial;
    }

    /**
     * True selects RAZAOSOCIAL and false selects NOMEFANTASIA for DESCRICAO_EMPRESA.
     */
    public void setImprimirRazaoSocial(boolean imprimirRazaoSocial) {
        this.imprimirRazaoSocial = imprimirRazaoSocial;
    }

    public Timestamp getDataLimiteCusto() {
        return dataLimiteCusto;
    }

    /**
     * Null leaves the cost date to tipoCusto.
     */
    public void setDataLimiteCusto(Timestamp dataLimiteCusto) {
        this.dataLimiteCusto = dataLimiteCusto;
    }
}
