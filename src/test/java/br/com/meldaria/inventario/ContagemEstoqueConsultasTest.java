/*
 * Checks the read-only queries of the stock-count service against a fixture with two companies,
 * counts on several dates and sequences, one print with numbered pages and one serial present in
 * notas of both companies. Sequence 1 rows are stock copies and higher sequences are counts, which
 * separates the copy list from the count list. Results are read as child text or, for lists,
 * flattened by attributes. One test changes a TSIPAR key with sql between two calls to show the
 * serial lookup's output change.
 */
package br.com.meldaria.inventario;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

/** ContagemEstoqueSP's look-ups: copies, counts, existence checks, printed pages and serials. */
class ContagemEstoqueConsultasTest extends HostTestSupport {

	@Override
	protected String[] rows() {
		return new String[] {
				"INSERT INTO TSIEMP VALUES (1, 'Empresa Um Ltda', 'Um'), (2, 'Empresa Dois SA', 'Dois')",
				"INSERT INTO TGFLOC VALUES (5, 'Depósito')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL) VALUES (10, 'Parafuso', 'UN')",
				"INSERT INTO TGFCTE (DTCONTAGEM, CODEMP, CODLOCAL, CODPROD, CODVOL, SEQUENCIA, QTDEST) VALUES "
						+ "(DATE '2026-12-01', 1, 5, 10, 'UN', 1, 5), (DATE '2026-12-01', 1, 5, 10, 'UN', 2, 4), "
						+ "(DATE '2026-12-01', 1, 5, 10, 'UN', 3, 6), (DATE '2026-12-03', 1, 5, 10, 'UN', 2, 1), "
						+ "(DATE '2026-12-05', 2, 5, 10, 'UN', 1, 7)",
				"INSERT INTO TGFCTP (NUIMP, PAGINA, SEQUENCIA, CODLOCAL, CODPROD, CODVOL) VALUES (7, 1, 1, 5, 10, 'UN'), (7, 3, 1, 5, 10, 'UN')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, DTNEG) VALUES (100, 1, DATE '2026-11-01'), (101, 2, DATE '2026-11-20')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CODLOCALORIG) VALUES (100, 1, 1, 10, 5), (101, 1, 2, 10, 5)",
				"INSERT INTO TGFSER (NUNOTA, SEQUENCIA, SERIE, CODPROD, ATUALESTOQUE) VALUES (100, 1, 'S1', 10, 1), (101, 1, 'S1', 10, 1)" };
	}

	/**
	 * Joins the named attributes of each child with single spaces; a missing attribute comes back
	 * null from JDOM and is appended as the text null.
	 */
	private static List<String> attributes(Element list, String... names) {
		List<String> rows = new ArrayList<String>();
		for (Object child : list.getChildren()) {
			StringBuilder row = new StringBuilder();
			for (String name : names) {
				row.append(row.length() > 0 ? " " : "").append(((Element) child).getAttributeValue(name));
			}
			rows.add(row.toString());
		}
		return rows;
	}

	@Test
	void copiasDeEstoqueMaisNovasPrimeiro() throws Exception {
		// Company 1 shows only 01/12, its sequence 1 date, and not the 03/12 count; the newer
		// 05/12 copy of company 2 comes first.
		Element body = call("ContagemEstoqueSP.getCopiasEstoquePorEmpresa", "<requestBody/>").getChild("responseBody");
		assertEquals(List.of("05/12/2026 2 Dois", "01/12/2026 1 Um"), attributes(body.getChild("copias"), "DTCONTAGEM", "CODEMP", "NOMEFANTASIA"));
	}

	@Test
	void contagensDaEmpresaTodasOuSoAsUltimas() throws Exception {
		// Company 1's sequences 2 and 3 on 01/12 come back as counts 1 and 2, and its 03/12
		// sequence 2 as count 1. Only the first element's place is asserted; the rest are compared
		// as a set.
		Element todas = call("ContagemEstoqueSP.getContagensPorEmpresa", "<requestBody><param codEmp='1'/></requestBody>");
		List<String> contagens = attributes(todas.getChild("responseBody").getChild("contagens"), "DTCONTAGEM", "NROCONTAGEM");
		assertEquals("03/12/2026 1", contagens.get(0));
		assertEquals(Set.of("03/12/2026 1", "01/12/2026 1", "01/12/2026 2"), new HashSet<String>(contagens));
		// ultimasContagens keeps only the highest count of each date, giving count 1 on 03/12 and
		// count 2 on 01/12.
		Element ultimas = call("ContagemEstoqueSP.getContagensPorEmpresa", "<requestBody><param codEmp='1' ultimasContagens='true'/></requestBody>");
		assertEquals(List.of("03/12/2026 1", "01/12/2026 2"), attributes(ultimas.getChild("responseBody").getChild("contagens"), "DTCONTAGEM", "NROCONTAGEM"));
	}

	@Test
	void contagemJaExisteNaSequencia() throws Exception {
		assertEquals("true", call("ContagemEstoqueSP.contagemJaExiste", "<requestBody><param codEmp='1' dtContagem='01/12/2026' sequencia='3'/></requestBody>")
				.getChild("responseBody").getChildText("contagemJaExiste"));
		// Same date and sequence for company 2, which has no such row.
		assertEquals("false", call("ContagemEstoqueSP.contagemJaExiste", "<requestBody><param codEmp='2' dtContagem='01/12/2026' sequencia='3'/></requestBody>")
				.getChild("responseBody").getChildText("contagemJaExiste"));
	}

	@Test
	void requisicaoSemAtributoObrigatorioNomeiaOAtributo() throws Exception {
		// dtContagem is left out to check that the error names the missing required attribute.
		Element response = call("ContagemEstoqueSP.contagemJaExiste", "<requestBody><param codEmp='1' sequencia='3'/></requestBody>");
		assertEquals("erro", response.getAttributeValue("status"));
		assertEquals("Atributo obrigatório não informado: dtContagem", response.getChildText("statusMessage"));
	}

	@Test
	void contagemNaData() throws Exception {
		assertEquals("true", call("ContagemEstoqueSP.verificaContagemNaData", "<requestBody><contagem empresa='1' data='03/12/2026'/></requestBody>")
				.getChild("responseBody").getChildText("verificacao"));
		// Company 2's only count is dated 05/12.
		assertEquals("false", call("ContagemEstoqueSP.verificaContagemNaData", "<requestBody><contagem empresa='2' data='03/12/2026'/></requestBody>")
				.getChild("responseBody").getChildText("verificacao"));
	}

	@Test
	void ultimaPaginaImpressa() throws Exception {
		// Print 7 has pages 1 and 3, so the result is the highest page number, not the number of
		// pages.
		assertEquals("3", call("ContagemEstoqueSP.buscaUltimaPaginaImpressao", "<requestBody><impressao numeroImpressao='7'/></requestBody>")
				.getChild("responseBody").getChildText("ultimaPagina"));
	}

	@Test
	void serieDaNotaMaisRecenteComEmpresaELocalSoPorParametro() throws Exception {
		// Serial S1 is in nota 100 of company 1 and nota 101 of company 2; with the parameter off,
		// only product data is filled and codEmp is absent.
		Element result = call("ContagemEstoqueSP.getContagemSerieInfo", "<requestBody><serie>S1</serie></requestBody>").getChild("responseBody").getChild("result");
		assertEquals("10 Parafuso null", result.getChildText("codProd") + " " + result.getChildText("descrProd") + " " + result.getChildText("codEmp"));
		// With this key set to S, company and local come from the most recent nota, 101 of 20/11,
		// giving company 2 at local 5.
		sql("UPDATE TSIPAR SET VALOR = 'S' WHERE CHAVE = 'inv.inicializa.local.empresa.contagem.serie'");
		result = call("ContagemEstoqueSP.getContagemSerieInfo", "<requestBody><serie>S1</serie></requestBody>").getChild("responseBody").getChild("result");
		assertEquals("2 Dois 5 Depósito", result.getChildText("codEmp") + " " + result.getChildText("nomeFantasia") + " "
				+ result.getChildText("codLocal") + " " + result.getChildText("descrLocal"));
	}

	@Test
	void serieEmBrancoEErro() throws Exception {
		// A serial of blanks only is rejected as if it were empty.
		Element response = call("ContagemEstoqueSP.getContagemSerieInfo", "<requestBody><serie>  </serie></requestBody>");
		assertEquals("Série deve ser informada", response.getChildText("statusMessage"));
	}
}
