/*
 * Exercises AjusteEstoqueSP end to end through the calls HostTestSupport offers, starting from the
 * rows that rows() seeds: a copy (SEQUENCIA 1), counts (SEQUENCIA above 1), serials, costs and two
 * operation types. The tests cover getDatas, gerarZero and ajustarEstoque and then check the rows
 * written, compared as pipe-separated strings. Together the seeded keys give every case at least
 * once: a count above its copy, one below it, one equal to it, a count with no copy and a copy
 * with no count.
 */
package br.com.meldaria.inventario;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

/** AjusteEstoqueSP: count dates, zero counts for uncounted stock and the adjustment notes. */
class AjusteEstoqueTest extends HostTestSupport {

	/**
	 * Prefix for count and copy rows; QTDEST and QTDESTUNCAD are always given equal.
	 */
	private static final String CTE = "INSERT INTO TGFCTE (DTCONTAGEM, CODEMP, CODLOCAL, CODPROD, CODVOL, SEQUENCIA, QTDEST, QTDESTUNCAD) VALUES ";
	/**
	 * Company 1 with the copy and count dates that every call passes.
	 */
	private static final String DATAS = " codEmp='1' dtCopia='30/11/2026' dtContagem='01/12/2026' ";

	@Override
	protected String[] rows() {
		// Operation type 500 has two change dates, and the later one must come out as DHTIPOPER;
		// the parameter update points the entry at 500 and the exit at 501.
		return new String[] {
				"INSERT INTO TSIEMP VALUES (1, 'Empresa Um Ltda', 'Um')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL) VALUES (10, 'Parafuso', 'UN'), (11, 'Porca', 'UN'), (12, 'Arruela', 'CX'), (13, 'Prego', 'UN'), (20, 'Celular', 'UN')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER) VALUES (500, DATE '2026-01-01'), (500, DATE '2026-06-01'), (501, DATE '2026-06-01')",
				"UPDATE TSIPAR SET VALOR = CASE CHAVE WHEN 'invent.top.ajuste.entrada' THEN '500' ELSE '501' END WHERE CHAVE LIKE 'invent.top.ajuste.%'",
				"INSERT INTO TGFCUS (CODPROD, CODEMP, CODLOCAL, DTATUAL, CUSMED, CUSREP) VALUES (10, 1, 5, DATE '2026-10-01', 2.5, 3), "
						+ "(10, 1, 5, DATE '2026-12-20', 9, 9), (11, 1, 5, DATE '2026-10-01', 1.2, 1.5), (20, 1, 5, DATE '2026-10-01', 800, 900)",
				CTE + "(DATE '2026-11-30', 1, 5, 10, 'UN', 1, 10, 10), (DATE '2026-11-30', 1, 5, 11, 'UN', 1, 8, 8), (DATE '2026-11-30', 1, 5, 12, 'CX', 1, 3, 3), "
						+ "(DATE '2026-11-30', 1, 6, 10, 'UN', 1, 4, 4), (DATE '2026-11-30', 1, 6, 11, 'UN', 1, 2, 2), (DATE '2026-11-30', 1, 6, 12, 'CX', 1, 2, 2)",
				CTE + "(DATE '2026-12-01', 1, 5, 10, 'UN', 2, 7, 7), (DATE '2026-12-01', 1, 5, 10, 'UN', 3, 12, 12), (DATE '2026-12-01', 1, 5, 11, 'UN', 2, 5, 5), "
						+ "(DATE '2026-12-01', 1, 6, 10, 'UN', 2, 4, 4), (DATE '2026-12-01', 1, 5, 13, 'UN', 2, 1, 1)",
				"INSERT INTO TGFCTS (DTCONTAGEM, TIPCONTAGEM, CODPROD, SERIE, CODEMP, CODLOCAL, ESTOQUE) VALUES (DATE '2026-11-30', 'E', 20, 'A1', 1, 5, 1), "
						+ "(DATE '2026-11-30', 'E', 20, 'A2', 1, 5, 1), (DATE '2026-12-01', 'C', 20, 'A1', 1, 5, 1), (DATE '2026-12-01', 'C', 20, 'A3', 1, 5, 1)" };
	}

	/**
	 * Each getDatas child is rendered as "data qtd".
	 */
	private static List<String> datas(String params) throws Exception {
		List<String> datas = new ArrayList<String>();
		for (Object child : call("AjusteEstoqueSP.getDatas", "<requestBody><params " + params + "/></requestBody>").getChild("responseBody").getChildren()) {
			datas.add(((Element) child).getAttributeValue("data") + " " + ((Element) child).getAttributeValue("qtd"));
		}
		return datas;
	}

	/**
	 * The personal filter XML is placed inside params, after the shared dates and the call's own
	 * attributes.
	 */
	private static Element call(String metodo, String params, String filtro) throws Exception {
		return call("AjusteEstoqueSP." + metodo, "<requestBody><params" + DATAS + params + ">" + filtro + "</params></requestBody>");
	}

	private static List<String> zeros() throws Exception {
		// Zero counts on the count date, as local|product|sequence|NUIVT.
		return query("SELECT CODLOCAL, CODPROD, SEQUENCIA, NUIVT FROM TGFCTE WHERE DTCONTAGEM = DATE '2026-12-01' AND QTDEST = 0 ORDER BY 1, 2");
	}

	/**
	 * Counts of entry and exit notes, as "entries exits".
	 */
	private static String notas(Element response) {
		Element body = response.getChild("responseBody");
		return body.getChild("notasEntrada").getChildren().size() + " " + body.getChild("notasSaida").getChildren().size();
	}

	@Test
	void datasDeContagemDeCopiaEPorSerie() throws Exception {
		// qtd matches the rows seeded for each date: four count rows, six copy rows and two
		// counted serials.
		assertEquals(List.of("01/12/2026 4"), datas("codEmp='1' isCopia='false'"));
		assertEquals(List.of("30/11/2026 6"), datas("codEmp='1' isCopia='true'"));
		assertEquals(List.of("01/12/2026 2"), datas("codEmp='1' isCopia='false' isAjustePorSerie='true'"));
	}

	@Test
	void soAsDezDatasMaisRecentes() throws Exception {
		// Twelve count dates for company 2; only the ten newest come back, newest first, so the
		// list runs from day 12 down to day 3.
		for (int dia = 1; dia <= 12; dia++) {
			sql(CTE + "(DATE '2026-10-" + (dia < 10 ? "0" : "") + dia + "', 2, 5, 10, 'UN', 2, 1, 1)");
		}
		List<String> datas = datas("codEmp='2'");
		assertEquals(10, datas.size());
		assertEquals("12/10/2026 1", datas.get(0));
		assertEquals("03/10/2026 1", datas.get(9));
	}

	@Test
	void gerarZeroContaZeroOQueNaoFoiContado() throws Exception {
		assertEquals("ok", call("gerarZero", "", "").getAttributeValue("status"));
		// The copied keys with no count (local 5 product 12, local 6 products 11 and 12) get a
		// zero count at SEQUENCIA 2 with no NUIVT.
		assertEquals(List.of("5|12|2|null", "6|11|2|null", "6|12|2|null"), zeros());
	}

	@Test
	void gerarZeroComFiltros() throws Exception {
		call("gerarZero", "codLocal='6'", "<personalFilter><expression>Produto.CODPROD = this.CODPROD AND Produto.CODVOL = ?</expression>"
				+ "<parameters><parameter type='S' value='CX'/></parameters></personalFilter>");
		// Local 6 and unit CX leave only product 12.
		assertEquals(List.of("6|12|2|null"), zeros());
		call("gerarZero", "codProd='11' controle=' '", "<personalFilter><expression>this.CODLOCAL = ?</expression><parameters><parameter type='I' value='6'/></parameters></personalFilter>");
		// The second call adds product 11 at local 6 and keeps the first zero.
		assertEquals(List.of("6|11|2|null", "6|12|2|null"), zeros());
	}

	@Test
	void inventarioWMSDaDataDeContagem() throws Exception {
		sql("UPDATE TGFCTE SET NUIVT = 77 WHERE DTCONTAGEM = DATE '2026-12-01' AND CODPROD = 10");
		sql("UPDATE TGFCTE SET NUIVT = 78 WHERE DTCONTAGEM = DATE '2026-12-01' AND CODPROD = 11");
		// When the count rows carry a NUIVT and none is given, the call fails with this message
		// and writes nothing.
		assertEquals("Informe o número do Inventário no WMS.", call("gerarZero", "", "").getChildText("statusMessage"));
		assertEquals(List.of(), zeros());
		assertEquals("ok", call("gerarZero", "nuIvt='77' codProd='12'", "").getAttributeValue("status"));
		assertEquals(List.of("5|12|2|77", "6|12|2|77"), zeros());
	}

	@Test
	void ajusteGeraNotasDeEntradaESaida() throws Exception {
		// Local 5 product 10: latest count 12 against copy 10 gives +2 at 2.5 (the cost row dated
		// after the count is not used), VLRTOT 5; product 13: 1 with no copy, no cost, VLRUNIT 0;
		// product 11: 5 against 8 gives -3 at 1.2, VLRTOT 3.6; local 6 product 10 is 4 against 4,
		// so no item.
		Element response = call("ajustarEstoque", "tipoPreco='CUSMED'", "");
		assertEquals("1", response.getChild("responseBody").getChild("notasEntrada").getChildText("nuNota"));
		assertEquals("2", response.getChild("responseBody").getChild("notasSaida").getChildText("nuNota"));
		assertEquals(List.of("1|1|0|500|2026-06-01 00:00:00|2026-12-01 00:00:00|2026-12-01 00:00:00", "2|1|0|501|2026-06-01 00:00:00|2026-12-01 00:00:00|2026-12-01 00:00:00"),
				query("SELECT NUNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, DTNEG, DTENTSAI FROM TGFCAB ORDER BY 1"));
		assertEquals(List.of("1|1|10|5|UN|2|2.5|5|1", "1|2|13|5|UN|1|0|0|1", "2|1|11|5|UN|3|1.2|3.6|-1"),
				query("SELECT NUNOTA, SEQUENCIA, CODPROD, CODLOCALORIG, CODVOL, QTDNEG, VLRUNIT, VLRTOT, ATUALESTOQUE FROM TGFITE ORDER BY 1, 2"));
	}

	@Test
	void ajustePorSerieUmItemPorSerieDeUmLadoSo() throws Exception {
		// With NUNOTA 40 taken, the next notes are 41 and 42; A2 sorts before A3, so the exit note
		// is created first, and A1, found on both sides, gives nothing.
		sql("INSERT INTO TGFCAB (NUNOTA) VALUES (40)");
		assertEquals("1 1", notas(call("ajustarEstoque", "tipoPreco='CUSREP' isAjustePorSerie='true'", "")));
		assertEquals(List.of("41|1|20|1|900|-1|A2|-1", "42|1|20|1|900|1|A3|1"), query("SELECT ITE.NUNOTA, ITE.SEQUENCIA, ITE.CODPROD, "
				+ "ITE.QTDNEG, ITE.VLRUNIT, ITE.ATUALESTOQUE, SER.SERIE, SER.ATUALESTOQUE FROM TGFITE ITE JOIN TGFSER SER USING (NUNOTA, SEQUENCIA) ORDER BY 1"));
	}

	@Test
	void diferencasSoDasChavesContadasEFiltradas() throws Exception {
		// At local 6 only product 10 is counted, and it equals its copy.
		assertEquals("0 0", notas(call("ajustarEstoque", "tipoPreco='CUSMED' codLocal='6'", "")));
		sql("UPDATE TGFCTE SET NUIVT = 77 WHERE DTCONTAGEM = DATE '2026-12-01' AND CODPROD IN (10, 11)");
		// Product 13's count carries no NUIVT 77, so only product 10 remains: +2 at a cost of 3,
		// VLRTOT 6.
		assertEquals("1 0", notas(call("ajustarEstoque", "tipoPreco='CUSREP' nuIvt='77'", "<personalFilter><expression>this.CODPROD IN (?, ?)</expression>"
				+ "<parameters><parameter type='I' value='10'/><parameter type='I' value='13'/></parameters></personalFilter>")));
		assertEquals(List.of("10|2|6"), query("SELECT CODPROD, QTDNEG, VLRTOT FROM TGFITE"));
		// A zero count for product 12 at local 5 against a copy of 3 gives one exit item of 3 CX.
		call("gerarZero", "nuIvt='77' codProd='12' codLocal='5'", "");
		assertEquals("0 1", notas(call("ajustarEstoque", "tipoPreco='CUSREP' codProd='12'", "")));
		assertEquals(List.of("12|CX|3|-1"), query("SELECT CODPROD, CODVOL, QTDNEG, ATUALESTOQUE FROM TGFITE WHERE CODPROD = 12"));
	}
}
