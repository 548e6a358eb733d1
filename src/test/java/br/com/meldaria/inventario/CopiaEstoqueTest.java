/*
 * Checks the stock-copy services. Stock is copied into sequence 1 count rows, with options to copy
 * today's stock, group, replace, skip zero stock, and add consignment and summed operations;
 * serials are copied separately. copiar posts a copy from company 1 to company 1 dated 05/12/2026
 * with extra attributes and filters, and filtro builds a personal filter with one typed parameter.
 * Results are read back through COPIA. Some tests set TSIPAR keys with sql first, so their results
 * depend on those settings.
 */
package br.com.meldaria.inventario;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

/** CopiaEstoqueSP and CopiaEstoquePorSerieSP: stock copies, their rules, and serial copies. */
class CopiaEstoqueTest extends HostTestSupport {

	/**
	 * Each row reads company|local|product|control|partner|type|quantity.
	 */
	private static final String COPIA = "SELECT CODEMP, CODLOCAL, CODPROD, CONTROLE, CODPARC, TIPO, QTDEST FROM TGFCTE WHERE SEQUENCIA = 1 "
			+ "ORDER BY CODEMP, CODLOCAL, CODPROD, CONTROLE, CODPARC";

	@Override
	protected String[] rows() {
		// Nota 200 of 08/12 takes 4 units of product 10 out of local 5 after the 05/12 copy date.
		// Nota 300 is a consignment to partner 77 with 6 negotiated and 1 delivered. Nota 302 is
		// an order dated 10/12.
		return new String[] {
				"INSERT INTO TSIEMP VALUES (1, 'Empresa Um Ltda', 'Um'), (2, 'Empresa Dois SA', 'Dois')",
				"INSERT INTO TGFGRU VALUES (1, 'Ferragens'), (2, 'Eletrônicos')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, CODGRUPOPROD) VALUES (10, 'Parafuso', 'UN', 1), (11, 'Porca', 'UN', 1), "
						+ "(12, 'Celular', 'UN', 2), (13, 'Arruela', 'UN', 1)",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, ESTOQUE) VALUES (1, 10, 5, ' ', 30), (1, 10, 6, ' ', 5), (1, 11, 5, 'L1', 8), "
						+ "(1, 11, 5, 'L2', 2), (1, 12, 5, ' ', 0)",
				"INSERT INTO TGFTOP VALUES (1, DATE '2026-01-01', 'Venda', 'S'), (3, DATE '2026-01-01', 'Remessa em consignação', 'N'), "
						+ "(5, DATE '2026-01-01', 'Pedido', 'N')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, DTNEG) VALUES (200, 1, 0, 1, DATE '2026-01-01', DATE '2026-12-08'), "
						+ "(300, 1, 77, 3, DATE '2026-01-01', DATE '2026-12-01'), (302, 1, 0, 5, DATE '2026-01-01', DATE '2026-12-10'), "
						+ "(500, 1, 0, 1, NULL, DATE '2026-11-01'), (501, 2, 0, 1, NULL, DATE '2026-11-02')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CODLOCALORIG, CONTROLE, QTDNEG, QTDENTREGUE, ATUALESTOQUE, PENDENTE) VALUES "
						+ "(200, 1, 1, 10, 5, ' ', 4, 0, -1, 'N'), (300, 1, 1, 10, 5, ' ', 6, 1, 0, 'S'), (302, 1, 1, 12, 5, ' ', 2, 0, 0, 'N'), "
						+ "(500, 1, 1, 12, 5, ' ', 2, 0, 1, 'N'), (501, 1, 2, 12, 6, ' ', 1, 0, 1, 'N')",
				"INSERT INTO TGFESE VALUES (400, 1, 1, 13, 5, ' ')",
				"INSERT INTO TGFSER VALUES (500, 1, 'IMEI1', 12, 1), (500, 1, 'IMEI2', 12, 1), (501, 1, 'IMEI3', 12, 1)" };
	}

	/**
	 * Source and destination companies and the copy date are fixed; only the extra attributes and
	 * the filters vary.
	 */
	private static Element copiar(String atributos, String filtros) throws Exception {
		return call("CopiaEstoqueSP.executarCopia", "<requestBody><params codEmp='1' codEmpDest='1' dataCopia='05/12/2026' " + atributos + ">"
				+ filtros + "</params></requestBody>");
	}

	private static String filtro(String expressao, String tipo, String valor) {
		return "<personalFilter><expression>" + expressao + "</expression><parameters><parameter type='" + tipo + "' value='" + valor
				+ "'/></parameters></personalFilter>";
	}

	@Test
	void verificaCopiaNaDataOuHoje() throws Exception {
		// With no copy date sent, the reply reports no copy together with today's date.
		Element body = call("CopiaEstoqueSP.verificarExistenciaCopia", "<requestBody><params codEmpDest='1'/></requestBody>").getChild("responseBody");
		assertEquals("false " + TimeUtils.formataDDMMYYYY(new Timestamp(TimeUtils.getToday())),
				body.getAttributeValue("existeCopia") + " " + body.getAttributeValue("dtCopia"));
		// copiarEstHoje copies current stock, but the copy is still recorded under 05/12/2026.
		copiar("copiarEstHoje='true'", "");
		body = call("CopiaEstoqueSP.verificarExistenciaCopia", "<requestBody><params codEmpDest='1' dataCopia='05/12/2026'/></requestBody>")
				.getChild("responseBody");
		assertEquals("true 05/12/2026", body.getAttributeValue("existeCopia") + " " + body.getAttributeValue("dtCopia"));
	}

	@Test
	void copiaDoEstoqueDeHojeParaOutraEmpresa() throws Exception {
		Element response = call("CopiaEstoqueSP.executarCopia", "<requestBody><params codEmp='1' codEmpDest='2' copiarEstHoje='true'/></requestBody>");
		assertEquals("5", response.getChild("responseBody").getAttributeValue("produtosCopiados"));
		// Each of company 1's five stock rows is copied into company 2 unchanged, including
		// product 12 with zero stock.
		assertEquals(List.of("2|5|10| |0|P|30", "2|5|11|L1|0|P|8", "2|5|11|L2|0|P|2", "2|5|12| |0|P|0", "2|6|10| |0|P|5"), query(COPIA));
	}

	@Test
	void copiaAntigaDesfazOsMovimentosPosterioresNaMesmaChave() throws Exception {
		// Copying to 05/12 puts back the 4 units nota 200 sold from product 10 at local 5 on
		// 08/12, giving 30 + 4 = 34.
		assertEquals("6", copiar("", "").getChild("responseBody").getAttributeValue("produtosCopiados"));
		assertEquals(List.of("1|5|10| |0|P|34", "1|5|11|L1|0|P|8", "1|5|11|L2|0|P|2", "1|5|12| |0|P|0", "1|6|10| |0|P|5"), query(COPIA));
	}

	@Test
	void agrupaPorLocalEControleESubstituiACopiaAnterior() throws Exception {
		copiar("copiarEstHoje='true'", "");
		// Grouping by local and control collapses the rows to local 0 and blank control: product
		// 10 is 30 + 5 = 35 and product 11 is 8 + 2 = 10. substituir leaves only these rows, none
		// from the first copy.
		copiar("copiarEstHoje='true' agruparLocal='true' agruparControle='true' substituir='true'", "");
		assertEquals(List.of("1|0|10| |0|P|35", "1|0|11| |0|P|10", "1|0|12| |0|P|0"), query(COPIA));
	}

	@Test
	void estoqueMaiorQueZeroDescartaOQueNaoTemSaldo() throws Exception {
		// Product 12's zero-stock row is left out, so four rows are copied.
		assertEquals("4", copiar("copiarEstHoje='true' estoqueMaiorZero='true'", "").getChild("responseBody").getAttributeValue("produtosCopiados"));
		assertEquals(List.of("1|5|10| |0|P|30", "1|5|11|L1|0|P|8", "1|5|11|L2|0|P|2", "1|6|10| |0|P|5"), query(COPIA));
	}

	@Test
	void consignacaoOperacoesSomadasEProdutosSemEstoqueDentroDosFiltros() throws Exception {
		sql("UPDATE TSIPAR SET VALOR = '3' WHERE CHAVE = 'tops.consignacao.venda'",
				"UPDATE TSIPAR SET VALOR = '5' WHERE CHAVE = 'invent.tops.somadas.copia.estoque'",
				// Parafuso has stock in locals 5 and 6: its order item of local 5 is added once.
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CODLOCALORIG, CONTROLE, QTDNEG, QTDENTREGUE, ATUALESTOQUE) VALUES (302, 2, 1, 10, 5, ' ', 3, 0, 0)",
				// Arruela's sequence 0 row of local 6 does not stand for its local 5.
				"INSERT INTO TGFCTE (DTCONTAGEM, CODEMP, CODLOCAL, CODPROD, CODVOL, SEQUENCIA) VALUES (DATE '2026-12-05', 1, 6, 13, 'UN', 0)");
		// The operator is written escaped as &lt;&gt; because the expression sits inside XML;
		// local 5 and this filter leave out local 6 and product 11.
		copiar("copiarEstHoje='true' copiarConsigVenda='true' codLocal='5'", filtro("this.CODPROD &lt;&gt; ? AND this.TIPO = 'P'", "I", "11")
				+ "<filtroProdSemEstoque>" + filtro("this.CODEMP = ?", "I", "1") + "</filtroProdSemEstoque>");
		// Product 10 at partner 0 is 30 plus the new order item of 3, giving 33. The consignment
		// to partner 77 gets its own row of 6 − 1 delivered = 5. Product 12 gets order 302's 2,
		// and product 13, which has no stock, is added at 0 through the filter for products
		// without stock.
		assertEquals(List.of("1|5|10| |0|P|33", "1|5|10| |77|P|5", "1|5|12| |0|P|2", "1|5|13| |0|P|0"), query(COPIA));
	}

	@Test
	void filtrosSemProdutoEAtivoSemEstoqueDeHojeSaoErros() throws Exception {
		// Group 9 has no products, so the copy stops with an error.
		assertEquals("Nenhum produto encontrado.\nVerifique seus filtros.", copiar("", "<personalFilter><expression>Produto.CODGRUPOPROD = ?</expression>"
				+ "<parameters><parameter type='I' value='9'/></parameters></personalFilter>").getChildText("statusMessage"));
		// The ATIVO filter is refused without copiarEstHoje, and neither failing call writes a
		// copy row.
		assertEquals("Filtro para \"Ativo\" só pode ser usado com \"Copiar estoque de hoje?\".",
				copiar("copiarConsigVenda='true'", filtro("this.ATIVO = ?", "S", "S")).getChildText("statusMessage"));
		assertEquals(List.of(), query(COPIA));
	}

	@Test
	void copiaPorSerieDaEmpresaOuDeTodasEExclusao() throws Exception {
		String hoje = TimeUtils.formataDDMMYYYY(new Timestamp(TimeUtils.getToday()));
		// Company 1's serials IMEI1 and IMEI2, from nota 500 at local 5, are copied.
		Element body = call("CopiaEstoquePorSerieSP.executarCopia", "<requestBody><params codEmp='1'/></requestBody>").getChild("responseBody");
		assertEquals("2", body.getAttributeValue("produtosCopiados"));
		// Without codEmp every company is covered, and the table ends with one row per serial,
		// including company 2's IMEI3 at local 6.
		body = call("CopiaEstoquePorSerieSP.executarCopia", "<requestBody><params>" + filtro("Produto.DESCRPROD LIKE ?", "S", "Cel%")
				+ "</params></requestBody>").getChild("responseBody");
		assertEquals("1", body.getAttributeValue("produtosCopiados"));
		assertEquals(List.of("E|IMEI1|1|5|1", "E|IMEI2|1|5|1", "E|IMEI3|2|6|1"),
				query("SELECT TIPCONTAGEM, SERIE, CODEMP, CODLOCAL, ESTOQUE FROM TGFCTS ORDER BY SERIE"));
		// A filter that matches no product gives the same error as a stock copy does.
		assertEquals("Nenhum produto encontrado.\nVerifique seus filtros.", call("CopiaEstoquePorSerieSP.executarCopia",
				"<requestBody><params codEmp='1'>" + filtro("this.CODPROD = ?", "I", "99") + "</params></requestBody>").getChildText("statusMessage"));
		// Deleting company 1's copy dated today removes its two serials and leaves company 2's.
		body = call("CopiaEstoquePorSerieSP.excluirCopia", "<requestBody><params codEmp='1' dtCopia='" + hoje + "'/></requestBody>").getChild("responseBody");
		assertEquals("2", body.getAttributeValue("produtosExcluidos"));
		assertEquals(List.of("IMEI3"), query("SELECT SERIE FROM TGFCTS"));
	}
}
