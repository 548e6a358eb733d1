/*
 * Imports stock counts read by a data collector from an uploaded text file, all inside one
 * transaction. importarArquivo reads the file line by line. preparaContagem parses and looks up
 * each line by the configured import type: "C" is comma-separated bar code lines, "O" is
 * fixed-width lines and "S" is one serial number per line. insereContagem then creates or updates
 * ContagemEstoque rows for bar codes, or creates ContagemEstoqueSerie rows for serials. Problems
 * are collected as messages in linhasErro instead of stopping the import. If any are collected,
 * they are written to a temporary log file, and the transaction is canceled unless the
 * configuration allows confirming with errors.
 */
package br.com.meldaria.inventario.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

import org.apache.commons.fileupload.FileItem;

public class ImportacaoDadosColetorHelper {

	/**
	 * Values of ConfigDadosColetor.tipoImportacao: "O" means fixed-width lines, "C" means
	 * comma-separated bar code lines and "S" means one serial number per line.
	 */
	private static final String IMPORTACAO_OPL_9728 = "O";
	private static final String IMPORTACAO_CIPHER_8001 = "C";
	private static final String IMPORTACAO_CIPHER_NUM_SERIE = "S";
	/**
	 * TIPCONTAGEM part of the ContagemEstoqueSerie primary key built in insereContagemPorSerie.
	 */
	private static final String TIPO_CONTAGEM = "C";

	// Ordem retornada para Codigo de Barra de Volume Alternativo
	private static final String TIPO_CODBARRA_VOA = "2";
	/**
	 * ORDEM value from the bar code query for which the unit comes from the product record instead
	 * of the query row.
	 */
	private static final String TIPO_CODBARRA_ESTOQUE = "1";

	/**
	 * Both this and jdbcWrapper are set at the start of the transaction in importarArquivo.
	 * Contagem and the series queries read jdbcWrapper, so they can only be built after that
	 * point.
	 */
	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;
	private ConfigDadosColetor configDadosColetor;
	/**
	 * Built once by prepareQueriesContagemCipherSerie and reused for every serial line, with new
	 * parameters each time. Released in the finally block of importarArquivo.
	 */
	private NativeSql sqlSerie;
	private NativeSql sqlSerieNota;
	private boolean queriesSeriesLoaded;
	/**
	 * SEQUENCIA given to the rows created by this import. It is reset to null at each import and
	 * set on first use in insereContagemPorCodBarra.
	 */
	private BigDecimal contagemCorrente;
	/**
	 * Messages added by every parsing and insert step. A non-empty list triggers the log file and,
	 * unless confirmaComErro is set, the cancellation.
	 */
	private Collection<String> linhasErro;
	/**
	 * Keys of the form company:product:location:serial already reported as missing for the
	 * company, so each one is logged only once.
	 */
	private Map mLinhasErroSerie;

	/**
	 * The error collections are created only here, so messages from an earlier importarArquivo
	 * call on the same instance stay in them.
	 */
	public ImportacaoDadosColetorHelper(ConfigDadosColetor impDadosColetor) {
		this.configDadosColetor = impDadosColetor;
		linhasErro = new ArrayList<String>();
		mLinhasErroSerie = new HashMap();
	}

	public ArquivoLog importarArquivo() throws Exception {
		JapeSession.SessionHandle hnd = null;
		// Holds the log, because the anonymous transaction block cannot assign a local variable of
		// this method.
		final FinalWrapper finalArqLog = new FinalWrapper();
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

					jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
					jdbcWrapper.openSession();

					// FileItem.get returns the uploaded bytes, and they are decoded with the
					// platform default charset.
					BufferedReader bufReader = new BufferedReader(new StringReader(new String(configDadosColetor.getArquivo().get())));
					String linha = bufReader.readLine();

					contagemCorrente = null;
					while (linha != null) {
						// Blank lines are skipped without an error message.
						if (StringUtils.isEmpty(linha)) {
							linha = bufReader.readLine();
							continue;
						}
						Contagem contagem = new Contagem();
						// A false result means the line was rejected and its message already
						// recorded, so nothing is inserted for it.
						if (!preparaContagem(linha, contagem)) {
							linha = bufReader.readLine();
							continue;
						}
						insereContagem(contagem);
						// The line's statement and result set are freed only after the insert.
						// insereContagemPorCodBarra still reads CODPROD, CODEMP, CONTROLE and
						// CODVOL from the current row.
						NativeSql.releaseResources(contagem.sqlContagem);
						JdbcUtils.closeResultSet(contagem.rsContagem);
						linha = bufReader.readLine();
					}
					if (linhasErro.size() > 0) {
						// The log is built and stored before the exception below, so it is
						// produced even when the import is canceled.
						finalArqLog.setWrapperReference(gerarArquivoLog());
						if (!configDadosColetor.isConfirmaComErro()) {
							throw new JapeSession.CanceledTransactionException();
						}
					}
				}
			});
		} finally {
			// Runs whether or not the transaction succeeded. The series queries are still null if
			// no serial line was read.
			NativeSql.releaseResources(sqlSerie);
			NativeSql.releaseResources(sqlSerieNota);
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
		return (ArquivoLog) finalArqLog.getWrapperReference();
	}

	/**
	 * Used when a bar code or serial is empty or not found. A null location prints as 0 and a null
	 * code as empty text.
	 */
	private void addLinhaErro(String codBarra, BigDecimal codLocal) {
		linhasErro.add(String.format("Local: %d  Código de Barra: %s , inexistente.", BigDecimalUtil.getValueOrZero(codLocal).intValue(), StringUtils.getNullAsEmpty(codBarra)));
	}

	public Collection<String> getLinhasErro() {
		return linhasErro;
	}

	/**
	 * Writes each collected message as one line to a temporary file in the service's temp folder,
	 * which is removed when the JVM exits. The name returned is always arqlog.txt, whatever the
	 * temporary file is called.
	 */
	private ArquivoLog gerarArquivoLog() throws Exception {
		ArquivoLog arqLog = new ArquivoLog();

		BufferedWriter bufWriteArquivo = null;
		try {
			File arquivo = File.createTempFile("arqlog", ".txt", ServiceContext.getCurrent().getTempFolder());
			arquivo.deleteOnExit();

			bufWriteArquivo = new BufferedWriter(new FileWriter(arquivo));

			Iterator iterator = linhasErro.iterator();

			String linha;
			while (iterator.hasNext()) {
				linha = (String) iterator.next();
				bufWriteArquivo.write(linha);
				bufWriteArquivo.newLine();
			}
			bufWriteArquivo.flush();
			arqLog.setArquivo(arquivo);
			arqLog.setNomeArquivo("arqlog.txt");

		} finally {
			if (bufWriteArquivo != null) {
				bufWriteArquivo.close();
			}
		}
		return arqLog;
	}

	private String substring(String s, int ini, int tam) {
		// tam is used as the end index, not a length. So substring(s, 6, 23) yields characters 6
		// to 22; a shorter s yields what it holds from ini on, or nothing.
		if (s.length() < tam) {
			return s.length() < ini ? "" : s.substring(ini);
		} else {
			return s.substring(ini, tam);
		}
	}

	/**
	 * Parses a decimal after trimming. On bad input it logs a message and returns zero, so the
	 * line carries on with a zero value instead of being rejected. With the label Local, the raw
	 * text is printed as the location, because contagem.codLocal is not parsed yet. Other labels
	 * print the parsed location, then the label and the raw text.
	 */
	private BigDecimal trataValor(String vlrDecimal, String lblDecimal, Contagem contagem) {
		BigDecimal valor = BigDecimal.ZERO;
		try {
			valor = new BigDecimal(vlrDecimal.trim());
		} catch (Exception e) {
			if ("Local".equals(lblDecimal)) {
				linhasErro.add(String.format(lblDecimal + ": %s  Código de Barra: %s, valor decimal inválido.", vlrDecimal, StringUtils.getNullAsEmpty(contagem.codBarra)));
			} else {
				linhasErro.add(String.format("Local: %d  Código de Barra: %s " + lblDecimal + ": %s, valor decimal inválido.", BigDecimalUtil.getValueOrZero(contagem.codLocal).intValue(),
						StringUtils.getNullAsEmpty(contagem.codBarra), vlrDecimal));
			}
		}

		return valor;
	}

	/**
	 * Parses a bar code, then an optional quantity, validity date and manufacturing date. split
	 * drops trailing empty fields, so "789,3,," has length 2. A line with more than four fields
	 * sets no bar code and is rejected. The method returns true even when the bar code query finds
	 * nothing, and the insert step reports that case.
	 */
	private boolean preparaContagemCipher(String linha, Contagem contagem) throws Exception {
		String infoCipher[] = linha.split(",");
		if (infoCipher.length > 0) {
			if (infoCipher.length == 1) {
				contagem.codBarra = infoCipher[0].trim();
			} else if (infoCipher.length == 2) {
				contagem.codBarra = infoCipher[0].trim();
				contagem.qtde = trataValor(infoCipher[1], "Qtde", contagem);
			} else if (infoCipher.length == 3) {
				contagem.codBarra = infoCipher[0].trim();
				contagem.qtde = trataValor(infoCipher[1], "Qtde", contagem);
				contagem.dtVal = prepararData(infoCipher[2].trim());
			} else if (infoCipher.length == 4) {
				contagem.codBarra = infoCipher[0].trim();
				contagem.qtde = trataValor(infoCipher[1], "Qtde", contagem);
				contagem.dtVal = prepararData(infoCipher[2].trim());
				contagem.dtFab = prepararData(infoCipher[3].trim());
			}
			// The exact code 99999999 is marked here so the product lookup below is skipped and
			// controle becomes a single space.
			if ("99999999".equals(contagem.codBarra)) {
				contagem.controle = contagem.codBarra;
			}
		}
		if (infoCipher.length == 0 || StringUtils.isEmpty(contagem.codBarra)) {
			addLinhaErro(contagem.codBarra, contagem.codLocal);
			return false;
		} else {

			// The result set stays open on its first row, so the insert step can read it.
			contagem.sqlContagem.loadSql(WmsHelper.class, "queBuscaCodProdPorCodBarras.sql");
			contagem.sqlContagem.setNamedParameter("CODBARRAS", contagem.codBarra);
			contagem.rsContagem = contagem.sqlContagem.executeQuery();
			contagem.hasContagem = contagem.rsContagem.next();
			if (contagem.hasContagem) {
				// Products with TIPCONTEST "N" get a single space as controle. Other products take
				// CONTROLE from an ORDEM 1 row when it is present, and the fixed value 99999999300
				// otherwise.
				if (StringUtils.getEmptyAsNull(contagem.controle) == null) {
					DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", contagem.rsContagem.getBigDecimal("CODPROD"));
					if (!("N".equals(prodVO.asString("TIPCONTEST")))) {
						if ((contagem.rsContagem.getInt("ORDEM") == 1) && (StringUtils.getEmptyAsNull(contagem.rsContagem.getString("CONTROLE")) != null)) {
							contagem.controle = contagem.rsContagem.getString("CONTROLE");
						} else {
							contagem.controle = "99999999300";
						}
					} else {
						contagem.controle = " ";
					}
				} else {
					contagem.controle = " ";
				}
				// QTDESTUNCAD gets the read quantity, for ORDEM 2 converted by the alternative
				// unit's factor; QTDEST keeps it as read, in the alternative unit. With QUANTIDADE
				// 12, "D" turns 24 into 2 and any other value turns 2 into 24. A factor of 1 or a
				// missing unit leaves it unchanged.
				contagem.qtdEstUnCad = contagem.qtde;
				if (TIPO_CODBARRA_VOA.equals(String.valueOf(contagem.rsContagem.getInt("ORDEM")))) {
					DynamicVO uniAltVO = UnidadeProdutoUtils.getVolumeAlternativo(contagem.rsContagem.getBigDecimal("CODPROD"), contagem.rsContagem.getString("CODVOL"),
							contagem.rsContagem.getString("CONTROLE"));
					if ((uniAltVO != null) && uniAltVO.asDouble("QUANTIDADE") != 1) {
						if ("D".equals(uniAltVO.asString("DIVIDEMULTIPLICA"))) {
							contagem.qtdEstUnCad = BigDecimalUtil.getRounded((contagem.qtde.doubleValue() / uniAltVO.asDouble("QUANTIDADE")), 9);
						} else {
							contagem.qtdEstUnCad = BigDecimalUtil.getRounded((contagem.qtde.doubleValue() * uniAltVO.asDouble("QUANTIDADE")), 9);
						}
					}
				}
				if (TIPO_CODBARRA_ESTOQUE.equals(String.valueOf(contagem.rsContagem.getInt("ORDEM")))) {
					BigDecimal codProd = contagem.rsContagem.getBigDecimal("CODPROD");
					DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
					contagem.codVol = prodVO.asString("CODVOL");
				} else {
					contagem.codVol = contagem.rsContagem.getString("CODVOL");
				}
			}
		}
		return true;
	}

	/**
	 * Reads fixed-width columns: characters 0-2 are the company, 3-5 the location, 6-22 the bar
	 * code and 23-31 the quantity. For example, "001002" followed by a 17-character code and
	 * "000000012" gives company 1, location 2 and quantity 12. controle is the first two
	 * characters of the bar code. Short lines yield empty fields, and an empty bar code rejects
	 * the line.
	 */
	private boolean preparaContagemOpl(String linha, Contagem contagem) throws Exception {
		contagem.codBarra = substring(linha, 6, 23);
		// The bar code is read first so that parse errors can name it, and the location comes
		// before company and quantity so their messages can show it.
		contagem.codLocal = trataValor(substring(linha, 3, 6), "Local", contagem);
		BigDecimal codEmpOpl = trataValor(substring(linha, 0, 3), "Empresa", contagem);
		contagem.controle = substring(linha, 6, 8);
		contagem.qtde = trataValor(substring(linha, 23, 32), "Qtde", contagem);
		contagem.qtdEstUnCad = contagem.qtde;
		if (StringUtils.isEmpty(contagem.codBarra)) {
			addLinhaErro(contagem.codBarra, contagem.codLocal);
			return false;
		} else {
			// The lookup filters by location, company and bar code. Its row later supplies
			// CODPROD, CODEMP, CODLOCAL, CONTROLE and CODVOL for the insert.
			contagem.sqlContagem.loadSql(this.getClass(), "sql/ImportacaoDadosColetorHelper_queContagemOPL.sql");
			contagem.sqlContagem.setNamedParameter("CODLOCAL", contagem.codLocal);
			contagem.sqlContagem.setNamedParameter("CODEMP", codEmpOpl);
			contagem.sqlContagem.setNamedParameter("CODBARRA", contagem.codBarra);
			contagem.rsContagem = contagem.sqlContagem.executeQuery();
			contagem.hasContagem = contagem.rsContagem.next();
		}
		return true;
	}

	private void prepareQueriesContagemCipherSerie() throws Exception {
		// Preparação da query uma vez para utilizar várias
		if (!queriesSeriesLoaded) {
			sqlSerie = new NativeSql(jdbcWrapper);
			sqlSerie.loadSql(this.getClass(), "sql/ImportacaoDadosColetorHelper_queSerieProduto.sql");
			sqlSerie.setReuseStatements(true);

			sqlSerieNota = new NativeSql(jdbcWrapper);
			sqlSerieNota.loadSql(this.getClass(), "sql/ImportacaoDadosColetorHelper_queNotaSerie.sql");
			sqlSerieNota.setReuseStatements(true);

			queriesSeriesLoaded = true;
		}
	}

	/**
	 * Treats the trimmed line as a serial with quantity 1. The serial query rejects it when QTDE
	 * is null (the serial is not found) or above 1 (several products share it). If that query
	 * returns no row, codProd stays null and the line goes on. The second query then rejects a
	 * serial whose QTDE is below 1 for the configured company.
	 */
	private boolean preparaContagemCipherSerie(String linha, Contagem contagem) throws Exception {
		contagem.serie = linha.trim();
		contagem.qtde = BigDecimal.ONE;
		contagem.controle = null;

		if (StringUtils.isEmpty(contagem.serie)) {
			addLinhaErro(contagem.serie, contagem.codLocal);
			return false;
		} else {
			prepareQueriesContagemCipherSerie();

			sqlSerie.setNamedParameter("SERIE", contagem.serie);

			ResultSet rsSerie = sqlSerie.executeQuery();
			if (rsSerie.next()) {
				if (rsSerie.getBigDecimal("QTDE") == null) {
					linhasErro.add(String.format("Local: %d  Série: %s , série não existe.", BigDecimalUtil.getValueOrZero(contagem.codLocal).intValue(), StringUtils.getNullAsEmpty(contagem.serie)));
					return false;
				} else if (rsSerie.getInt("QTDE") > 1) {
					linhasErro.add(String.format("Local: %d  Série: %s , existe produtos diferentes com a mesma série.", BigDecimalUtil.getValueOrZero(contagem.codLocal).intValue(),
							StringUtils.getNullAsEmpty(contagem.serie)));
					return false;
				} else {
					contagem.codProd = rsSerie.getBigDecimal("CODPROD");
				}
			}

			rsSerie.close();

			sqlSerieNota.setNamedParameter("SERIE", contagem.serie);
			sqlSerieNota.setNamedParameter("CODEMP", configDadosColetor.empresa);

			ResultSet rsSerieNota = sqlSerieNota.executeQuery();
			if (rsSerieNota.next()) {
				// A missing serial for this company is reported only once for each company,
				// product, location and serial; every read of it is rejected.
				if (rsSerieNota.getInt("QTDE") < 1) {
					String chave = configDadosColetor.empresa + ":" + contagem.codProd + ":" + contagem.codLocal + ":" + contagem.serie;
					if (mLinhasErroSerie.get(chave) == null) {
						mLinhasErroSerie.put(chave, chave);
						linhasErro.add(String.format("Local: %d  Série: %s  Empresa: %d, não existe série para esta empresa.", BigDecimalUtil.getValueOrZero(contagem.codLocal).intValue(),
								StringUtils.getNullAsEmpty(contagem.serie), BigDecimalUtil.getValueOrZero(configDadosColetor.empresa).intValue()));
					}
					return false;
				}
			}
			rsSerieNota.close();
		}
		return true;
	}

	/**
	 * Each check is a separate if, but only one type can match. An unrecognized type returns true,
	 * and insereContagem then writes nothing for the line.
	 */
	private boolean preparaContagem(String linha, Contagem contagem) throws Exception {
		if (IMPORTACAO_CIPHER_8001.equals(configDadosColetor.tipoImportacao)) {
			if (!preparaContagemCipher(linha, contagem)) {
				return false;
			}
		}

		if (IMPORTACAO_OPL_9728.equals(configDadosColetor.tipoImportacao)) {
			if (!preparaContagemOpl(linha, contagem)) {
				return false;
			}
		}

		if (IMPORTACAO_CIPHER_NUM_SERIE.equals(configDadosColetor.tipoImportacao)) {
			if (!preparaContagemCipherSerie(linha, contagem)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Writes the count for a bar code line. It searches existing ContagemEstoque rows with the
	 * same date, company, location, product, controle and unit and a SEQUENCIA above 1, newest
	 * first.
	 */
	private void insereContagemPorCodBarra(Contagem contagem) throws Exception {
		// Bar codes beginning with "99999999" skip both the product check and the insert, so such
		// lines write nothing.
		if (!"99999999".equals(substring(contagem.codBarra, 0, 8))) {
			if (!contagem.hasContagem || BigDecimalUtil.isEmpty(contagem.rsContagem.getBigDecimal("CODPROD"))) {
				addLinhaErro(contagem.codBarra, contagem.codLocal);
				return;
			}
		}

		if (!"99999999".equals(substring(contagem.codBarra, 0, 8))) {

			Timestamp paramDtContagem = null;
			BigDecimal paramCodEmp = null;
			BigDecimal paramLocal = null;
			BigDecimal paramCodProd = null;
			String paramControle = null;
			String paramCodVol = null;

			{ // Escopo p/ variaveis declaradas

				Collection<PersistentLocalEntity> contagens = null;

				paramDtContagem = configDadosColetor.dtContagem;
				paramCodProd = contagem.rsContagem.getBigDecimal("CODPROD");
				// For "O" the key comes from the looked-up row. For "C" the company and location
				// come from the configuration, and controle and unit come from the parsing step.
				if (IMPORTACAO_OPL_9728.equals(configDadosColetor.tipoImportacao)) {
					paramCodEmp = contagem.rsContagem.getBigDecimal("CODEMP");
					paramLocal = contagem.rsContagem.getBigDecimal("CODLOCAL");
					paramControle = ComercialUtils.trimControleEstoque(contagem.rsContagem.getString("CONTROLE"));
					paramCodVol = contagem.rsContagem.getString("CODVOL");
				}
				if (IMPORTACAO_CIPHER_8001.equals(configDadosColetor.tipoImportacao)) {
					paramCodEmp = configDadosColetor.empresa;
					paramLocal = configDadosColetor.local;
					paramControle = contagem.controle;
					paramCodVol = contagem.codVol;
				}

				StringBuffer where = new StringBuffer();
				where.append("this.DTCONTAGEM = ? ");
				where.append("AND this.CODEMP = ? ");
				where.append("AND this.CODLOCAL = ? ");
				where.append("AND this.CODPROD = ? ");
				where.append("AND this.CONTROLE  = ? ");
				where.append("AND this.CODVOL = ? ");
				where.append("AND this.SEQUENCIA > 1");

				Object[] params = new Object[] { paramDtContagem, paramCodEmp, paramLocal, paramCodProd, paramControle, paramCodVol };
				FinderWrapper finder = new FinderWrapper("ContagemEstoque", where.toString(), params);
				finder.setOrderBy("SEQUENCIA DESC");
				contagens = dwfEntityFacade.findByDynamicFinder(finder);
				// The sequence number is taken only from the first line that reaches this point,
				// above every count of the date and company. Every later product in the same
				// import reuses it, so all rows created by one import share one SEQUENCIA.
				if (contagemCorrente == null) {
					contagemCorrente = getProximoNroContagem(params);
				}

				boolean inserirNovaContagem = contagens.isEmpty();

				PersistentLocalEntity entityContagem = null;
				DynamicVO contagemVO = null;

				// The newest matching row is updated when it already carries this import's
				// sequence, or in every case when somarContagensMesmoDia is set; otherwise a new
				// row is inserted. For example, with a newest row of 3 and contagemCorrente of 4,
				// no summing creates row 4, and later lines for the same product add into it. With
				// summing, they add into row 3.
				if (!inserirNovaContagem) {
					entityContagem = contagens.iterator().next();
					contagemVO = (DynamicVO) entityContagem.getValueObject();
					if ((contagemVO.asInt("SEQUENCIA") == contagemCorrente.intValue()) || configDadosColetor.isSomarContagensMesmoDia()) {
					} else {
						inserirNovaContagem = true;
					}
				}

				if (inserirNovaContagem) {
					contagemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ContagemEstoque");

					contagemVO.setProperty("DTCONTAGEM", paramDtContagem);
					contagemVO.setProperty("CODPROD", paramCodProd);
					contagemVO.setProperty("CODEMP", paramCodEmp);
					contagemVO.setProperty("CODLOCAL", paramLocal);
					contagemVO.setProperty("CONTROLE", ComercialUtils.trimControleEstoque(paramControle));
					contagemVO.setProperty("CODVOL", paramCodVol);
					contagemVO.setProperty("QTDEST", contagem.qtde);
					contagemVO.setProperty("QTDESTUNCAD", contagem.qtdEstUnCad);
					contagemVO.setProperty("SEQUENCIA", contagemCorrente);
					contagemVO.setProperty("DTVAL", contagem.dtVal);
					contagemVO.setProperty("DTFABRICACAO", contagem.dtFab);

					dwfEntityFacade.createEntity("ContagemEstoque", contagemVO);
				} else {
					// Quantities are added to the existing row, and dates are replaced only when
					// the line supplied them.
					contagemVO.setProperty("QTDEST", contagemVO.asBigDecimal("QTDEST").add(contagem.qtde));
					contagemVO.setProperty("QTDESTUNCAD", contagemVO.asBigDecimalOrZero("QTDESTUNCAD").add(contagem.qtdEstUnCad));
					if (contagem.dtVal != null) {
						contagemVO.setProperty("DTVAL", contagem.dtVal);
					}
					if (contagem.dtFab != null) {
						contagemVO.setProperty("DTFABRICACAO", contagem.dtFab);
					}
					entityContagem.setValueObject(contagemVO);
				}
			}
		}
	}

	/**
	 * Looks up the serial count by its six-part key. If the row exists nothing changes, so a
	 * serial read twice is counted once. Otherwise a new row is created with ESTOQUE set to the
	 * line's quantity, which is 1 for serial lines.
	 */
	private void insereContagemPorSerie(Contagem contagem) throws Exception {
		Object[] params = new Object[] { configDadosColetor.dtContagem, TIPO_CONTAGEM, contagem.codProd, contagem.serie, configDadosColetor.empresa, configDadosColetor.local };
		PersistentLocalEntity entityContagemSerie = null;
		DynamicVO contagemSerieVO = null;
		try {
			entityContagemSerie = dwfEntityFacade.findEntityByPrimaryKey("ContagemEstoqueSerie", params);

			contagemSerieVO = (DynamicVO) entityContagemSerie.getValueObject();
		} catch (FinderException e) {
			contagemSerieVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ContagemEstoqueSerie");
			contagemSerieVO.setProperty("DTCONTAGEM", params[0]);
			contagemSerieVO.setProperty("TIPCONTAGEM", params[1]);
			contagemSerieVO.setProperty("CODPROD", params[2]);
			contagemSerieVO.setProperty("SERIE", params[3]);
			contagemSerieVO.setProperty("CODEMP", params[4]);
			contagemSerieVO.setProperty("CODLOCAL", params[5]);
		}
		if (entityContagemSerie == null) {
			contagemSerieVO.setProperty("ESTOQUE", contagem.qtde);
			entityContagemSerie = dwfEntityFacade.createEntity("ContagemEstoqueSerie", contagemSerieVO);
		}
	}

	private void insereContagem(Contagem contagem) throws Exception {
		if (IMPORTACAO_OPL_9728.equals(configDadosColetor.tipoImportacao) || IMPORTACAO_CIPHER_8001.equals(configDadosColetor.tipoImportacao)) {
			insereContagemPorCodBarra(contagem);
		}

		if (IMPORTACAO_CIPHER_NUM_SERIE.equals(configDadosColetor.tipoImportacao)) {
			insereContagemPorSerie(contagem);
		}
	}

	/**
	 * Returns the highest existing count number for the key plus 1, but never less than 2. For
	 * example, a maximum of 5 gives 6. No row gives 0 and a null maximum gives 1, and both are
	 * raised to 2.
	 */
	private BigDecimal getProximoNroContagem(Object[] params) throws Exception {
		// params must be in the order date, company, location, product, controle, unit, as built
		// in insereContagemPorCodBarra.
		NativeSql queNumContagem = new NativeSql(jdbcWrapper, this.getClass(), "ImportacaoDadosColetorHelper_queMaxContagem.sql");
		queNumContagem.setNamedParameter("DTCONTAGEM", params[0]);
		queNumContagem.setNamedParameter("CODEMP", params[1]);
		queNumContagem.setNamedParameter("CODLOCAL", params[2]);
		queNumContagem.setNamedParameter("CODPROD", params[3]);
		queNumContagem.setNamedParameter("CONTROLE", params[4]);
		queNumContagem.setNamedParameter("CODVOL", params[5]);
		ResultSet rsNumContagem = queNumContagem.executeQuery();
		BigDecimal numContagem = BigDecimal.ZERO;
		if (rsNumContagem.next()) {
			numContagem = BigDecimalUtil.getValueOrZero(rsNumContagem.getBigDecimal(1)).add(BigDecimal.ONE);
		}
		// retornar 2 quando retorna numContagem = 0 ou 1.
		if (numContagem.intValue() < 2) {
			numContagem = BigDecimal.valueOf(2L);
		}
		rsNumContagem.close();
		NativeSql.releaseResources(queNumContagem);
		return numContagem;
	}

	/**
	 * Null or empty text gives null, which leaves the date column unset. Any other text must be in
	 * ddMMyyyy form.
	 */
	private Timestamp prepararData(String dataStr) throws Exception {
		if (StringUtils.getEmptyAsNull(dataStr) == null) {
			return null;
		}
		return TimeUtils.toTimestamp(dataStr, "ddMMyyyy");
	}

	/**
	 * Settings for one import, which the outer class reads directly through the package-private
	 * fields. tipoImportacao selects the parser, and empresa and local are used by the "C" and "S"
	 * types. confirmaComErro keeps the data when errors occur. somarContagensMesmoDia adds into
	 * the newest existing count instead of starting a new sequence.
	 */
	public static class ConfigDadosColetor {

		Timestamp dtContagem;
		FileItem arquivo;
		String tipoImportacao;
		BigDecimal empresa;
		BigDecimal local;
		boolean confirmaComErro;
		boolean somarContagensMesmoDia;

		public Timestamp getDtContagem() {
			return dtContagem;
		}

		public void setDtContagem(Timestamp dtContagem) {
			this.dtContagem = dtContagem;
		}

		public FileItem getArquivo() {
			return arquivo;
		}

		public void setArquivo(FileItem arquivo) {
			this.arquivo = arquivo;
		}

		public String getTipoImportacao() {
			return tipoImportacao;
		}

		public void setTipoImportacao(String tipoImportacao) {
			this.tipoImportacao = tipoImportacao;
		}

		public BigDecimal getEmpresa() {
			return empresa;
		}

		public void setEmpresa(BigDecimal empresa) {
			this.empresa = empresa;
		}

		public BigDecimal getLocal() {
			return local;
		}

		public void setLocal(BigDecimal local) {
			this.local = local;
		}

		public boolean isConfirmaComErro() {
			return confirmaComErro;
		}

		public void setConfirmaComErro(boolean confirmaComErro) {
			this.confirmaComErro = confirmaComErro;
		}

		public boolean isSomarContagensMesmoDia() {
			return somarContagensMesmoDia;
		}

		public void setSomarContagensMesmoDia(boolean somarContagensMesmoDia) {
			this.somarContagensMesmoDia = somarContagensMesmoDia;
		}
	}

	/**
	 * Per-line state, filled by a prepara method and used by an insere method. It is an inner
	 * class because its constructor reads the outer configDadosColetor and jdbcWrapper, so it can
	 * only be created after importarArquivo has opened the session.
	 */
	public class Contagem {
		String codBarra;
		String serie;
		BigDecimal qtde;
		BigDecimal qtdEstUnCad;
		String controle;
		String codVol;
		BigDecimal codLocal;
		Boolean hasContagem;
		ResultSet rsContagem;
		BigDecimal codProd;
		Timestamp dtFab;
		Timestamp dtVal;

		NativeSql sqlContagem;

		public Contagem() {
			this.codBarra = null;
			this.serie = null;
			this.qtde = BigDecimal.ZERO;
			this.qtdEstUnCad = BigDecimal.ZERO;
			this.controle = null;
			this.codVol = null;
			// The location is known in advance for "C" and "S". For "O" it stays zero until it is
			// parsed from the line.
			this.codLocal = (IMPORTACAO_CIPHER_8001.equals(configDadosColetor.tipoImportacao) || IMPORTACAO_CIPHER_NUM_SERIE.equals(configDadosColetor.tipoImportacao))? configDadosColetor.local : BigDecimal.ZERO;
			this.hasContagem = false;
			this.rsContagem = null;
			this.codProd = null;
			this.dtFab = null;
			this.dtVal = null;
			// Each line gets its own statement, which importarArquivo releases after the insert.
			this.sqlContagem = new NativeSql(jdbcWrapper);
		}
	}

	/**
	 * Result of gerarArquivoLog: the temporary log file and the name to present it under.
	 */
	public class ArquivoLog {
		String nomeArquivo;
		File arquivo;

		public ArquivoLog() {
			this.nomeArquivo = null;
			this.arquivo = null;
		}

		public String getNomeArquivo() {
			return nomeArquivo;
		}

		public void setNomeArquivo(String nomeArquivo) {
			this.nomeArquivo = nomeArquivo;
		}

		public File getArquivo() {
			return arquivo;
		}

		public void setArquivo(File arquivo) {
			this.arquivo = arquivo;
		}
	}

}
