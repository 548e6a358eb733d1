/*
 * Copies the current per-series stock into ContagemEstoqueSerie rows of counting type "E" for one
 * date, and deletes such rows again. buildCompiledCriteria, called before executaCopia, adds an
 * optional filter. executaCopia reads the grouped stock and calls inserir for each row.
 * excluirCopia removes the copied rows of that date. The two counters are never reset, so they
 * accumulate over every call made on the same instance.
 */
package br.com.meldaria.inventario.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityDAO.CompiledCriteria;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

/**
 * Helper para cópia do estoque para a contagem por série. 
 * Esta classe contém toda lógica para cópia do estoque físico para a contagem.
 * Utilize o método executaCopia() para iniciar a cópia. Para verificar a quantidade de itens copiados 
 * em cada operação utilize getItensCopiados(). Chame getProdutosExcluidos() para obter a quantidade de 
 * itens excluídos por excluirCopia().
 */
public class CopiaEstoquePorSerieHelper {
	
	/**
	 * Counting type written into and used to delete the copied rows; the query in excluirCopia
	 * repeats it as a literal.
	 */
	private static final String TIPO_COPIA = "E";
	private JdbcWrapper jdbc;
	private BigDecimal codEmp;
	private Timestamp dtCopia;
	private EntityFacade dwfEntityFacade;
	/**
	 * Stays null until buildCompiledCriteria is called, in which case executaCopia copies without
	 * a filter.
	 */
	private CompiledCriteria compiledCriteria;
	private int qtdItensCopiados;
	private int qtdItensExcluidos;
	
	public CopiaEstoquePorSerieHelper(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp dtCopia){
		this.jdbc = jdbc;
		this.codEmp = codEmp;
		this.dtCopia = dtCopia;
		this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	}

	/**
	 * With an empty company, the condition on company is left out, so copies of every company for
	 * the date are removed. Each row is removed through its six-part primary key, in the same
	 * order inserir builds it, and each removal adds one to the deletion counter.
	 */
	public void excluirCopia() throws Exception {
		
		StringBuffer where = new StringBuffer("");
		where.append("this.DTCONTAGEM = ? AND this.TIPCONTAGEM='E'");
		if (!BigDecimalUtil.isEmpty(codEmp)){
			where.append("AND this.CODEMP = ?");
		}
		
		Collection params = new ArrayList();
		params.add(dtCopia);
		
		if (!BigDecimalUtil.isEmpty(codEmp)){
			params.add(codEmp);
		}
		
		FinderWrapper finder = new FinderWrapper("ContagemEstoqueSerie", where.toString(), params.toArray());
		// A limit of -1 is passed so the finder is not capped at a default page size.
		finder.setMaxResults(-1);
		
		Collection contagemEstoqueSerie = dwfEntityFacade.findByDynamicFinderAsVO(finder);

		for (Iterator iterator = contagemEstoqueSerie.iterator(); iterator.hasNext();) {
			DynamicVO contagemSerieVO = (DynamicVO) iterator.next();
			dwfEntityFacade.removeEntity("ContagemEstoqueSerie", new Object[] { dtCopia, TIPO_COPIA, contagemSerieVO.asBigDecimal("CODPROD"), contagemSerieVO.asString("SERIE"), contagemSerieVO.asBigDecimal("CODEMP"), contagemSerieVO.asBigDecimal("CODLOCAL") });
			qtdItensExcluidos++;
		}
	}
	
	/**
	 * Sums ATUALESTOQUE per company, location, product and series, and keeps only nonzero totals.
	 * For example, movements of +3 and -3 for one series cancel out and create no row. The
	 * filter's extra tables and its WHERE are appended to the query, and its parameters are added
	 * after CODEMP.
	 */
	public void executaCopia() throws Exception {
		NativeSql viewSerieSql = new NativeSql(jdbc);
		viewSerieSql.appendSql(" SELECT SER.CODEMP, SER.CODLOCAL, SER.CODPROD, SER.SERIE, SUM(SER.ATUALESTOQUE) AS QTDE_EST");
		viewSerieSql.appendSql(" FROM VGFSER SER");
		viewSerieSql.appendSql(" , TGFPRO PRO");
		viewSerieSql.appendSql(" , TGFGRU GRU");
		if (compiledCriteria != null && StringUtils.getEmptyAsNull(compiledCriteria.getFrom()) != null) {
		viewSerieSql.appendSql(compiledCriteria.getFrom());
		}
		viewSerieSql.appendSql(" WHERE SER.CODPROD = PRO.CODPROD");
		viewSerieSql.appendSql(" AND PRO.CODGRUPOPROD = GRU.CODGRUPOPROD");
		
		if (!BigDecimalUtil.isEmpty(codEmp)){
			// The company condition is only added when a company was given; a value of 0 still
			// matches all companies inside the SQL.
			viewSerieSql.appendSql(" AND (:CODEMP = 0 OR SER.CODEMP = :CODEMP)");
		}
		
		if (compiledCriteria != null && StringUtils.getEmptyAsNull(compiledCriteria.getWhere()) != null) {
		viewSerieSql.appendSql(" AND (").appendSql(compiledCriteria.getWhere()).appendSql(")");
		}
		viewSerieSql.appendSql(" GROUP BY SER.CODEMP, SER.CODLOCAL, SER.CODPROD, SER.SERIE");
		viewSerieSql.appendSql(" HAVING SUM(SER.ATUALESTOQUE) <> 0");
		
		if (!BigDecimalUtil.isEmpty(codEmp)){
			viewSerieSql.setNamedParameter("CODEMP", codEmp);
		}
		
		if (compiledCriteria != null && !compiledCriteria.getParams().isEmpty()) {
			viewSerieSql.addParameter(compiledCriteria.getParams());
		}
		
		ResultSet rs = viewSerieSql.executeQuery();

		try {
			boolean temRegistro = rs.next();
			// An empty result is treated as an error so the caller sees that the filters excluded
			// everything.
			if (!temRegistro) {
				throw new Exception("Nenhum produto encontrado.\n" +
						"Verifique seus filtros.");
			}
			
			while (temRegistro) {
				inserir(rs.getBigDecimal("CODPROD"), rs.getString("SERIE"), rs.getBigDecimal("CODLOCAL"), rs.getBigDecimal("QTDE_EST"), rs.getBigDecimal("CODEMP"));
				temRegistro = rs.next();
			}
		} finally {
			rs.close();
			NativeSql.releaseResources(viewSerieSql);
		}
	}
	
	/**
	 * Key order is date, type, product, series, company, location. A row that already exists is
	 * left unchanged. Only a missing one is created, with ESTOQUE as the default value or zero
	 * plus the quantity, and only creations count as copied.
	 */
	private void inserir(BigDecimal codProd, String serie, BigDecimal local, BigDecimal qtde, BigDecimal codEmp) throws Exception {
		PersistentLocalEntity entityContagemSerie = null;
		DynamicVO contagemSerieVO = null;
		
		Object[] params = new Object[6];
		params[0] = dtCopia;
		params[1] = TIPO_COPIA;
		params[2] = codProd;
		params[3] = serie;
		params[4] = codEmp;
		params[5] = local;

		try {
			entityContagemSerie = dwfEntityFacade.findEntityByPrimaryKey("ContagemEstoqueSerie", params);
			contagemSerieVO = (DynamicVO)entityContagemSerie.getValueObject();
		} catch (FinderException e) {
			contagemSerieVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ContagemEstoqueSerie");
			contagemSerieVO.setProperty("DTCONTAGEM", params[0]);
			contagemSerieVO.setProperty("TIPCONTAGEM", params[1]);
			contagemSerieVO.setProperty("CODPROD", params[2]);
			contagemSerieVO.setProperty("SERIE", params[3]);
			contagemSerieVO.setProperty("CODEMP", params[4]);
			contagemSerieVO.setProperty("CODLOCAL", params[5]);
			contagemSerieVO.setProperty("ESTOQUE", contagemSerieVO.asBigDecimalOrZero("ESTOQUE").add(qtde));
			
			entityContagemSerie = dwfEntityFacade.createEntity("ContagemEstoqueSerie", contagemSerieVO);
			qtdItensCopiados++;
		}
	}

	/**
	 * The aliases match the GRU and PRO aliases written in executaCopia. The view's table name in
	 * the compiled WHERE is replaced with SER so its conditions refer to the alias used in the
	 * FROM clause.
	 */
	public void buildCompiledCriteria(String expressao, Object[] params) throws Exception {
		Map<String, String> aliases = new HashMap<String, String>();
		aliases.put("GrupoProduto", "GRU");
		aliases.put("Produto", "PRO");

		EntityDAO viewSerieDao = dwfEntityFacade.getDAOInstance("ViewSerie");
		compiledCriteria = viewSerieDao.buildCompiledCriteria(expressao, aliases, params);
		if (compiledCriteria != null) {
			compiledCriteria.setWhere(StringUtils.replaceString(compiledCriteria.getWhere(), "VGFSER", "SER"));
		}
	}
	
	public int getItensCopiados(){
		return qtdItensCopiados;
	}
	
	public int getProdutosExcluidos(){
		return qtdItensExcluidos;
	}
}
