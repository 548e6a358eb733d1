/*
 * Turns an XML inventory request into a PDF inventory register using JasperReports.
 * buildFromElement reads every option into fields, and buildPdf then runs loadReport and
 * fillReport in that order. loadReport picks and compiles a template and sizes the page from the
 * formatting options. fillReport builds the TGFCTE query, which applies the personal filter,
 * ordering and count-copy rules. It then fills the report from either a raw-material data source
 * or an inventory data source and exports the result to PDF.
 */
package br.com.meldaria.inventario.helpers;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.PersonalFilter;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.jdom.Element;

public class RegistroInventarioHelper {
	private final double POLEGADA_MM = 25.40;
	/**
	 * 792 points over 11 inches gives 72 points per inch, or about 2.8346 points per millimetre.
	 * For example, A4 is 210 mm wide, which gives 595 points after the int cast.
	 */
	private final double PONTOS_POR_MM = 792.0 / (11 * POLEGADA_MM);
	
	/**
	 * Compiled main report. It is set by loadReport, so buildPdf must call loadReport before
	 * fillReport uses it.
	 */
	private JasperReport report;
	private FormatacaoInfo formatacaoInfo;
	/**
	 * Set only for the GRUPO_NOME and GRUPO_CODIGO break types; for every other type it is null.
	 */
	private JasperReport subReport;
	
	private PersonalFilter  personalFilter;
	private TipoQuebra      tipoQuebra;
	private BigDecimal      codigoEmpresa;
	private Timestamp       dataFechamento;
	private boolean         imprimirMateriaPrima;
	/**
	 * Built by buildQueryTGFCTE during fillReport and handed to whichever data source fills the
	 * report.
	 */
	private NativeSql       queTGFCTE;
	private TipoCusto       tipoCusto;
	private Timestamp       dataLimiteCusto;
	private DiscriminacaoInfo discriminacaoInfo;
	private boolean imprimirRazaoSocial;
	private String imprimirCodigoOuReferencia;
	private String copiaContagem;
	
	/**
	 * Only way to get an instance, because the constructor is private; all fields are populated
	 * before the helper is returned.
	 */
	public static RegistroInventarioHelper buildFromElement(Element inventario) throws Exception {
		RegistroInventarioHelper helper = new RegistroInventarioHelper();
		
		helper.parseFieldsFromElement(inventario);
		
		return helper;
	}
	
	private RegistroInventarioHelper() {}
	
	/**
	 * Reads the required children dataFechamento, empresa, imprimir, discriminacao, formatacao and
	 * copiaContagem through the getRequired helpers. The custo and personalFilter children are
	 * read with getChild, so either may be absent.
	 */
	private void parseFieldsFromElement(Element inventario) throws Exception {
		dataFechamento = XMLUtils.getRequiredContentChildAsTimeStamp(inventario, "dataFechamento");
		tipoQuebra     = XMLUtils.getContentChildAsEnum(inventario, "quebra", TipoQuebra.class);
		
		Element empresa = XMLUtils.getRequiredChild(inventario, "empresa");
		codigoEmpresa = XMLUtils.getRequiredContentAsBigDecimal(empresa);
		imprimirRazaoSocial = XMLUtils.getAttributeAsBoolean(empresa, "razaosocial");
		
		Element imprimir = XMLUtils.getRequiredChild(inventario, "imprimir");
		imprimirCodigoOuReferencia = XMLUtils.getRequiredAttributeAsString(imprimir, "codigoReferencia");
		imprimirMateriaPrima = XMLUtils.getAttributeAsBoolean(imprimir, "materiaPrima");
		
		Element custo = inventario.getChild("custo");
		
		tipoCusto       = XMLUtils.getContentAsEnum(custo, TipoCusto.class);
		dataLimiteCusto = XMLUtils.getAttributeAsTimestamp(custo, "dataLimite");
		
		Element discriminacao = XMLUtils.getRequiredChild(inventario, "discriminacao");
		discriminacaoInfo =  DiscriminacaoInfo.buildFromElement(discriminacao);
		
		Element personalFilterXml = inventario.getChild("personalFilter");
		// A null personalFilter makes buildQueryTGFCTE skip the filter placeholders entirely.
		personalFilter = null;
		if (personalFilterXml != null) {
			personalFilter = PersonalFilter.buildFromXml(personalFilterXml);
		}
		
		Element formatacao     = XMLUtils.getRequiredChild(inventario, "formatacao");
		formatacaoInfo = FormatacaoInfo.buildFromElement(formatacao);
		
		
		Element copiaContagemElem = XMLUtils.getRequiredChild(inventario, "copiaContagem");
		copiaContagem = copiaContagemElem.getText();
	}
	
	public byte[] buildPdf() throws Exception {
		loadReport();
		return fillReport();
	}
	
	/**
	 * Chooses the template, then overrides the page geometry from FormatacaoInfo before compiling,
	 * so the layout follows the chosen form rather than the jrxml's own sizes.
	 */
	private void loadReport() throws JRException, IOException, ClassNotFoundException {
		InputStream jrxml = null;
		 
		// Ordinals above 1 are the four GRUPO_ and PROPRIEDADE_ types. When one of these is
		// combined with average cost including ICMS, they share a single dedicated template
		// instead of tipoQuebra.reportName.
		if (tipoQuebra.ordinal() > 1 && tipoCusto == TipoCusto.MEDIO_COM_ICMS) {
			jrxml = getClass().getResourceAsStream("modelos/registroInventarioGrupoComICMS.jrxml");
		}
		else {
			jrxml = getClass().getResourceAsStream("modelos/" + tipoQuebra.reportName);
		}
		
		JasperDesign design = JRXmlLoader.load(jrxml);        
		jrxml.close();
		
		design.setRightMargin(5);
		// Margins are stored in millimetres and converted to points. For example, 10 mm becomes 28
		// points.
		design.setLeftMargin((int) (formatacaoInfo.leftMargin  * PONTOS_POR_MM));
		design.setTopMargin((int)  (formatacaoInfo.topMargin  * PONTOS_POR_MM));
		design.setPageHeight((int) (formatacaoInfo.tipoFormulario.heightInMm * PONTOS_POR_MM));
		design.setPageWidth((int)  (formatacaoInfo.tipoFormulario.widthInMm  * PONTOS_POR_MM));
		
		int margins = design.getLeftMargin() + design.getRightMargin();
		
		// The column fills the page width minus both margins. On A4 with a 10 mm left margin, that
		// is 595 - (28 + 5) = 562 points.
		design.setColumnWidth((int) (formatacaoInfo.tipoFormulario.widthInMm * PONTOS_POR_MM) - margins);
		
		report = JasperCompileManager.compileReport(design);
		
		subReport = null;
		
		switch (tipoQuebra) {
		case GRUPO_NOME:
		case GRUPO_CODIGO:
			InputStream subReportStream = getClass().getResourceAsStream("modelos/registroInventarioGrupoResumo.jrxml");
			subReport = JasperCompileManager.compileReport(subReportStream);
			subReportStream.close();
			break;
		}
	}
	
	/**
	 * The query must be built before either data source is configured, because both receive
	 * queTGFCTE.
	 */
	private byte[] fillReport() throws Exception {
		JdbcWrapper   jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		
		buildQueryTGFCTE();
		
		Map<String,Object> params = new HashMap<String, Object>();
		
		params.put("DATA_CONTAGEM",       dataFechamento);
		params.put("CODIGO_REFERENCIA",   imprimirCodigoOuReferencia);
		params.put("TIPO_QUEBRA",         tipoQuebra.ordinal());
		params.put("PAGINA_INICIAL",      formatacaoInfo.paginaInicial);
		params.put("ZEBRA",               formatacaoInfo.imprimirZebra);
		// Quantity mask taken from a system parameter and passed to the template for number
		// formatting.
		params.put("MQTD",                MGECoreParameter.getParameter("com.mascara.quantidade"));
		
		// The sub-report parameter is added only for group breaks, matching when loadReport
		// compiles subReport.
		switch (tipoQuebra) {
		case GRUPO_NOME:
		case GRUPO_CODIGO:
			params.put("SUB_REPORT",      subReport);
		}

		JasperPrint jasperPrint = null;
		
		if (imprimirMateriaPrima) {
			// The raw-material path builds its own data source from the same query, cost and
			// description settings. Unlike the inventory path, it gets no jdbc wrapper and no
			// break type.
			MateriaPrimaDataSource dsBuilder = MateriaPrimaDataSource.buildFromElement(null);
			dsBuilder.setQueTGFCTE(queTGFCTE);
			dsBuilder.setTipoCusto(tipoCusto);
			dsBuilder.setDataFechamento(dataFechamento);
			dsBuilder.setDataLimiteCusto(dataLimiteCusto);
			dsBuilder.setDiscriminacaoInfo(discriminacaoInfo);
			dsBuilder.setImprimirRazaoSocial(imprimirRazaoSocial);
			JRDataSource mpDataSource = dsBuilder.buildDataSource();
			jasperPrint = JasperFillManager.fillReport(report, params, mpDataSource); 
		}
		else {
			InventarioDataSource dataSource = new InventarioDataSource(jdbc);
			dataSource.setQueTGFCTE(queTGFCTE);
			dataSource.setTipoCusto(tipoCusto);
			dataSource.setTipoQuebra(tipoQuebra);
			dataSource.setDataLimiteCusto(dataLimiteCusto);
			dataSource.setDiscriminacaoInfo(discriminacaoInfo);
			dataSource.setImprimirRazaoSocial(imprimirRazaoSocial);
			// The data source is opened before filling and closed in finally, so the connection is
			// released even if filling throws.
			dataSource.open();
			try {
				jasperPrint = JasperFillManager.fillReport(report, params, dataSource); 
			} finally {
				dataSource.close();
			}
		}
		
		return JasperExportManager.exportReportToPdf(jasperPrint);
	}
	
	/**
	 * Loads the base SQL, then edits it in place: it replaces filter placeholders, rewrites ORDER
	 * BY for the break type, and restricts by count sequence. It finally binds the date and
	 * company parameters.
	 */
	private void buildQueryTGFCTE() throws Exception {
		queTGFCTE = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
		queTGFCTE.loadSql(getClass(), "sql/RegistroInventarioHelper_queTGFCTE.sql");
		
		if(personalFilter != null) {
			EntityDAO contagemDao = EntityFacadeFactory.getDWFFacade().getDAOInstance("ContagemEstoque");
			
			// Maps filter entity names to the table aliases the SQL uses, so the compiled criteria
			// reference PRO, EMP and so on.
			Map<String, String> aliases = new  HashMap<String, String>();
			aliases.put("Produto","PRO");
			aliases.put("Empresa","EMP");
			aliases.put("Parceiro","PAR");
			aliases.put("Volume","VOL");
			aliases.put("VolumeAlternativo","VOA");
			aliases.put("LocalFinanceiro","LOC");
		
			EntityDAO.CompiledCriteria criteria = contagemDao.buildCompiledCriteria(personalFilter.expression, aliases, personalFilter.params);
			
			queTGFCTE.replaceSQLComment("FROMPERSONALIZEDFILTER", StringUtils.getNullAsEmpty(criteria.getFrom()) + " ");
			
			// Converts each positional ? in the WHERE text into a named parameter, one per loop
			// pass. For example, "PRO.CODPROD = ? AND EMP.CODEMP = ?" becomes ":PARAM_0 ... ?" on
			// the first pass and ":PARAM_1" on the second. Order matters because each pass
			// replaces only the first remaining match.
			int i = 0;
			for (Object param : criteria.getParams()) {
				String paramName = "PARAM_" + i++;
				
				// Group 1 and group 3 capture the characters around the ? that are not quotes. The
				// replacement puts them back, so only the ? itself changes.
				Pattern regex = Pattern.compile("([^'])(\\?)([^']|$)");
				Matcher regexMatcher = regex.matcher(criteria.getWhere());
				StringBuffer newWhere = new StringBuffer();
				regexMatcher.find();
				regexMatcher.appendReplacement(newWhere,"$1:" + paramName + "$3");
				regexMatcher.appendTail(newWhere);
				criteria.setWhere(newWhere.toString());
				
				queTGFCTE.setNamedParameter(paramName, param);
			}
			
			// The filter is applied to the main query exactly as compiled, with named parameters,
			// ANDed onto its existing conditions.
			queTGFCTE.replaceSQLComment("WHEREPERSONALIZEDFILTER",  " AND (" + criteria.getWhere() + ")");
			
			// These two specific rewrites must run before the general TGFCTE. to ESE. rewrite
			// below. Otherwise that rewrite would first turn the text into ESE.DTCONTAGEM and
			// ESE.CODVOL, and these would no longer match.
			criteria.setWhere(criteria.getWhere().replaceAll("TGFCTE.DTCONTAGEM", ":DTCONTAGEM"));
			criteria.setWhere(criteria.getWhere().replaceAll("TGFCTE.CODVOL =", "UNIDADE ="));
			
			// The second placeholder gets a standalone WHERE clause that refers to the ESE alias
			// instead of TGFCTE.
			queTGFCTE.replaceSQLComment("2WHEREPERSONALIZEDFILTER",  " WHERE (" + criteria.getWhere().replaceAll("TGFCTE.", "ESE.") + ")");
		}
		
		// Secondary sort column that matches whether codes or references are printed.
		String campoOrdenacao = "";
		
		if (imprimirCodigoOuReferencia.equals("REFERENCIA")) {
			campoOrdenacao = "REFERENCIA";
		} else {
			campoOrdenacao = "CODIGO";
		}
		
		// Each break type rewrites the base "ORDER BY DESCRPROD" so that rows arrive grouped the
		// way the template breaks. NAO_IMPRIMIR_NOME leaves the base ordering untouched.
		switch (tipoQuebra) {
		case GRUPO_NOME:
			StringUtils.replaceString(
					"ORDER BY DESCRPROD",
					"ORDER BY " + "DESCRICAO_GRUPO" + ", DESCRPROD, " + campoOrdenacao,
					queTGFCTE.getSqlBuf(),
					true);
			break;
		case GRUPO_CODIGO:
			StringUtils.replaceString(
					"ORDER BY DESCRPROD",
					"ORDER BY " + "CODIGO_GRUPO" + ", " + campoOrdenacao + ", DESCRPROD",
					queTGFCTE.getSqlBuf(),
					true);
			break;
		case NAO_IMPRIMIR_CODIGO:
			StringUtils.replaceString(
					"ORDER BY DESCRPROD",
					"ORDER BY " + campoOrdenacao + ", DESCRPROD",
					queTGFCTE.getSqlBuf(),
					true);
			break;
		case PROPRIEDADE_NOME:
			// The CASE ranks ownership by letter. Own stock with PARCEIRO 0 sorts as P, other TIPO
			// values as T, and own stock with a partner as Z. Ascending order therefore lists them
			// in that sequence.
			StringBuilder posse = new StringBuilder(128);
			posse.append(" CASE \n");
			posse.append("    WHEN TIPO = 'P' AND PARCEIRO = 0 THEN 'P' \n");
			posse.append("    WHEN TIPO = 'P' AND PARCEIRO <> 0 THEN 'Z' \n");
			posse.append("    ELSE 'T' \n");
			posse.append(" END");
			StringUtils.replaceString(
					"ORDER BY DESCRPROD",
					"ORDER BY " + posse + ", DESCRPROD, " + campoOrdenacao + ", PARCEIRO",
					queTGFCTE.getSqlBuf(),
					true);
			break;
		case PROPRIEDADE_CODIGO:
			StringBuilder posseCod = new StringBuilder(128);
			posseCod.append(" CASE \n");
			posseCod.append("    WHEN TIPO = 'P' AND PARCEIRO = 0 THEN 'P' \n");
			posseCod.append("    WHEN TIPO = 'P' AND PARCEIRO <> 0 THEN 'Z' \n");
			posseCod.append("    ELSE 'T' \n");
			posseCod.append(" END");
			StringUtils.replaceString(
					"ORDER BY DESCRPROD",
					"ORDER BY " + posseCod + ", " + campoOrdenacao + ", DESCRPROD, PARCEIRO",
					queTGFCTE.getSqlBuf(),
					true);
			break;
		}
		// "C" keeps only the first count (SEQUENCIA 1) and "T" keeps only later counts. Any other
		// value leaves the COPIACONTAGEM placeholder unreplaced, so no sequence restriction is
		// added.
		if ("C".equals(copiaContagem)) {
			queTGFCTE.replaceSQLComment("COPIACONTAGEM", "AND TGFCTE.SEQUENCIA = 1");
		} else if ("T".equals(copiaContagem)) {
			queTGFCTE.replaceSQLComment("COPIACONTAGEM", "AND TGFCTE.SEQUENCIA > 1");
		}
		// The time of day is cleared so the parameter matches a date at the start of the day.
		queTGFCTE.setNamedParameter("DTCONTAGEM", TimeUtils.clearTime(dataFechamento));
		queTGFCTE.setNamedParameter("CODEMP",     codigoEmpresa);
	}
	
	/**
	 * Page formatting options read from the formatacao element. The margins are in millimetres.
	 */
	public static class FormatacaoInfo {
		private TipoFormulario tipoFormulario;
		private int leftMargin;
		private int topMargin;
		private int paginaInicial;
		private boolean imprimirZebra;
		
		public static FormatacaoInfo buildFromElement(Element formatacao) {
			FormatacaoInfo info = new FormatacaoInfo();
			
			// intValue drops any fraction, so a margin of 12.7 mm is used as 12 mm.
			info.leftMargin       = XMLUtils.getRequiredContentChildAsBigDecimal(formatacao, "margemEsquerda").intValue();
			info.topMargin        = XMLUtils.getRequiredContentChildAsBigDecimal(formatacao, "margemSuperior").intValue();
			info.paginaInicial    = XMLUtils.getRequiredContentChildAsBigDecimal(formatacao, "paginaInicial").intValue();
			info.tipoFormulario   = XMLUtils.getContentChildAsEnum(formatacao, "formulario", TipoFormulario.class);
			info.imprimirZebra    = XMLUtils.getContentChildAsBoolean(formatacao, "zebra");
			
			return info;
		}
	}
	
	/**
	 * Paper sizes in millimetres; loadReport converts them to points for the page height, width
	 * and column width.
	 */
	public enum TipoFormulario {
		A4(210, 297), CARTA(216, 279);
		
		private final int widthInMm;
		private final int heightInMm;
		
		private TipoFormulario(int width, int height) {
			widthInMm  =  width;
			heightInMm = height;
		}
	}
	
	/**
	 * Break types for the report. The NOME and CODIGO variants share a template and differ only in
	 * the ORDER BY that buildQueryTGFCTE writes. The ordinal is passed to the template as
	 * TIPO_QUEBRA, so reordering constants changes both that parameter and the ordinal check in
	 * loadReport.
	 */
	public enum TipoQuebra {
		NAO_IMPRIMIR_NOME("registroInventario.jrxml"),
		NAO_IMPRIMIR_CODIGO("registroInventario.jrxml"),
		GRUPO_NOME("registroInventarioGrupo.jrxml"),
		GRUPO_CODIGO("registroInventarioGrupo.jrxml"),
		PROPRIEDADE_NOME("registroInventarioGrupo.jrxml"),
		PROPRIEDADE_CODIGO("registroInventarioGrupo.jrxml");
		
		private final String reportName;
		
		private TipoQuebra(String reportName) {
			this.reportName = reportName;
		}
	}
	
	/**
	 * Flags for which extra columns are appended to the product description on each report row.
	 */
	public static class DiscriminacaoInfo {
		boolean imprimirComplemento;
		boolean imprimirLocalizacao;
		boolean imprimirControle;
		boolean imprimirLocal;
		
		public static DiscriminacaoInfo buildFromElement(Element discriminacao) {
			DiscriminacaoInfo discriminacaoInfo = new DiscriminacaoInfo();
			
			discriminacaoInfo.imprimirComplemento  = XMLUtils.getAttributeAsBoolean(discriminacao, "complemento");
			discriminacaoInfo.imprimirLocalizacao  = XMLUtils.getAttributeAsBoolean(discriminacao, "localizacao");
			discriminacaoInfo.imprimirControle     = XMLUtils.getAttributeAsBoolean(discriminacao, "controle");
			discriminacaoInfo.imprimirLocal        = XMLUtils.getAttributeAsBoolean(discriminacao, "local");
			
			return discriminacaoInfo;
		}
		
		/**
		 * Starts from DESCRPROD and, for each enabled flag in a fixed order, appends a space plus
		 * the column value passed through getNullAsEmpty.
		 */
		public String buildDiscriminacao(ResultSet rsetTGFCTE) throws SQLException {
			String discriminacao = rsetTGFCTE.getString("DESCRPROD");
			
			if (imprimirComplemento) {
				discriminacao += " " + StringUtils.getNullAsEmpty(rsetTGFCTE.getString("COMPLDESC"));
			}
			if (imprimirLocalizacao) {
				discriminacao += " " + StringUtils.getNullAsEmpty(rsetTGFCTE.getString("LOCALIZACAO"));
			}
			if (imprimirControle) {
				discriminacao += " " + StringUtils.getNullAsEmpty(rsetTGFCTE.getString("CONTROLE"));
			}
			if (imprimirLocal) {
				discriminacao += " " + StringUtils.getNullAsEmpty(rsetTGFCTE.getString("DESCRLOCAL"));
			}

			return discriminacao;
		}
		
		/**
		 * Same composition as the ResultSet overload, for rows already held in a map keyed by the
		 * same column names.
		 */
		public String buildDiscriminacao(Map<String, Object> row) throws SQLException {
			String discriminacao = (String) row.get("DESCRPROD");
			
			if (imprimirComplemento) {
				discriminacao += " " + StringUtils.getNullAsEmpty(row.get("COMPLDESC"));
			}
			if (imprimirLocalizacao) {
				discriminacao += " " + StringUtils.getNullAsEmpty(row.get("LOCALIZACAO"));
			}
			if (imprimirControle) {
				discriminacao += " " + StringUtils.getNullAsEmpty(row.get("CONTROLE"));
			}
			if (imprimirLocal) {
				discriminacao += " " + StringUtils.getNullAsEmpty(row.get("DESCRLOCAL"));
			}

			return discriminacao;
		}
	}
	
	/**
	 * Cost types, each naming the cost column to read. The ATUAL and HISTORICO variants map to the
	 * same column, so anything that treats them differently must do so outside nomeCampo.
	 */
	public enum TipoCusto {
		MEDIO_COM_ICMS("CUSMEDICM"), MEDIO_SEM_ICMS("CUSSEMICM"), GERENCIAL_ATUAL("CUSGER"), 
		GERENCIAL_HISTORICO("CUSGER"), REPOSICAO_ATUAL("CUSREP"), REPOSICAO_HISTORICO("CUSREP");
		
		public final String nomeCampo;
		
		private TipoCusto(String nomeCampo) {
			this.nomeCampo = nomeCampo;
		}
	}
}
