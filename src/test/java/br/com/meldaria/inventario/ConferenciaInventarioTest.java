/*
 * Checks the count-conference service, which lists the movements after a stock count that leave a
 * product's balance negative. The fixture counts products on 01/12/2026 and adds sales and a
 * purchase around that date. Each test posts company 1, count date 01/12/2026 and the window 02/12
 * to 31/12 through conferencia, then flattens the returned records with registros. Options
 * separate the balance by local or by control, keep only counted products, or add a filter
 * expression with typed parameters.
 */
package br.com.meldaria.inventario;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

/** ConferenciaInventarioSP: the movements after a count that drive the stock negative. */
class ConferenciaInventarioTest extends HostTestSupport {

	/**
	 * Shared column prefix for the item inserts; the expected balances below read ATUALESTOQUE -1
	 * as an outflow and 1 as an inflow.
	 */
	private static final String ITE = "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CODLOCALORIG, CONTROLE, QTDNEG, ATUALESTOQUE) VALUES ";

	@Override
	protected String[] rows() {
		return new String[] {
				"INSERT INTO TSIEMP VALUES (1, 'Empresa Um Ltda', 'Um')",
				"INSERT INTO TGFLOC VALUES (5, 'Depósito'), (6, 'Loja')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL) VALUES (10, 'Parafuso', 'UN'), (11, 'Porca', 'UN'), (12, 'Arruela', 'UN'), (13, 'Tinta', 'UN')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER) VALUES (900, DATE '2026-01-01', 'Venda'), (901, DATE '2026-01-01', 'Compra')",
				"INSERT INTO TGFCTE (DTCONTAGEM, CODEMP, CODLOCAL, CODPROD, CONTROLE, CODVOL, SEQUENCIA, QTDEST) VALUES (DATE '2026-12-01', 1, 5, 10, ' ', 'UN', 2, 5), "
						+ "(DATE '2026-12-01', 1, 5, 11, ' ', 'UN', 2, 6), (DATE '2026-12-01', 1, 5, 13, 'L1', 'UN', 2, 5)",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODTIPOPER, DHTIPOPER, TIPMOV, DTNEG, DTENTSAI) VALUES "
						+ "(1000, 500, 1, 900, DATE '2026-01-01', 'V', DATE '2026-11-20', NULL), (1001, 501, 1, 900, DATE '2026-01-01', 'V', DATE '2026-12-02', NULL), "
						+ "(1002, 502, 1, 900, DATE '2026-01-01', 'V', DATE '2026-12-01', DATE '2026-12-03'), (1003, 503, 1, 901, DATE '2026-01-01', 'C', DATE '2026-12-04', NULL)",
				ITE + "(1000, 1, 1, 10, 5, ' ', 100, -1), (1001, 1, 1, 10, 5, ' ', 3, -1), (1001, 2, 1, 11, 6, ' ', 2, -1), (1001, 3, 1, 12, 5, ' ', 1, -1), "
						+ "(1001, 4, 1, 13, 5, 'L2', 1, -1), (1002, 1, 1, 10, 5, ' ', 4, -1), (1003, 1, 1, 10, 5, ' ', 10, 1)" };
	}

	/**
	 * Only the option attributes and the filter XML inside params vary; company, count date and
	 * period are the same for every test.
	 */
	private static Element conferencia(String opcoes, String filtro) throws Exception {
		return call("ConferenciaInventarioSP.getDadosConferencia", "<requestBody><params codEmp='1' dtContagem='01/12/2026' dtIni='02/12/2026' dtFim='31/12/2026' "
				+ opcoes + ">" + filtro + "</params></requestBody>");
	}

	/** Each record as CODPROD CODLOCAL CONTROLE NUNOTA QTDNEGAT. */
	private static List<String> registros(Element response) {
		List<String> registros = new ArrayList<String>();
		for (Object child : response.getChild("responseBody").getChild("Registros").getChildren()) {
			Element r = (Element) child;
			// A column that is not separated comes back as empty text, which gives the runs of
			// spaces in expected strings such as "10   1002 -2.0".
			registros.add(String.join(" ", r.getChildText("CODPROD"), r.getChildText("CODLOCAL"), r.getChildText("CONTROLE"), r.getChildText("NUNOTA"), r.getChildText("QTDNEGAT")));
		}
		return registros;
	}

	@Test
	void produtoNegativoDepoisDaContagemComSuaNota() throws Exception {
		// Product 10 was counted at 5; nota 1001 on 02/12 takes 3, leaving 2, then nota 1002 takes
		// 4, leaving -2, the reported row. Nota 1000 is dated before the window. Product 12 was
		// never counted, so its single sale of 1 gives -1.
		Element response = conferencia("", "");
		assertEquals(List.of("10   1002 -2.0", "12   1001 -1.0"), registros(response));
		Element registro = response.getChild("responseBody").getChild("Registros").getChild("registro");
		// DTREF is 03/12/2026, the exit date of nota 1002, not its negotiation date of 01/12.
		assertEquals("Empresa Um Ltda 03/12/2026 Venda 502 900 Venda Parafuso", String.join(" ", registro.getChildText("DESCREMP"), registro.getChildText("DTREF"),
				registro.getChildText("TIPMOV"), registro.getChildText("NUMNOTA"), registro.getChildText("CODTIPOPER"), registro.getChildText("DESCROPER"), registro.getChildText("DESCRPROD")));
	}

	@Test
	void porLocalEPorControle() throws Exception {
		// Separated by local, product 11 was counted at 6 in local 5 but sold 2 from local 6,
		// which has no count, so local 6 shows -2. Separated by control, product 13 was counted at
		// 5 under L1 but sold 1 under L2, giving -1.
		assertEquals(List.of("10 5  1002 -2.0", "11 6  1001 -2.0", "12 5  1001 -1.0"), registros(conferencia("chkUsaLocalInv='true'", "")));
		assertEquals(List.of("10   1002 -2.0", "12   1001 -1.0", "13  L2 1001 -1.0"), registros(conferencia("chkUsaControle='true'", "")));
	}

	@Test
	void somenteProdutosContados() throws Exception {
		// Product 12 drops out because it has no count row.
		assertEquals(List.of("10   1002 -2.0"), registros(conferencia("chkSomenteProdContado='true'", "")));
	}

	@Test
	void filtroComParametrosETipoDesconhecido() throws Exception {
		assertEquals(List.of("10   1002 -2.0"), registros(conferencia("", "<expression>this.CODPROD = ? AND LocalFinanceiro.CODLOCAL = this.CODLOCALORIG "
				+ "AND LocalFinanceiro.DESCRLOCAL = ?</expression><parameters><parameter type='I' value='10'/><parameter type='S' value='Depósito'/></parameters>")));
		// An unrecognised parameter type makes the call fail with a status message that names the
		// type.
		Element response = conferencia("", "<expression>this.CODPROD = ?</expression><parameters><parameter type='X' value='10'/></parameters>");
		assertEquals("Tipo de dado desconhecido: X", response.getChildText("statusMessage"));
	}
}
