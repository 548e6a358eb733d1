/*
 * Checks the write services of the stock-count service and the loading of the count grid. Tests
 * build count records with registro and post them through confirmar as delete and add lists, with
 * optional adjustments. They then read TGFCTE back through CONTAGENS, which skips the sequence 1
 * copy rows. Other tests post barcode reads, serial counts and per-page counts, and one loads the
 * grid from session properties and criteria. Several tests set TSIPAR keys with sql before
 * calling, so expectations depend on those settings as well as on the fixture.
 */
package br.com.meldaria.inventario;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

/** ContagemEstoqueSP's writes (counts, serial counts, barcodes, printed pages) and the count grid. */
class ContagemEstoqueGravacaoTest extends HostTestSupport {

	/**
	 * Each row reads local|product|control|unit|sequence|counted quantity|base-unit quantity, so
	 * the last two columns show the unit conversions.
	 */
	private static final String CONTAGENS = "SELECT CODLOCAL, CODPROD, CONTROLE, CODVOL, SEQUENCIA, QTDEST, QTDESTUNCAD FROM TGFCTE "
			+ "WHERE SEQUENCIA > 1 ORDER BY CODLOCAL, CODPROD, CONTROLE, CODVOL, SEQUENCIA";

	@Override
	protected String[] rows() {
		// Product 11 is lot-controlled and product 12 serial-controlled. TGFVOA gives product 11 a
		// CX factor of 10 for lot L1, a CX factor of 20 for blank control and a DZ divisor of 2,
		// and gives product 10 a CX factor of 12 with its own barcode.
		return new String[] {
				"INSERT INTO TSIEMP VALUES (1, 'Empresa Um Ltda', 'Um'), (2, 'Empresa Dois SA', 'Dois')",
				"INSERT INTO TGFLOC VALUES (5, 'Depósito')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, REFERENCIA, TIPCONTEST, TITCONTEST) VALUES "
						+ "(10, 'Parafuso', 'UN', 'REF10', 'N', NULL), (11, 'Porca', 'UN', NULL, 'L', 'Lote'), (12, 'Celular', 'UN', NULL, 'E', NULL)",
				"INSERT INTO TGFVOA (CODPROD, CODVOL, CONTROLE, QUANTIDADE, DIVIDEMULTIPLICA, CODBARRA) VALUES (10, 'CX', ' ', 12, 'M', '789100'), "
						+ "(11, 'CX', 'L1', 10, 'M', NULL), (11, 'CX', ' ', 20, 'M', NULL), (11, 'DZ', ' ', 2, 'D', NULL)",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, ESTOQUE, CODBARRA, DTFABRICACAO) VALUES "
						+ "(1, 10, 5, ' ', 30, '789010', NULL), (1, 11, 5, 'L1', 8, '789011', DATE '2026-01-01')",
				"INSERT INTO TGFBAR VALUES ('789099', 11, 'UN')",
				"INSERT INTO TGFCTP (NUIMP, PAGINA, SEQUENCIA, CODLOCAL, CODPROD, CONTROLE, CODVOL) VALUES (7, 1, 1, 5, 10, ' ', 'UN'), (7, 1, 2, 5, 11, 'L1', NULL)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, DTNEG) VALUES (100, 2, DATE '2026-11-01')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CODLOCALORIG) VALUES (100, 1, 2, 12, 5)",
				"INSERT INTO TGFSER VALUES (100, 1, 'IMEI1', 12, 1)",
				"INSERT INTO TGFCTE (DTCONTAGEM, CODEMP, CODLOCAL, CODPROD, CONTROLE, CODVOL, SEQUENCIA, QTDEST) VALUES "
						+ "(DATE '2026-12-01', 1, 5, 11, 'L1', 'UN', 1, 8)" };
	}

	/**
	 * Every record is dated 10/12/2026 for company 1, local 5, partner 0, type P and sequence 2;
	 * extra adds quantities or dates.
	 */
	private static String registro(String codProd, String controle, String codVol, String extra) {
		return "<r DTCONTAGEM='10/12/2026' CODEMP='1' CODLOCAL='5' CODPROD='" + codProd + "' CONTROLE='" + controle + "' CODVOL='" + codVol
				+ "' CODPARC='0' TIPO='P' SEQUENCIA='2' " + extra + "/>";
	}

	/**
	 * Deletions are written before additions inside confirmacao, and ajustes follows both.
	 */
	private static Element confirmar(String service, String toAdd, String toDelete, String ajustes) throws Exception {
		return call("ContagemEstoqueSP." + service, "<requestBody><confirmacao><contagensToDelete>" + toDelete + "</contagensToDelete><contagensToAdd>"
				+ toAdd + "</contagensToAdd>" + ajustes + "</confirmacao></requestBody>");
	}

	@Test
	void confirmarContagemIncluiAlteraERemove() throws Exception {
		// The delete targets sequence 9, which does not exist, and the call still ends ok; the add
		// stores 5 in UN, whose base quantity is also 5.
		Element response = confirmar("confirmarContagemEstoque", registro("10", " ", "UN", "QTDEST='5'"), registro("10", " ", "UN", "").replace("'2'", "'9'"), "");
		assertEquals("ok", response.getAttributeValue("status"));
		assertEquals(List.of("5|10| |UN|2|5|5"), query(CONTAGENS));
		// Confirming the same key again replaces the quantity with 6 instead of adding it to 5.
		confirmar("confirmarContagemEstoque", registro("10", " ", "UN", "QTDEST='6'"), "", "");
		assertEquals(List.of("5|10| |UN|2|6|6"), query(CONTAGENS));
		confirmar("confirmarContagemEstoque", "", registro("10", " ", "UN", ""), "");
		assertEquals(List.of(), query(CONTAGENS));
	}

	@Test
	void unidadeAlternativaPeloControleDoItemOuEmBrancoSenaoErro() throws Exception {
		// L1 in CX uses the L1 factor, 2 × 10 = 20. L2 has no row of its own and falls back to the
		// blank-control factor, 2 × 20 = 40. DZ divides, 3 / 2 = 1.5.
		confirmar("confirmarContagemEstoque", registro("11", "L1", "CX", "QTDEST='2'") + registro("11", "L2", "CX", "QTDEST='2'")
				+ registro("11", " ", "DZ", "QTDEST='3'"), "", "");
		assertEquals(List.of("5|11| |DZ|2|3|1.5", "5|11|L1|CX|2|2|20", "5|11|L2|CX|2|2|40"), query(CONTAGENS));
		// Product 10 has no PC unit, so the call fails with a message naming both the unit and the
		// product.
		Element response = confirmar("confirmarContagemEstoque", registro("10", " ", "PC", "QTDEST='1'"), "", "");
		assertEquals("Não foi encontrado o volume alternativo <b>PC</b> para o produto <b>10 - Parafuso</b>.", response.getChildText("statusMessage"));
	}

	@Test
	void datasDivergentesCancelamAteOReenvioComOsAjustes() throws Exception {
		// With date validation on, the manufacture date 01/02/2026 differs from the 01/01/2026
		// held in stock for product 11, lot L1.
		sql("UPDATE TSIPAR SET VALOR = 'S' WHERE CHAVE = 'inv.valida.data.fab.val'");
		String contagem = registro("11", "L1", "UN", "QTDEST='4' DTFABRICACAO='01/02/2026'");
		Element response = confirmar("confirmarContagemEstoque", contagem, "", "");
		// The call comes back cancelled with a client event naming the product and lot, and no
		// count is written.
		assertEquals("cancelado", response.getAttributeValue("status"));
		Element produto = response.getChild("clientEvent").getChild("event").getChild("produto");
		assertEquals("br.com.meldaria.mgeinv.event.divergencia.data.fab.val 11 L1", response.getChild("clientEvent").getAttributeValue("type") + " "
				+ produto.getAttributeValue("codProd") + " " + produto.getAttributeValue("controle"));
		assertEquals(List.of(), query(CONTAGENS));
		// The same count is resent with an adjustment for that product, company and lot; it is
		// accepted, and the stored dates come from the adjustment, not from the 01/02 in the
		// count.
		response = confirmar("confirmarContagemEstoque", contagem, "",
				"<ajustesDataFabVal><a codProd='11' codEmp='1' controle='L1' dtFab='15/01/2026' dtVal='15/01/2027'/></ajustesDataFabVal>");
		assertEquals("ok", response.getAttributeValue("status"));
		assertEquals(List.of("4|2026-01-15 00:00:00|2027-01-15 00:00:00"), query("SELECT QTDEST, DTFABRICACAO, DTVAL FROM TGFCTE WHERE SEQUENCIA = 2"));
	}

	@Test
	void contagemPorSerieSoDeProdutoControladoPorSerieEDaEmpresaDaSerie() throws Exception {
		String serie = "<r DTCONTAGEM='10/12/2026' CODPROD='12' SERIE='IMEI1' CODEMP='1' CODLOCAL='5' ESTOQUE='1'/>";
		// Product 10's control type is N, and the mixed batch fails as a whole, so the valid
		// product 12 row is not stored either.
		Element response = confirmar("confirmarContagemEstoqueSerie", serie + serie.replace("'12'", "'10'"), "", "");
		assertEquals("O produto 10 , não é um produto controlado por série. Produto não pode ser contado na tela de Contagem de estoque por série.",
				response.getChildText("statusMessage"));
		assertEquals(List.of(), query("SELECT SERIE FROM TGFCTS"));
		confirmar("confirmarContagemEstoqueSerie", serie, "", "");
		// Sent alone, the serial count is stored with type C.
		assertEquals(List.of("C|12|IMEI1|1"), query("SELECT TIPCONTAGEM, CODPROD, SERIE, CODEMP FROM TGFCTS"));
		// With company validation on, company 1 no longer matches company 2, where nota 100 holds
		// the serial's stock.
		sql("DELETE FROM TGFCTS", "UPDATE TSIPAR SET VALOR = 'S' WHERE CHAVE = 'inv.valida.local.empresa.contagem.serie'");
		response = confirmar("confirmarContagemEstoqueSerie", serie, "", "");
		assertEquals("A empresa informada para o produto 12 e série: 'IMEI1', não é a empresa que consta no estoque (Empresa do estoque: 2)",
				response.getChildText("statusMessage"));
	}

	@Test
	void buscaProdutoPorCodigoDeBarras() throws Exception {
		// Enables control use so that reading a stock barcode reports its lot.
		sql("UPDATE TSIPAR SET VALOR = 'S' WHERE CHAVE = 'com.utiliza.controle'");
		// 789011 is product 11's stock barcode at local 5 with lot L1, so the reply carries that
		// lot together with its lot type and title.
		Element produto = call("ContagemEstoqueSP.buscaProdutoPorCodigoBarra", "<requestBody><params codLocal='5' codBarra='789011'/></requestBody>")
				.getChild("responseBody").getChild("informacoesProduto");
		assertEquals("11 5 L1 UN L Lote", produto.getChildText("codProd") + " " + produto.getChildText("codLocal") + " " + produto.getChildText("controle")
				+ " " + produto.getChildText("codVol") + " " + produto.getChildText("tipContest") + " " + produto.getChildText("titContest"));
		// 789100 is product 10's CX unit barcode. The requested local 0 is echoed back, the unit
		// comes from the barcode, and no tipContest element is returned.
		produto = call("ContagemEstoqueSP.buscaProdutoPorCodigoBarra", "<requestBody><params codLocal='0' codBarra='789100'/></requestBody>")
				.getChild("responseBody").getChild("informacoesProduto");
		assertEquals("10 0 CX null", produto.getChildText("codProd") + " " + produto.getChildText("codLocal") + " " + produto.getChildText("codVol")
				+ " " + produto.getChildText("tipContest"));
		// The stock barcode belongs to local 5, so at local 6 it is reported as unknown.
		assertEquals("Código de Barras inexistente: \"789011\".", call("ContagemEstoqueSP.buscaProdutoPorCodigoBarra",
				"<requestBody><params codLocal='6' codBarra='789011'/></requestBody>").getChildText("statusMessage"));
	}

	@Test
	void leiturasPorCodigoDeBarrasAcumulamNaUltimaContagem() throws Exception {
		// Each read resolves through a different source: 789010 is a stock barcode, 789100 a unit
		// barcode, 789099 a TGFBAR entry of product 11, REF10 product 10's reference, and 11 is
		// plain product code 11 at local 6.
		call("ContagemEstoqueSP.salvaContagemPorCodigoBarra", "<requestBody><params codEmp='1' dtContagem='10/12/2026'>"
				+ "<row codLocal='5' codBarra='789010' qtd='3'/><row codLocal='5' codBarra='789100' qtd='2'/><row codLocal='5' codBarra='789099' qtd='1'/>"
				+ "<row codLocal='5' codBarra='REF10' qtd='4'/><row codLocal='6' codBarra='11' qtd='5'/></params></requestBody>");
		// 789100 in CX stores 2 and 2 × 12 = 24 base units. Product 10 in UN is read twice, 3 and
		// 4, and ends as one row of 7 in sequence 3, while keys read once stay in sequence 2.
		assertEquals(List.of("5|10| |CX|2|2|24", "5|10| |UN|3|7|7", "5|11| |UN|2|1|1", "6|11| |UN|2|5|5"), query(CONTAGENS));
		Element response = call("ContagemEstoqueSP.salvaContagemPorCodigoBarra",
				"<requestBody><params codEmp='1' dtContagem='10/12/2026'><row codLocal='5' codBarra='000' qtd='1'/></params></requestBody>");
		assertEquals("Código de Barras inexistente: \"000\".", response.getChildText("statusMessage"));
	}

	@Test
	void leiturasComProdutoEControleInformados() throws Exception {
		// Both reads give product, unit and lot directly, so no barcode is looked up.
		call("ContagemEstoqueSP.salvaContagemPorCodigoBarraComControle", "<requestBody><params codEmp='1' dtContagem='10/12/2026'>"
				+ "<row codLocal='5' codProd='11' codVol='UN' controle='L1' qtd='2'/><row codLocal='5' codProd='11' codVol='UN' controle='L1' qtd='3'/>"
				+ "</params></requestBody>");
		// The two reads of 2 and 3 for the same key again end as one sequence 3 row of 5.
		assertEquals(List.of("5|11|L1|UN|3|5|5"), query(CONTAGENS));
	}

	@Test
	void contagemPorPaginaIncluiAlteraEDesfazSemALinhaDaPagina() throws Exception {
		String linhas = "<contagem local='5' produto='10' volume='UN' quantidade='7'/><contagem local='5' produto='11' controle='L1' quantidade='2'/>";
		String pagina = "<requestBody><contagemPagina dataContagem='10/12/2026' empresa='1' opcaoContagem='%s'>%s</contagemPagina></requestBody>";
		// Each INCLUIR opens a new sequence: the first writes sequence 2, the second sequence 3.
		call("ContagemEstoqueSP.incluirContagemPorPagina", String.format(pagina, "INCLUIR", linhas));
		call("ContagemEstoqueSP.incluirContagemPorPagina", String.format(pagina, "INCLUIR", linhas));
		// ALTERAR rewrites only the latest sequence, so product 10 keeps 7 in sequence 2 and has 9
		// in sequence 3.
		call("ContagemEstoqueSP.incluirContagemPorPagina", String.format(pagina, "ALTERAR", "<contagem local='5' produto='10' volume='UN' quantidade='9'/>"));
		// The line sent without a volume is stored with CODVOL 0, and page counts leave the base
		// quantity empty.
		assertEquals(List.of("5|10| |UN|2|7|null", "5|10| |UN|3|9|null", "5|11|L1|0|2|2|null", "5|11|L1|0|3|2|null"), query(CONTAGENS));
		// Print 7's page lines take the latest quantities: 9 for product 10 and 2 for product 11,
		// lot L1.
		assertEquals(List.of("9", "2"), query("SELECT QTD FROM TGFCTP ORDER BY SEQUENCIA"));
		// Local 6 has no page line, so the call fails, and the change of product 10 to 1 in the
		// same request is not kept either.
		Element response = call("ContagemEstoqueSP.incluirContagemPorPagina", String.format(pagina, "ALTERAR",
				"<contagem local='5' produto='10' volume='UN' quantidade='1'/><contagem local='6' produto='10' volume='UN' quantidade='1'/>"));
		assertEquals("Não foram encontrados registros de contagem por página!", response.getChildText("statusMessage"));
		assertEquals(List.of("9", "2"), query("SELECT QTD FROM TGFCTP ORDER BY SEQUENCIA"));
	}

	@Test
	void gradeDaContagemMostraAQuantidadeDaCopiaOndeNadaFoiContado() throws Exception {
		// Product 11, lot L1, gets a count row with no quantity, while product 10 has 3 in
		// sequence 2 and 1 in sequence 3.
		sql("INSERT INTO TGFCTE (DTCONTAGEM, CODEMP, CODLOCAL, CODPROD, CONTROLE, CODVOL, SEQUENCIA, QTDEST) VALUES "
				+ "(DATE '2026-12-10', 1, 5, 11, 'L1', 'UN', 2, NULL), (DATE '2026-12-10', 1, 5, 10, ' ', 'UN', 2, 3), (DATE '2026-12-10', 1, 5, 10, ' ', 'UN', 3, 1)");
		String propriedades = "<sessionProperty name='br.com.meldaria.mgeinvent.contagemestoque.CodEmp' value='1'/>"
				+ "<sessionProperty name='br.com.meldaria.mgeinvent.contagemestoque.Sequencia' value='2'/>"
				+ "<sessionProperty name='br.com.meldaria.mgeinvent.contagemestoque.DtContagem' value='10/12/2026'/>";
		// With copy date 01/12, the empty count of product 11, lot L1, shows the copy's 8, which
		// passes QTDEST > 5; product 10's 3 does not.
		Element body = call("ContagemEstoque.loadRecords", "<requestBody>" + propriedades
				+ "<sessionProperty name='br.com.meldaria.mgeinvent.contagemestoque.DtCopia' value='01/12/2026'/>"
				+ "<criteria><expression>this.QTDEST &gt; ?</expression><parameters><parameter type='F' value='5'/></parameters></criteria></requestBody>")
				.getChild("responseBody");
		assertEquals(1, body.getChildren().size());
		assertEquals("11 L1 8", body.getChild("ContagemEstoque").getAttributeValue("CODPROD") + " "
				+ body.getChild("ContagemEstoque").getAttributeValue("CONTROLE") + " " + body.getChild("ContagemEstoque").getAttributeValue("QTDEST"));
		// With isContagemImplantacao set, no copy date and no criteria, two rows come back.
		body = call("ContagemEstoque.loadRecords", "<requestBody>" + propriedades
				+ "<sessionProperty name='br.com.meldaria.mgeinvent.contagemestoque.isContagemImplantacao' value='true'/></requestBody>").getChild("responseBody");
		assertEquals(2, body.getChildren().size());
		// Filters on the entities the grid maps to TEMP1; the rows come ordered by product.
		sql("INSERT INTO TGFPAR VALUES (7, 'Fornecedor Sete')", "INSERT INTO TGFCTE (DTCONTAGEM, CODEMP, CODLOCAL, CODPROD, CODVOL, CODPARC, TIPO, SEQUENCIA, QTDEST) "
				+ "VALUES (DATE '2026-12-10', 1, 5, 12, 'UN', 7, 'T', 2, 1)");
		// Each entry holds an expression, its parameters and the expected products. P% matches
		// Parafuso and Porca but not Celular, and only the added product 12 row has partner 7.
		String[][] filtros = { { "Produto.DESCRPROD LIKE ? AND Local.DESCRLOCAL = ?", "<parameter type='S' value='P%'/><parameter type='S' value='Depósito'/>", "10 11 " },
				{ "Parceiro.NOMEPARC LIKE ?", "<parameter type='S' value='Forn%'/>", "12 " } };
		for (String[] filtro : filtros) {
			body = call("ContagemEstoque.loadRecords", "<requestBody>" + propriedades
					+ "<sessionProperty name='br.com.meldaria.mgeinvent.contagemestoque.DtCopia' value='01/12/2026'/><criteria><expression>" + filtro[0]
					+ "</expression><parameters>" + filtro[1] + "</parameters></criteria></requestBody>")
					.getChild("responseBody");
			StringBuilder produtos = new StringBuilder();
			for (Object contagem : body.getChildren()) {
				produtos.append(((Element) contagem).getAttributeValue("CODPROD")).append(' ');
			}
			// The expected strings end in a space because one is appended after each product.
			assertEquals(filtro[2], produtos.toString());
		}
	}
}
