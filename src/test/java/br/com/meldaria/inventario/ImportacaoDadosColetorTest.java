/*
 * Imports collector files through importarArquivo and checks what lands in the count table TGFCTE,
 * the serial count table TGFCTS and the error log. Each test sends one request through importar,
 * with the file text as the upload. It then reads the rows back with CONTAGENS, or reads the
 * importacao element's error lines through erros. The rows give two companies, products with
 * different control types, one alternative unit for product 10, stock rows that carry the
 * barcodes, and notes whose serials repeat across products and companies.
 */
package br.com.meldaria.inventario;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

/** ImportacaoDadosColetorSP: collector files (OPL, Cipher and serials), the error log and its cancel. */
class ImportacaoDadosColetorTest extends HostTestSupport {

	/**
	 * Rows are rendered by query: a null DTVAL prints as null and a date as a timestamp. QTDEST is
	 * in the counted unit and QTDESTUNCAD in the product's own unit, as the CX row in the Cipher
	 * test shows.
	 */
	private static final String CONTAGENS = "SELECT CODEMP, CODLOCAL, CODPROD, CONTROLE, CODVOL, SEQUENCIA, QTDEST, QTDESTUNCAD, DTVAL FROM TGFCTE "
			+ "ORDER BY CODPROD, CODVOL, SEQUENCIA";

	@Override
	protected String[] rows() {
		return new String[] {
				"INSERT INTO TSIEMP VALUES (1, 'Empresa Um Ltda', 'Um'), (2, 'Empresa Dois SA', 'Dois')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, TIPCONTEST) VALUES (10, 'Parafuso', 'UN', 'N'), (11, 'Porca', 'UN', 'L'), "
						+ "(12, 'Celular', 'UN', 'E'), (13, 'Tablet', 'UN', 'E')",
				"INSERT INTO TGFVOA (CODPROD, CODVOL, CONTROLE, QUANTIDADE, DIVIDEMULTIPLICA, CODBARRA) VALUES (10, 'CX', ' ', 12, 'M', '789100')",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, ESTOQUE, CODBARRA) VALUES (1, 10, 5, ' ', 30, '789010'), (1, 11, 5, 'L1', 8, '789011')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, DTNEG) VALUES (500, 1, DATE '2026-11-01'), (501, 2, DATE '2026-11-02')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CODLOCALORIG) VALUES (500, 1, 1, 12, 5), (501, 1, 2, 12, 6), (501, 2, 2, 13, 6)",
				"INSERT INTO TGFSER VALUES (500, 1, 'IMEI1', 12, 1), (501, 1, 'IMEI3', 12, 1), (501, 2, 'IMEI3', 13, 1), (501, 1, 'IMEI4', 12, 1)" };
	}

	/**
	 * Every import uses the same count date and session key. atributos carries the type (O, C or
	 * S) and options such as empresa, local and confirmaComErro, and arquivo, when given, becomes
	 * the uploaded file.
	 */
	private static Element importar(String atributos, String... arquivo) throws Exception {
		return call("ImportacaoDadosColetorSP.importarArquivo", "<requestBody><param dtContagem='10/12/2026' chave='INVENTARIO_COLETOR_1' "
				+ atributos + "/></requestBody>", arquivo).getChild("responseBody").getChild("importacao");
	}

	/**
	 * Returns one entry per child of linhas, taken from its erro attribute. A reply without linhas
	 * makes getChild return null and this throws, so call it only on an import that reported
	 * errors.
	 */
	private static List<String> erros(Element importacao) {
		List<String> erros = new ArrayList<String>();
		for (Object linha : importacao.getChild("linhas").getChildren()) {
			erros.add(((Element) linha).getAttributeValue("erro"));
		}
		return erros;
	}

	@Test
	void arquivoOplDeLarguraFixa() throws Exception {
		// Both barcodes are found through the TGFEST rows of company 1, local 5, so product 11
		// takes its batch L1 from its stock row. A first count of the day is stored as sequence 2.
		importar("tipoImportacao='O'", "001005789010           000000005\n001005789011           000000002\n");
		assertEquals(List.of("1|5|10| |UN|2|5|5|null", "1|5|11|L1|UN|2|2|2|null"), query(CONTAGENS));
	}

	@Test
	void linhaComErroGeraOLogECancelaSalvoComConfirmacao() throws Exception {
		// The second line's barcode matches no stock row and no alternative-unit row.
		String arquivo = "001005789010           000000005\n001005000000           000000001\n";
		Element importacao = importar("tipoImportacao='O'", arquivo);
		assertEquals(List.of("Local: 5  Código de Barra: 000000            , inexistente."), erros(importacao));
		assertEquals("1800000", importacao.getAttributeValue("tempoExpirarDownload"));
		// The log is written under target, named by the reply's chave, with one error per line.
		assertEquals(erros(importacao), Files.readAllLines(Paths.get("target", importacao.getAttributeValue("chave"))));
		// Without confirmaComErro, a single bad line keeps the whole file from being saved.
		assertEquals(List.of(), query(CONTAGENS));
		// The same file sent with confirmation saves the good line and drops the bad one.
		importar("tipoImportacao='O' confirmaComErro='true'", arquivo);
		assertEquals(List.of("1|5|10| |UN|2|5|5|null"), query(CONTAGENS));
	}

	@Test
	void arquivoCipherComUnidadeAlternativaValidadeELinhas99999999() throws Exception {
		// Cipher lines are a barcode, a quantity and an optional ddMMyyyy validity date.
		Element importacao = importar("tipoImportacao='C' empresa='1' local='5'", "789010,3\n789100,2,31122027\n789011,1\n99999999,4\n789010,1\n");
		// There is no linhas element, because the 99999999 line was skipped without raising an
		// error.
		assertEquals(0, importacao.getChildren().size());
		// 789100 is product 10's CX unit, multiplied by 12, so QTDEST is 2, QTDESTUNCAD is 24 and
		// DTVAL comes from 31122027. The two 789010 lines add up to 3 + 1 = 4 on one UN row.
		assertEquals(List.of("1|5|10| |CX|2|2|24|2027-12-31 00:00:00", "1|5|10| |UN|2|4|4|null", "1|5|11|L1|UN|2|1|1|null"), query(CONTAGENS));
	}

	@Test
	void mesmoDiaSomaSoComAOpcaoSenaoNovaContagem() throws Exception {
		importar("tipoImportacao='C' empresa='1' local='5'", "789010,3\n");
		importar("tipoImportacao='C' empresa='1' local='5' somarContagensMesmoDia='true'", "789010,2\n");
		importar("tipoImportacao='C' empresa='1' local='5'", "789010,1\n");
		// The first import (3) and the second, same-day import with somarContagensMesmoDia (2) add
		// up to 5 on sequence 2. The third import, without the option, opens sequence 3.
		assertEquals(List.of("1|5|10| |UN|2|5|5|null", "1|5|10| |UN|3|1|1|null"), query(CONTAGENS));
		// A file's number is new to each of its products, even one counted more often than the first.
		importar("tipoImportacao='C' empresa='1' local='5'", "789011,1\n789010,2\n");
		// Product 11 is counted here for the first time, yet it takes sequence 4, one past product
		// 10's highest sequence of 3, just as product 10 does.
		assertEquals(List.of("1|5|10| |UN|2|5|5|null", "1|5|10| |UN|3|1|1|null", "1|5|10| |UN|4|2|2|null", "1|5|11|L1|UN|4|1|1|null"), query(CONTAGENS));
	}

	@Test
	void arquivoDeSeriesComSerieInexistenteDeVariosProdutosOuForaDaEmpresa() throws Exception {
		// IMEI1 is only in company 1's note 500 for product 12. IMEI9 is in no note, IMEI3 is on
		// both products 12 and 13, and IMEI4 is only in company 2's note 501. The repeated IMEI1
		// and IMEI4 lines add no second row and no second error.
		Element importacao = importar("tipoImportacao='S' empresa='1' local='5' confirmaComErro='true'", "IMEI1\nIMEI1\nIMEI9\nIMEI3\nIMEI4\nIMEI4\n");
		assertEquals(List.of("Local: 5  Série: IMEI9 , série não existe.", "Local: 5  Série: IMEI3 , existe produtos diferentes com a mesma série.",
				"Local: 5  Série: IMEI4  Empresa: 1, não existe série para esta empresa."), erros(importacao));
		// confirmaComErro saves the one valid serial, with stock 1 even though it was read twice.
		assertEquals(List.of("C|12|IMEI1|1|5|1"), query("SELECT TIPCONTAGEM, CODPROD, SERIE, CODEMP, CODLOCAL, ESTOQUE FROM TGFCTS"));
	}

	@Test
	void semArquivoNaSessao() throws Exception {
		// When no file is uploaded, the reply carries only a status message and no importacao
		// element.
		Element response = call("ImportacaoDadosColetorSP.importarArquivo",
				"<requestBody><param dtContagem='10/12/2026' chave='INVENTARIO_COLETOR_1' tipoImportacao='C'/></requestBody>");
		assertEquals("Arquivo de origem não encontrado.", response.getChildText("statusMessage"));
	}
}
