/*
 * Generates the inventory register and the stock copy report through the services, then reads the
 * PDF each one leaves under target and checks its text in order. registro builds a register
 * request with a fixed closing date of 31/12/2020, company 1, first page 7 and an A4 layout. It
 * varies the break, the cost type, the choice of copy or count, the print options and the filter.
 * pdf extracts the text without blanks, and emOrdem checks that the given pieces appear one after
 * another. The rows give four products in three groups, a stock copy (sequence 1), one later count
 * of Parafuso, costs dated around the closing date and production notes of Mesa.
 */
package br.com.meldaria.inventario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import org.jdom.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The inventory register (RegistroInventarioSP.gerarRelatorio) and the stock copy report, read from the PDF left in the session. */
class RegistroInventarioTest extends HostTestSupport {

	/**
	 * Taken when the class loads, before numerosEmPortugues changes the default, so that
	 * restauraLocale can put it back.
	 */
	private static final Locale LOCALE = Locale.getDefault();
	/**
	 * Limits the register to Parafuso, product 10.
	 */
	private static final String SO_PARAFUSO = "<personalFilter><expression>this.CODPROD = ?</expression><parameters><parameter type=\"I\" value=\"10\"/></parameters></personalFilter>";

	@Override
	protected String[] rows() {
		return new String[] {
				"INSERT INTO TSIEMP VALUES (1, 'Meldaria Comércio Ltda', 'Meldaria')",
				"INSERT INTO TGFLOC VALUES (5, 'Depósito')",
				"INSERT INTO TGFGRU VALUES (1, 'Ferragens'), (2, 'Madeiras'), (9, 'Móveis')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, CODGRUPOPROD, NCM) VALUES (10, 'Parafuso', 'UN', 1, '73181500'), "
						+ "(11, 'Arruela', 'UN', 1, '73182200'), (20, 'Tábua', 'UN', 2, '44071000'), (30, 'Mesa', 'UN', 9, '94036000')",
				// Parafuso: copy 5, count 4; Arruela: own stock held by partner 7 and stock of partner 7, copy only.
				"INSERT INTO TGFCTE (DTCONTAGEM, CODEMP, CODLOCAL, CODPROD, CODVOL, CODPARC, TIPO, SEQUENCIA, QTDEST, QTDESTUNCAD) VALUES "
						+ "(DATE '2020-12-31', 1, 5, 10, 'UN', 0, 'P', 1, 5, 5), (DATE '2020-12-31', 1, 5, 10, 'UN', 0, 'P', 2, 4, 4), "
						+ "(DATE '2020-12-31', 1, 5, 11, 'UN', 7, 'P', 1, 8, 8), (DATE '2020-12-31', 1, 5, 11, 'UN', 7, 'T', 1, 3, 3), "
						+ "(DATE '2020-12-31', 1, 5, 20, 'UN', 0, 'P', 1, 2, 2), (DATE '2020-12-31', 1, 5, 30, 'UN', 0, 'P', 1, 3, 3)",
				"INSERT INTO TGFCUS (CODPROD, CODEMP, CODLOCAL, DTATUAL, CUSREP, CUSGER, CUSMED, CUSMEDICM, CUSSEMICM) VALUES "
						+ "(10, 1, 5, DATE '2020-11-01', 2, 3, 4, 7, 6), (10, 1, 5, DATE '2021-06-01', 12, 13, 14, 17, 16), "
						+ "(11, 1, 5, DATE '2020-11-01', 1, 1, 1, 1, 1), (20, 1, 5, DATE '2020-11-01', 4, 4, 4, 4, 4), (30, 1, 5, DATE '2020-11-01', 50, 50, 50, 50, 50)",
				// Production notes of Mesa: 499 older, 500 the latest up to the closing date (5 Mesas from 10 Tábuas and 20 Parafusos), 501 after it.
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, DTNEG) VALUES (499, 1, 'F', DATE '2020-10-01'), (500, 1, 'F', DATE '2020-11-20'), (501, 1, 'F', DATE '2021-01-10')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CODLOCALORIG, QTDNEG, ATUALESTOQUE) VALUES (499, 1, 1, 30, 5, 1, 1), (499, 2, 1, 20, 5, 9, -1), "
						+ "(500, 1, 1, 30, 5, 5, 1), (500, 2, 1, 20, 5, 10, -1), (500, 3, 1, 10, 5, 20, -1), (501, 1, 1, 30, 5, 1, 1), (501, 2, 1, 20, 5, 7, -1)" };
	}

	@BeforeAll
	static void numerosEmPortugues() {
		// The expected texts use comma decimals such as 4,00, which the reports print under this
		// locale.
		Locale.setDefault(new Locale("pt", "BR"));
	}

	@AfterAll
	static void restauraLocale() {
		Locale.setDefault(LOCALE);
	}

	/** The text of the PDF the reply's chave names, blanks removed. */
	private static String pdf(Element response) throws Exception {
		// When the reply is not ok, the assertion fails with the service's own message, before any
		// file is opened.
		assertEquals("ok", response.getAttributeValue("status"), response.getChildText("statusMessage"));
		PdfReader reader = new PdfReader("target/" + response.getChild("responseBody").getChild("relatorio").getAttributeValue("chave"));
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= reader.getNumberOfPages(); i++) {
			text.append(new PdfTextExtractor(reader).getTextFromPage(i));
		}
		// Blanks are removed so that pieces match whatever spacing and line breaks the extraction
		// gives; emOrdem strips its pieces the same way.
		return text.toString().replaceAll("\\s+", "");
	}

	/**
	 * imprimir gets codigoReferencia='CODIGO' unless the caller sets that attribute itself, which
	 * keeps it from being written twice. filtro is either a personalFilter element or empty, and
	 * it goes right after the discrimination by local.
	 */
	private static String registro(String quebra, String custo, String copia, String imprimir, String filtro) throws Exception {
		return pdf(call("RegistroInventarioSP.gerarRelatorio", "<requestBody><inventario><dataFechamento>31/12/2020</dataFechamento><quebra>" + quebra
				+ "</quebra><empresa razaosocial='true'>1</empresa><imprimir " + (imprimir.contains("codigoReferencia") ? "" : "codigoReferencia='CODIGO' ")
				+ imprimir + "/><custo>" + custo
				+ "</custo><discriminacao local='true'/>" + filtro + "<formatacao><margemEsquerda>20</margemEsquerda><margemSuperior>10</margemSuperior>"
				+ "<paginaInicial>7</paginaInicial><formulario>A4</formulario><zebra>true</zebra></formatacao><copiaContagem>" + copia
				+ "</copiaContagem></inventario></requestBody>"));
	}

	private static void emOrdem(String text, String... partes) {
		int from = 0;
		for (String parte : partes) {
			// Each piece is searched for from just past where the previous piece started, so the
			// pieces must appear in the given order. A piece may also begin inside the previous
			// one.
			int at = text.indexOf(parte.replaceAll("\\s+", ""), from);
			assertTrue(at >= 0, parte + " fora de ordem em " + text);
			from = at + 1;
		}
	}

	@Test
	void cadaQuebraOrdenaEAgrupa() throws Exception {
		// NAO_IMPRIMIR_NOME orders by name. Parafuso shows its last count, 4, at the replacement
		// cost of 2020-11-01, which is 2, giving 8; the 2021 cost falls after the closing date.
		// The total is 177 = 8 + Arruela 11 + Tábua 2 × 4 + Mesa 3 × 50.
		String texto = registro("NAO_IMPRIMIR_NOME", "REPOSICAO_HISTORICO", "", "", "");
		emOrdem(texto, "REGISTRO DE INVENTÁRIO Meldaria Comércio Ltda Estoques existentes em 31/12/2020 Folha 7",
				"Arruela", "Mesa", "Parafuso Depósito 4,00 2,00 8,00", "Tábua", "Total geral 177,00");
		// NAO_IMPRIMIR_CODIGO orders by code and prints the code and the NCM before the name.
		emOrdem(registro("NAO_IMPRIMIR_CODIGO", "REPOSICAO_HISTORICO", "", "", ""), "10 73181500 Parafuso", "11", "Arruela", "20", "Tábua", "30", "Mesa");
		// The reference orders like the code; any other value orders by the code.
		sql("UPDATE TGFPRO SET REFERENCIA = 'R' || (40 - CODPROD)");
		// The references become R30, R29, R20 and R10 for codes 10, 11, 20 and 30, so Mesa comes
		// first.
		emOrdem(registro("NAO_IMPRIMIR_CODIGO", "REPOSICAO_HISTORICO", "", "codigoReferencia='REFERENCIA'", ""), "R10 94036000 Mesa", "R20", "Tábua",
				"R29", "Arruela", "R30", "Parafuso");
		// With NOME, the code is printed and ordered just as with CODIGO.
		emOrdem(registro("NAO_IMPRIMIR_CODIGO", "REPOSICAO_HISTORICO", "", "codigoReferencia='NOME'", ""), "10 73181500 Parafuso", "11", "Arruela", "20", "Tábua");
		// The Ferragens group sums Arruela's two rows (8 + 3) and Parafuso's 8 into 19 over 3
		// items.
		emOrdem(registro("GRUPO_NOME", "REPOSICAO_HISTORICO", "", "", ""), "1 - Ferragens", "Arruela", "Parafuso", "Resumo 1 - Ferragens: 3 itens 19,00",
				"2 - Madeiras", "Tábua", "Resumo 2 - Madeiras: 1 itens 8,00", "9 - Móveis", "Mesa", "Total geral 177,00");
		// GRUPO_CODIGO orders by code within each group, so Parafuso (10) comes before Arruela
		// (11).
		emOrdem(registro("GRUPO_CODIGO", "REPOSICAO_HISTORICO", "", "", ""), "1 - Ferragens", "Parafuso", "Arruela", "Resumo 1 - Ferragens", "2 - Madeiras");
		// Own stock held by partner 7 is "Z": its own break, after the partner's stock ("T").
		for (String quebra : new String[] { "PROPRIEDADE_NOME", "PROPRIEDADE_CODIGO" }) {
			texto = registro(quebra, "REPOSICAO_HISTORICO", "", "", "");
			// Own stock held by the company is Parafuso 8, Tábua 8 and Mesa 150, which makes 166.
			// Arruela's T row forms the third-party break, and its P row with partner 7 forms the
			// held-by-third-parties break.
			emOrdem(texto, "Próprios em poder da empresa", "Total Próprios em poder da empresa 166,00", "De terceiros em poder da empresa",
					"Arruela Depósito 3,00", "Total De terceiros em poder da empresa 3,00", "Próprios em poder de terceiros", "Arruela Depósito 8,00",
					"Total Próprios em poder de terceiros 8,00", "Total geral 177,00");
		}
		// texto now holds the PROPRIEDADE_CODIGO register, which orders by code within each
		// property break.
		emOrdem(texto, "Parafuso", "Tábua", "Mesa");
		// The column is the page less its margins, in points: a 75 mm left margin still leaves one.
		emOrdem(pdf(call("RegistroInventarioSP.gerarRelatorio", Files.readString(Paths.get("example/requests/registro.xml"))
				.replace(">10</margemEsquerda>", ">75</margemEsquerda>"))), "1 - Ferragens", "Parafuso Depósito 4,00 6,00 24,00");
	}

	@Test
	void custoDeCadaTipoNaDataDaContagemOuAtual() throws Exception {
		// Each cost type is applied to Parafuso's last count of 4. The historical types take the
		// 2020-11-01 row (CUSGER 3, CUSREP 2) and the current types take the 2021-06-01 row (13,
		// 12). Both average costs take the 2020-11-01 row: CUSMEDICM 7 and CUSSEMICM 6.
		String[][] custos = { { "MEDIO_COM_ICMS", "7,00 28,00" }, { "MEDIO_SEM_ICMS", "6,00 24,00" }, { "GERENCIAL_ATUAL", "13,00 52,00" },
				{ "GERENCIAL_HISTORICO", "3,00 12,00" }, { "REPOSICAO_ATUAL", "12,00 48,00" }, { "REPOSICAO_HISTORICO", "2,00 8,00" } };
		for (String[] custo : custos) {
			String texto = registro("NAO_IMPRIMIR_CODIGO", custo[0], "T", "", SO_PARAFUSO);
			emOrdem(texto, "Parafuso Depósito 4,00 " + custo[1], "Total geral");
			// SO_PARAFUSO keeps Arruela off the report.
			assertFalse(texto.contains("Arruela"), custo[0]);
		}
		// Costs of another company count only while the cost is not controlled by company.
		sql("INSERT INTO TGFCUS (CODPROD, CODEMP, CODLOCAL, DTATUAL, CUSREP) VALUES (10, 2, 5, DATE '2020-12-01', 9)");
		// Company 2's cost of 9, dated 2020-12-01, is later than company 1's cost of 2 and still
		// before the closing date, so it is used: 4 × 9 = 36.
		emOrdem(registro("NAO_IMPRIMIR_CODIGO", "REPOSICAO_HISTORICO", "T", "", SO_PARAFUSO), "Parafuso Depósito 4,00 9,00 36,00");
		// sql commits on its own connection, so the service sees the new parameter; loadRows sets
		// the parameters back before the next test.
		sql("UPDATE TSIPAR SET VALOR = 'S' WHERE CHAVE = 'controla.custo.empresa'");
		emOrdem(registro("NAO_IMPRIMIR_CODIGO", "REPOSICAO_HISTORICO", "T", "", SO_PARAFUSO), "Parafuso Depósito 4,00 2,00 8,00");
		// The filter may name the row's partner, unit and alternative unit.
		sql("INSERT INTO TGFPAR VALUES (7, 'Fornecedor Sete')", "INSERT INTO TGFVOL VALUES ('UN', 'Unidade')",
				"INSERT INTO TGFVOA (CODPROD, CODVOL, CONTROLE, CODBARRA) VALUES (11, 'UN', ' ', NULL), (20, 'UN', ' ', '789')");
		// Arruela passes through partner 7's name and its alternative unit with no barcode. Tábua
		// passes the code test but is excluded because its alternative unit has barcode 789.
		// Parafuso and Mesa have no partner named Forn%. With the copy, Arruela's 8 and 3 at cost
		// 1 give 11.
		String texto = registro("NAO_IMPRIMIR_CODIGO", "REPOSICAO_HISTORICO", "C", "", "<personalFilter><expression>(Parceiro.NOMEPARC LIKE ? OR this.CODPROD = 20) "
				+ "AND Volume.DESCRVOL = ? AND VolumeAlternativo.CODBARRA IS NULL</expression><parameters><parameter type='S' value='Forn%'/>"
				+ "<parameter type='S' value='Unidade'/></parameters></personalFilter>");
		// Both rows are Arruela's: the ordering by code leaves them in either order.
		emOrdem(texto, "Arruela Depósito 8,00 1,00 8,00", "Total geral 11,00");
		emOrdem(texto, "Arruela Depósito 3,00 1,00 3,00", "Total geral 11,00");
		assertFalse(texto.contains("Tábua"));
	}

	@Test
	void quebraPorGrupoComIcmsRecuperavel() throws Exception {
		// With MEDIO_COM_ICMS and the copy, Parafuso's 5 at 7 give 35, and the recoverable ICMS of
		// 5 × (7 − 6) = 5 leaves 30. Arruela's equal costs of 1 add 11 with no ICMS, so the group
		// totals are 46, 5 and 41. Tábua's 8 and Mesa's 150 then bring the grand totals to 204 and
		// 199.
		emOrdem(registro("GRUPO_CODIGO", "MEDIO_COM_ICMS", "C", "", ""), "ICMS recup. Total s/ ICMS", "1 - Ferragens",
				"Parafuso Depósito 5,00 7,00 35,00 5,00 30,00", "Total 1 - Ferragens 46,00 5,00 41,00", "Total geral 204,00 5,00 199,00");
	}

	@Test
	void copiaOuUltimaContagem() throws Exception {
		String copia = registro("NAO_IMPRIMIR_CODIGO", "REPOSICAO_HISTORICO", "C", "", "");
		// C reads the copy, so Parafuso's 5 replaces its count of 4 and raises the total from 177
		// to 179.
		emOrdem(copia, "Parafuso Depósito 5,00", "Arruela", "Tábua", "Mesa", "Total geral 179,00");
		String contagem = registro("NAO_IMPRIMIR_CODIGO", "REPOSICAO_HISTORICO", "T", "", "");
		// T lists only products counted after the copy, here Parafuso's sequence 2, so Mesa and
		// the others drop out.
		emOrdem(contagem, "Parafuso Depósito 4,00 2,00 8,00", "Total geral 8,00");
		assertFalse(contagem.contains("Mesa"));
	}

	@Test
	void materiasPrimasDoProdutoAcabadoNaUltimaProducao() throws Exception {
		// Group 9, Móveis, becomes the finished-goods group, so Mesa's count is replaced by its
		// raw materials.
		sql("UPDATE TSIPAR SET VALOR = '9' WHERE CHAVE = 'invent.grupo.produtos.acabados'");
		// Cadeira's production made nothing: Cola, only consumed there, is listed with nothing.
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, CODGRUPOPROD) VALUES (31, 'Cadeira', 'UN', 9), (21, 'Cola', 'UN', 2)",
				"INSERT INTO TGFCTE (DTCONTAGEM, CODEMP, CODLOCAL, CODPROD, CODVOL, SEQUENCIA, QTDEST, QTDESTUNCAD) VALUES (DATE '2020-12-31', 1, 5, 31, 'UN', 1, 1, 1)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, DTNEG) VALUES (510, 1, 'F', DATE '2020-11-25')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CODLOCALORIG, QTDNEG, ATUALESTOQUE) VALUES (510, 1, 1, 31, 5, 0, 1), (510, 2, 1, 21, 5, 2, -1)");
		// 3 Mesas hold 3 * 20 / 5 Parafusos and 3 * 10 / 5 Tábuas of note 500.
		String texto = registro("NAO_IMPRIMIR_CODIGO", "REPOSICAO_HISTORICO", "", "materiaPrima='true'", "");
		// Parafuso becomes 4 + 3 × 20 / 5 = 16 at cost 2, and Tábua 2 + 3 × 10 / 5 = 8 at cost 4,
		// giving 32 each; with Arruela's 11 the total is 75. Note 499 is older than note 500, and
		// note 501 comes after the closing date.
		emOrdem(texto, "Parafuso Depósito 16,00 2,00 32,00", "Arruela Depósito 11,00 1,00 11,00", "Tábua Depósito 8,00 4,00 32,00", "Total geral 75,00");
		// Cola has no TGFCUS row, and its cost and value print as zero along with its quantity.
		emOrdem(texto, "Cola Depósito 0,00 0,00 0,00");
		assertFalse(texto.contains("Mesa"));
	}

	@Test
	void relatorioDaCopiaDeEstoque() throws Exception {
		// The copy report prints one line per copy row of company 1 on that date. Arruela
		// therefore appears twice, with 8 and 3, and Parafuso shows its copy of 5 rather than the
		// count of 4; the products come in name order.
		emOrdem(pdf(call("RelatoriosInventarioSP.gerarRelatorioCopiaEstoque", "<requestBody><params codEmp='1' dtCopia='31/12/2020'/></requestBody>")),
				"Cópia de estoque da empresa 1 em 31/12/2020", "5 Depósito 11 Arruela UN 8,00", "5 Depósito 11 Arruela UN 3,00", "30 Mesa UN 3,00",
				"10 Parafuso UN 5,00", "20 Tábua UN 2,00");
		// Leaving out dtCopia makes the reply's status message name the missing attribute.
		Element erro = call("RelatoriosInventarioSP.gerarRelatorioCopiaEstoque", "<requestBody><params codEmp='1'/></requestBody>");
		assertEquals("Atributo obrigatório não informado: dtCopia", erro.getChildText("statusMessage"));
	}
}
