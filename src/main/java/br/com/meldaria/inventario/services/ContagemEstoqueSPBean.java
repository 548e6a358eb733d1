/*
 * Serves stock-count requests: each public method reads its input from the ServiceContext request
 * body, opens a JapeSession and usually a JDBC session from the DWF facade, reads or writes
 * TGFCTE/ContagemEstoque, ContagemEstoqueSerie or ContagemPagina records, and closes the sessions
 * in finally. Rows with SEQUENCIA 1 or lower are listed as stock copies, and rows above 1 are
 * counts, reported as count number SEQUENCIA - 1. Bar-code saves add the quantity into a new row
 * one sequence higher and delete the previous row. Page entries either overwrite the latest row or
 * add one above it. Failures are rethrown through MGEModelException, and the confirm and
 * page-entry methods first mark the container transaction rollback-only.
 */
package br.com.meldaria.inventario.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.XMLUtils.RowBuilder;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Keeps no per-request state; its only instance field is the SessionContext the container hands
 * in, which the writing methods use to roll back on failure.
 */
public class ContagemEstoqueSPBean implements SessionBean {
    private static final long serialVersionUID = 7148796014954730939L;
	/**
	 * Token appended to SQL text so that adicionaCriterioCentralCertificacao can later swap it for
	 * zero or more " AND ..." clauses.
	 */
	private static final String CHAVE_WHERE_CERTIFICACAO = "${WHERE_CENTRAL_CERTIFICACAO}";

	/**
	 * Set by setSessionContext; confirmarContagemEstoque and confirmarContagemEstoqueSerie call
	 * setRollbackOnly on it, and incluirContagemPorPagina passes it to SPBeanUtils, when a write
	 * fails.
	 */
	private SessionContext context;

	/**
	 * Lists distinct stock copies (date, company, company name) newest first, limited by the
	 * certification rules of the logged user, and appends them to the response body as a "copias"
	 * element with one "copia" per row.
	 */
	public void getCopiasEstoquePorEmpresa(final ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		// The user id is needed to build the per-user certification filter further down.
		BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql natsql = new NativeSql(jdbc);
			natsql.setReuseStatements(true);
			natsql.appendSql("	SELECT DISTINCT ");
			natsql.appendSql(" 		CTE.DTCONTAGEM AS DTCONTAGEM,");
			natsql.appendSql(" 		CTE.CODEMP AS CODEMP,");
			natsql.appendSql(" 		EMP.NOMEFANTASIA AS NOMEFANTASIA");
			natsql.appendSql("	FROM ");
			natsql.appendSql("		TGFCTE CTE INNER JOIN TSIEMP EMP ON(EMP.CODEMP = CTE.CODEMP) ");
			natsql.appendSql("	WHERE ");
			// Sequence 1 or lower marks a copy; counts start at 2, as getContagensPorEmpresa shows
			// by reporting SEQUENCIA - 1.
			natsql.appendSql("		CTE.SEQUENCIA <= 1 ");
			// The token goes right after the fixed condition, so each clause the helper adds joins
			// it with AND.
			natsql.appendSql(CHAVE_WHERE_CERTIFICACAO);

			Collection params = new ArrayList();
			Collection<CentralCertificacaoInfo> entidades = new ArrayList<CentralCertificacaoInfo>();
			entidades.add(new CentralCertificacaoInfo("EMPRESA", "EMP", "CODEMP"));
			// The helper edits natsql's own SQL buffer in place and fills params in the same order
			// as the '?' markers it inserts.
			adicionaCriterioCentralCertificacao(codUsuLogado, entidades, params, natsql.getSqlBuf());
			
			natsql.appendSql("	ORDER BY CTE.DTCONTAGEM DESC");

			// The base query has no markers of its own, so params holds only the certification
			// values. When no rule applies it is empty and the query runs with no extra filter.
			for (Object param : params) {
				natsql.addParameter(param);
			}
			
			
			ResultSet rs = natsql.executeQuery();
			// The formatter is local to this call, so the anonymous RowBuilder below is its only
			// user.
			final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			// No sum columns, no calculated columns and every column accepted, so the XML mirrors
			// the SELECT list with only the date turned into day/month/year text.
			XMLUtils.RowBuilder rowBuilder = new XMLUtils.RowBuilder() {
				public Object formatColumn(Object value, String column) {
					// True when the column name is a substring of "DTCONTAGEM". Of this query's
					// columns only DTCONTAGEM matches; CODEMP and NOMEFANTASIA pass through
					// unchanged.
					if ("DTCONTAGEM".indexOf(column) > -1) {
						return df.format(value);
					} else {
						return value;
					}
				}

				public String[] getSumColumns() {
					return null;
				}

				public void addCalculatedColumns(Element parent, ResultSet rs) throws Exception {
				}

				public boolean acceptColumn(String columnName) {
					return true;
				}

			};
			Element copias = XMLUtils.buildXMLFromResultSet("copias", "copia", rs, rowBuilder);
			ctx.getBodyElement().addContent(copias);
		} catch (Exception e) {
			// Any failure, SQL included, is rethrown as MGEModelException; nothing is written
			// here, so no rollback is requested.
			MGEModelException.throwMe(e);
		} finally {
			// Both sessions are closed in finally whatever the outcome, Jape first and then JDBC.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * For each entity it asks CentralCertificacaoUtils for the user's rule, appends every non-null
	 * where as " AND <where>" and adds that rule's parameters to params in the same order. It then
	 * replaces the token in query with the joined text, or with an empty string. Example: one
	 * entity whose rule yields where W with two parameters turns the token into " AND W", and
	 * params grows by those two values.
	 */
	private void adicionaCriterioCentralCertificacao(BigDecimal codUsu,
			Collection<CentralCertificacaoInfo> entidades, Collection params, StringBuffer query) throws Exception
	{
		StringBuffer whereCentral = new StringBuffer();
		
		for (CentralCertificacaoInfo infoEntidade : entidades)
		{
			CentralCertificacaoUtils.FiltroCentral filtroCentral = CentralCertificacaoUtils.buildRegraCentral(codUsu, infoEntidade.getNomeInstanciaEstrangeira(), infoEntidade.getAlias(), infoEntidade.getCampoFK());
			// An entity without a rule adds neither text nor parameters, which keeps the clauses
			// and the parameter list aligned.
			if (filtroCentral.getWhere() != null) { 
				whereCentral.append(" AND ").append(filtroCentral.getWhere());
				params.addAll(filtroCentral.getParametros());	
			}
		}
		
		// The replacement runs even when nothing was appended, so the token is never sent to the
		// database.
		StringUtils
		.replaceString(
				CHAVE_WHERE_CERTIFICACAO,
				whereCentral.length() > 0 ? whereCentral
						.toString() : "",
				query, false);
	}

	/**
	 * Carries the three strings passed to buildRegraCentral: the related instance name, the alias
	 * used in the query, and the foreign-key column.
	 */
	private class CentralCertificacaoInfo {
		private String nomeInstanciaEstrangeira;
		private String alias;
		private String campoFK;
	
		public CentralCertificacaoInfo(String instanciaEstrangeira, String alias, String campoFK) {
			this.nomeInstanciaEstrangeira = instanciaEstrangeira;
			this.alias  = alias;
			this.campoFK = campoFK;
		}

		public String getNomeInstanciaEstrangeira() {
			return nomeInstanciaEstrangeira;
		}
	
		public void setNomeInstanciaEstrangeira(String nomeInstanciaEstrangeira) {
			this.nomeInstanciaEstrangeira = nomeInstanciaEstrangeira;
		}
	
		public String getAlias() {
			return alias;
		}
	
		public void setAlias(String alias) {
			this.alias = alias;
		}
	
		public String getCampoFK() {
			return campoFK;
		}
	
		public void setCampoFK(String campoFK) {
			this.campoFK = campoFK;
		}
	}
	
	/**
	 * Applies a confirmation batch in three steps. First it deletes the listed counts, then it
	 * saves each listed count with QTDESTUNCAD converted to the product's registered unit. When
	 * inv.valida.data.fab.val is on, it either writes client-chosen fabrication and expiry dates
	 * or aborts with a client event that lists the counts whose dates disagree with other rows.
	 */
	@SuppressWarnings("unchecked")
	public void confirmarContagemEstoque(final ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element confirmacaoElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "confirmacao");
			EntityDAO contagemEstoqueDAO = dwfEntityFacade.getDAOInstance("ContagemEstoque");

			// Deletions run before additions, so a key in both lists is deleted and then recreated
			// by the add loop, whose lookup falls back to a new row.
			Element contagensToDeleteElem = confirmacaoElem.getChild("contagensToDelete");
			if (contagensToDeleteElem != null) {
				Collection<Element> contagensList = contagensToDeleteElem.getChildren();
				for (Element contagemElem : contagensList) {
					try {
						// A remoção pode gerar erro de "registro não encontrado".
						// Como não há problema em ignorar esse erro (a finalidade foi alcançada -
						// de remover o registro), este é ignorado.
						dwfEntityFacade.removeEntity(contagemEstoqueDAO.getEntityName(), contagemEstoqueDAO.getPrimaryKeyFromXMLElement(contagemElem).getValues());
					} catch (FinderException ignored) {
					}
				}
			}

			Element contagensToAddElem = confirmacaoElem.getChild("contagensToAdd");
			if (contagensToAddElem != null) {
				Collection<Element> contagensList = contagensToAddElem.getChildren();
				// Read once per call. When false, the four date finders stay null and
				// hasDatasDivergentes is never reached.
				boolean paramValidarDataFabVal = MGECoreParameter.getParameterAsBoolean("inv.valida.data.fab.val");
				FinderWrapper finderEstoqueDataFab = null;
				FinderWrapper finderEstoqueDataVal = null;
				FinderWrapper finderContagemDataFab = null;
				FinderWrapper finderContagemDataVal = null;

				FinderWrapper finderContagem = null;

				Collection<DynamicVO> divergenciasData = null;
				Element ajustesDataFabValElement = null;

				if (paramValidarDataFabVal) {
					// Each date finder matches rows with the same product, company and control
					// whose date differs from the counted one. The marker order CODPROD, CODEMP,
					// CONTROLE, date matches the array built in hasDatasDivergentes.
					finderEstoqueDataFab = new FinderWrapper(
							"Estoque",
							"this.CODPROD = ? AND this.CODEMP = ? AND this.CONTROLE = ? AND this.DTFABRICACAO <> ?");
					finderEstoqueDataVal = new FinderWrapper(
							"Estoque",
							"this.CODPROD = ? AND this.CODEMP = ? AND this.CONTROLE = ? AND this.DTVAL <> ?");

					finderContagemDataFab = new FinderWrapper(
							"ContagemEstoque",
							"this.CODPROD = ? AND this.CODEMP = ? AND this.CONTROLE = ? AND this.DTFABRICACAO <> ?");
					finderContagemDataVal = new FinderWrapper(
							"ContagemEstoque",
							"this.CODPROD = ? AND this.CODEMP = ? AND this.CONTROLE = ? AND this.DTVAL <> ?");
					divergenciasData = new ArrayList<DynamicVO>();
					// When the request carries ajustesDataFabVal, this call applies the dates
					// given there instead of checking for divergence.
					ajustesDataFabValElement = confirmacaoElem.getChild("ajustesDataFabVal");

					if (ajustesDataFabValElement != null) {
						// Three arguments only, so it matches every count row (SEQUENCIA > 1) of
						// that product, company and control, whatever its date or local;
						// updateDatas uses it.
						finderContagem = new FinderWrapper(
								"ContagemEstoque",
								"this.CODPROD = ? AND this.CODEMP = ? AND this.CONTROLE = ? AND this.SEQUENCIA > 1");
					}
				}

				for (Element contagemElem : contagensList) {
					PersistentLocalEntity contagemEntity = null;
					DynamicVO contagemVO = null;

					try {
						// The key comes from the XML element. A missing row falls back to a
						// default value object, whose key and other fields then come from the same
						// XML.
						contagemEntity = dwfEntityFacade.findEntityByPrimaryKey(
								contagemEstoqueDAO.getEntityName(),
								contagemEstoqueDAO.getPrimaryKeyFromXMLElement(contagemElem));
						contagemVO = (DynamicVO) contagemEntity.getValueObject();
					} catch (FinderException finderException) {
						// a contagem não existe mais, então é incluída como nova
						// (contagens para excluir são tratadas em bloco anterior)
						contagemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance(contagemEstoqueDAO.getEntityName());
					}

					// popula o vo com os valores presentes no xml
					ValueObjectManager.getSingleton().updateValueObject(contagemVO, contagemElem, contagemEstoqueDAO, false);

					// An unknown CODPROD raises FinderException here, which reaches the outer
					// catch and rolls the call back.
					DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", contagemVO.asBigDecimal("CODPROD"));
					String codVolContagem = contagemVO.asString("CODVOL");
					String codVolPadraoProduto = produtoVO.asString("CODVOL");
					BigDecimal qtdPadraoCadastro = contagemVO.asBigDecimal("QTDEST");
					// Conversion happens only when a quantity is present and the counted unit
					// differs from the product's unit. Otherwise QTDESTUNCAD simply copies QTDEST,
					// null included.
					if (qtdPadraoCadastro != null && !codVolContagem.equals(codVolPadraoProduto)) {
						DynamicVO volumeAlternativoVO = null;
						BigDecimal codProd = contagemVO.asBigDecimal("CODPROD");
						String controle = contagemVO.asString("CONTROLE");
						// A blank control is looked up as a single space, the value stored for
						// rows without control.
						controle = (controle == null ? " " : controle);

						try {
							// The alternative unit is looked up with the count's own control first
							// and then with " "; only when both fail is the error raised. Example:
							// control L1 with no L1-specific unit still finds the generic " "
							// entry.
							volumeAlternativoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("VolumeAlternativo", new Object[]{codProd, codVolContagem, controle});
						} catch (FinderException e) {
							try {
								controle = " ";
								volumeAlternativoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("VolumeAlternativo", new Object[]{codProd, codVolContagem, controle});
							} catch (FinderException ex) {
								throw new IllegalArgumentException("Não foi encontrado o volume alternativo <b>"
										+ codVolContagem + "</b> para o produto <b>" + codProd + " - "
										+ produtoVO.asString("DESCRPROD") + "</b>.");
							}
						}

						// UnidadeProdutoUtils converts QTDEST from the counted unit into the
						// registered unit using the alternative-unit record found above.
						qtdPadraoCadastro = UnidadeProdutoUtils.getQuantidadeVolumeCadastro(contagemVO.asBigDecimal("QTDEST"), volumeAlternativoVO);
					}

					contagemVO.setProperty("QTDESTUNCAD", qtdPadraoCadastro);

					// contagemEntity is null only when the key lookup failed, so this is the
					// new-row path.
					if (contagemEntity == null) {
						dwfEntityFacade.createEntity(contagemEstoqueDAO.getEntityName(), contagemVO);
					} else {
						contagemEntity.setValueObject(contagemVO);
					}

					// Checks run after the row is saved and only when the request has no
					// adjustments. hasDatasDivergentes also clears the divergent date on
					// contagemVO, which is the value the event later reports.
					if (paramValidarDataFabVal && ajustesDataFabValElement == null) {
						boolean isAdded = false;
						if (hasDatasDivergentes(dwfEntityFacade, finderEstoqueDataFab, finderContagemDataFab, "DTFABRICACAO", contagemVO)) {
							divergenciasData.add(contagemVO);
							isAdded = true;
						}

						if (hasDatasDivergentes(dwfEntityFacade, finderEstoqueDataVal, finderContagemDataVal, "DTVAL", contagemVO)) {
							// A count whose fabrication and expiry dates both diverge is still
							// listed only once.
							if (!isAdded) {
								divergenciasData.add(contagemVO);
							}
						}
					}
				}

				if (paramValidarDataFabVal) {
					if (ajustesDataFabValElement != null) {
						Collection<Element> ajustes = ajustesDataFabValElement.getChildren();
						for (Element ajusteElement : ajustes) {
							// Every adjustment applies its dtFab and dtVal to all matching count
							// rows through the shared finderContagem.
							updateDatas(dwfEntityFacade, finderContagem, ajusteElement);
						}
					} else if (!divergenciasData.isEmpty()) {
						// One "produto" element per divergent count. Its dtFab or dtVal is null
						// where hasDatasDivergentes cleared the field.
						Element eventElement = new Element("event");
						for (DynamicVO contagemVO : divergenciasData) {
							Element produtoElement = new Element("produto");
							XMLUtils.addAttributeElement(produtoElement, "codProd", contagemVO.asBigDecimal("CODPROD"));
							XMLUtils.addAttributeElement(produtoElement, "codEmp", contagemVO.asBigDecimal("CODEMP"));
							XMLUtils.addAttributeElement(produtoElement, "codLocal", contagemVO.asBigDecimal("CODLOCAL"));
							XMLUtils.addAttributeElement(produtoElement, "controle", contagemVO.asString("CONTROLE"));
							XMLUtils.addAttributeElement(produtoElement, "codParc", contagemVO.asBigDecimal("CODPARC"));
							XMLUtils.addAttributeElement(produtoElement, "dtFab", contagemVO.asTimestamp("DTFABRICACAO"));
							XMLUtils.addAttributeElement(produtoElement, "dtVal", contagemVO.asTimestamp("DTVAL"));
							eventElement.addContent(produtoElement);
						}
						ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgeinv.event.divergencia.data.fab.val", eventElement);
						// The exception lands in the catch below, which sets rollback, so every
						// deletion and save made by this call is undone and the client event is
						// the only result.
						throw new ServiceCanceledException();
					}
				}
			}
		} catch (Exception e) {
			// Rollback is marked before rethrowing so that rows written by earlier loop iterations
			// are discarded too.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Series counterpart of confirmarContagemEstoque. It removes the listed rows, with no
	 * FinderException handling here, so a missing row fails the whole call. It then creates each
	 * added row as new after optional company and serial-control checks. Any failure marks the
	 * transaction rollback-only.
	 */
	public void confirmarContagemEstoqueSerie(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element confirmacaoElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "confirmacao");
			EntityDAO contagemEstoqueSerieDAO = dwfEntityFacade.getDAOInstance("ContagemEstoqueSerie");

			Element contagensToDeleteElem = confirmacaoElem.getChild("contagensToDelete");
			if (contagensToDeleteElem != null) {
				Collection<Element> contagensList = contagensToDeleteElem.getChildren();
				for (Element contagemElem : contagensList) {
					dwfEntityFacade.removeEntity(contagemEstoqueSerieDAO.getEntityName(), contagemEstoqueSerieDAO.getPrimaryKeyFromXMLElement(contagemElem).getValues());
				}
			}

			Element contagensToAddElem = confirmacaoElem.getChild("contagensToAdd");
			if (contagensToAddElem != null) {
				Collection<Element> contagensList = contagensToAddElem.getChildren();
				for (Element contagemElem : contagensList) {
					// Each added row starts from a default value object and is always created,
					// never updated.
					DynamicVO contagemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance(contagemEstoqueSerieDAO.getEntityName());
					ValueObjectManager.getSingleton().updateValueObject(contagemVO, contagemElem, contagemEstoqueSerieDAO, false);
					// The primary key is set from the XML element explicitly after the field copy.
					contagemVO.setPrimaryKey(contagemEstoqueSerieDAO.getPrimaryKeyFromXMLElement(contagemElem));

					// Every row saved through this method gets TIPCONTAGEM "C".
					contagemVO.setProperty("TIPCONTAGEM", "C");

					// With the parameter on, the count's company must equal the company of the
					// latest stock movement of that series. A series with no movement returns null
					// and passes.
					if (MGECoreParameter.getParameterAsBoolean("inv.valida.local.empresa.contagem.serie")) {
						// Companies are compared as int values, so scale differences between the
						// BigDecimal codes do not matter.
						int codEmpContagem = contagemVO.asBigDecimal("CODEMP").intValue();
						BigDecimal codEmpEstoque = getEmpresaEstoque(jdbc,
								contagemVO.asString("SERIE"));

						if (codEmpEstoque != null
								&& codEmpContagem != codEmpEstoque.intValue()) {
							StringBuilder stb = new StringBuilder();
							stb.append("A empresa informada para o produto ");
							stb.append(contagemVO.asBigDecimal("CODPROD").toString());

							stb.append(" e série: '");
							stb.append(contagemVO.asString("SERIE"));
							stb.append("', não é a empresa que consta no estoque (Empresa do estoque: ");
							stb.append(codEmpEstoque.toString());
							stb.append(")");

							throw new Exception(stb.toString());
						}
					}

					// Verifica se o produto é controlado por série
					final Collection produtos = dwfEntityFacade.findByDynamicFinderAsVO(
							new FinderWrapper("Produto",
									"this.CODPROD = ? AND this.TIPCONTEST = ?",
									new Object[]{contagemVO.asBigDecimal("CODPROD"),
											"E"}));
					// Empty when the product does not exist or its TIPCONTEST is not "E"; both
					// cases reject the row.
					if (produtos.isEmpty()) {
						// Produto não é controlado por série, lança exeception
						StringBuilder stbProd = new StringBuilder();
						stbProd.append("O produto ");
						stbProd.append(contagemVO.asBigDecimal("CODPROD").toString());
						stbProd.append(" , não é um produto controlado por série.");
						stbProd.append(" Produto não pode ser contado na tela de Contagem de estoque por série.");
						throw new Exception(stbProd.toString());
					}

					// Created only after both checks pass. A later failure still rolls back rows
					// created in earlier iterations.
					dwfEntityFacade.createEntity(contagemEstoqueSerieDAO.getEntityName(), contagemVO);
				}
			}
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Returns the company of the most recent note (DTNEG, then NUNOTA, both descending) whose
	 * series row has ATUALESTOQUE > 0, or null when there is none. Only the first row is read, and
	 * the result set is closed in finally.
	 */
	private BigDecimal getEmpresaEstoque(JdbcWrapper jdbc, String serie) throws Exception {
		NativeSql sqlEmp = new NativeSql(jdbc);
		sqlEmp.appendSql(" SELECT ");
		sqlEmp.appendSql(" 		EMP.CODEMP ");
		sqlEmp.appendSql(" FROM ");
		sqlEmp.appendSql(" 		TGFSER SER ");
		sqlEmp.appendSql(" INNER JOIN TGFCAB CAB ON CAB.NUNOTA = SER.NUNOTA ");
		sqlEmp.appendSql(" INNER JOIN TGFITE ITE ON ITE.NUNOTA = SER.NUNOTA AND ITE.SEQUENCIA  = SER.SEQUENCIA ");
		sqlEmp.appendSql(" INNER JOIN TSIEMP EMP ON EMP.CODEMP = CAB.CODEMP ");
		sqlEmp.appendSql(" INNER JOIN TGFLOC LOC ON LOC.CODLOCAL = ITE.CODLOCALORIG ");
		sqlEmp.appendSql(" WHERE ");
		sqlEmp.appendSql("		SER.SERIE =  ? ");
		sqlEmp.appendSql("		AND SER.ATUALESTOQUE > 0");

		sqlEmp.appendSql(" ORDER BY ");
		sqlEmp.appendSql(" 		CAB.DTNEG DESC, ");
		sqlEmp.appendSql(" 		CAB.NUNOTA DESC ");

		sqlEmp.addParameter(serie);

		ResultSet rs = sqlEmp.executeQuery();
		try {
			if (rs.next()) {
				return rs.getBigDecimal(1);
			}

			return null;
		} finally {
			rs.close();
		}
	}

	/**
	 * Lists distinct count dates and numbers for one company, newest date first. NROCONTAGEM is
	 * SEQUENCIA - 1. Example: a date with sequences 2, 3 and 4 yields counts 1, 2 and 3, or only 3
	 * when ultimasContagens is set.
	 */
	public void getContagensPorEmpresa(final ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "codEmp");
			boolean ultimasContagens = XMLUtils.getAttributeAsBoolean(paramElem, "ultimasContagens");
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql natsql = new NativeSql(jdbc);
			natsql.setReuseStatements(true);
			natsql.appendSql(" SELECT DISTINCT");
			natsql.appendSql("		CTE.DTCONTAGEM AS DTCONTAGEM,");
			natsql.appendSql("		(CTE.SEQUENCIA - 1) AS NROCONTAGEM");
			natsql.appendSql(" FROM");
			natsql.appendSql(" 		TGFCTE CTE");
			natsql.appendSql(" WHERE");
			// Each optional fragment ends in AND, so the CODEMP condition always closes the WHERE
			// clause.
			natsql.appendSql(" 		CTE.SEQUENCIA > 1 AND");
			if (ultimasContagens) {
				// The correlated subquery keeps, per company and date, only rows at the highest
				// sequence.
				natsql.appendSql(" 	CTE.SEQUENCIA = (SELECT MAX(CTE2.SEQUENCIA) FROM TGFCTE CTE2");
				natsql.appendSql(" 					 WHERE ");
				natsql.appendSql(" 						CTE2.CODEMP = CTE.CODEMP AND CTE2.DTCONTAGEM = CTE.DTCONTAGEM) AND");
			}
			natsql.appendSql(" 		CTE.CODEMP = :CODEMP");
			// Column 1 is DTCONTAGEM, so the newest date comes first.
			natsql.appendSql(" ORDER BY 1 DESC");
			natsql.setNamedParameter("CODEMP", codEmp);
			ResultSet rs = natsql.executeQuery();
			final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			RowBuilder rowBuilder = new RowBuilder() {
				public Object formatColumn(Object value, String column) {
					// Only DTCONTAGEM passes the substring test; NROCONTAGEM is returned
					// unchanged.
					if ("DTCONTAGEM".indexOf(column) > -1) {
						return df.format(value);
					} else {
						return value;
					}

				}

				public String[] getSumColumns() {
					return null;
				}

				public void addCalculatedColumns(Element parent, ResultSet rs) throws Exception {
				}

				public boolean acceptColumn(String columnName) {
					return true;
				}
			};
			Element contagensElem = XMLUtils.buildXMLFromResultSet("contagens", "contagem", rs, rowBuilder);
			ctx.getBodyElement().addContent(contagensElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Answers whether a TGFCTE row exists with exactly the given company, date and sequence.
	 * rs.next() is true as soon as one row matches.
	 */
	public void contagemJaExiste(final ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "codEmp");
			Timestamp dtContagem = XMLUtils.getRequiredAttributeAsTimestamp(paramElem, "dtContagem");
			BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "sequencia");
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql natsql = new NativeSql(jdbc);
			natsql.setReuseStatements(true);
			natsql.appendSql("SELECT 1 FROM TGFCTE WHERE CODEMP = :CODEMP AND DTCONTAGEM = :DTCONTAGEM AND SEQUENCIA = :SEQUENCIA");
			natsql.setNamedParameter("CODEMP", codEmp);
			natsql.setNamedParameter("DTCONTAGEM", dtContagem);
			natsql.setNamedParameter("SEQUENCIA", sequencia);
			ResultSet rs = natsql.executeQuery();
			XMLUtils.addContentElement(ctx.getBodyElement(), "contagemJaExiste", rs.next());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Saves counts whose product, unit and control are already known, one "row" child at a time.
	 * Each row goes through insereEditaContagem, which adds its quantity to the latest count for
	 * the same key. Only a Jape session is opened, because every access goes through facade
	 * finders.
	 */
	public void salvaContagemPorCodigoBarraComControle(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			Timestamp dtContagem = XMLUtils.getAttributeAsTimestamp(paramsElem, "dtContagem");

			for (Object child : paramsElem.getChildren("row")) {
				Element rowElem = (Element) child;

				BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(rowElem, "codLocal");
				BigDecimal quantidade = XMLUtils.getAttributeAsBigDecimal(rowElem, "qtd");
				// An absent or empty control becomes " "; otherwise the attribute is read again
				// and used as is.
				String controle = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(rowElem, "controle")) == null ? " " : XMLUtils.getAttributeAsString(rowElem, "controle");
				String codVol = XMLUtils.getAttributeAsString(rowElem, "codVol");
				BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(rowElem, "codProd");

				insereEditaContagem(dwfEntityFacade, dtContagem, codEmp, codLocal, codProd, codVol, controle, quantidade);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Resolves a bar code into product, local, control and unit for the client. The product's
	 * control description is added only when the product uses control and the com.utiliza.controle
	 * parameter is on.
	 */
	public void buscaProdutoPorCodigoBarra(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codLocal");
			String strCodBarra = XMLUtils.getAttributeAsString(paramsElem, "codBarra");

			Element informacoesProduto = new Element("informacoesProduto");
			Produto produto = getInformacoesProduto(codLocal, strCodBarra);
			if (produto != null) {
				XMLUtils.addContentElement(informacoesProduto, "codProd", produto.codProd);
				XMLUtils.addContentElement(informacoesProduto, "codLocal", produto.codLocal);
				XMLUtils.addContentElement(informacoesProduto, "controle", produto.controle);
				XMLUtils.addContentElement(informacoesProduto, "codVol", produto.codVol);

				// indexOf is -1 when TIPCONTEST is not a substring of "N", so any value other than
				// "N" or an empty string counts as controlled.
				if (produto.prodVO != null
						&& "N".indexOf(produto.prodVO.asString("TIPCONTEST")) == -1
						&& MGECoreParameter.getParameterAsBoolean("com.utiliza.controle")) {
					XMLUtils.addContentElement(informacoesProduto, "tipContest", produto.prodVO.asString("TIPCONTEST"));
					XMLUtils.addContentElement(informacoesProduto, "titContest", produto.prodVO.asString("TITCONTEST"));
					XMLUtils.addContentElement(informacoesProduto, "lisContest", produto.prodVO.asString("LISCONTEST"));
				}
			}

			ctx.getBodyElement().addContent(informacoesProduto);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Plain holder filled by getInformacoesProduto; prodVO is the full product record used for the
	 * control attributes.
	 */
	private class Produto {
		BigDecimal codLocal;
		BigDecimal codProd;
		String controle;
		String codVol;
		DynamicVO prodVO;
	}

	/**
	 * Runs the SQL resource queBuscaCodProdPorCodBarrasContagem.sql, loaded next to this class,
	 * takes its first row and loads the product. It opens its own Jape and JDBC sessions inside
	 * the caller's session and closes them before returning. It either returns a filled Produto or
	 * throws.
	 */
	private Produto getInformacoesProduto(BigDecimal codLocal, String strCodBarra) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		Produto produto = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql sql = new NativeSql(jdbc);
			sql.loadSql(getClass(), "queBuscaCodProdPorCodBarrasContagem.sql");
			sql.setNamedParameter("CODBARRAS", strCodBarra);
			if (codLocal.intValue() != 0) {
				StringUtils.replaceString("/* CODLOCAL */", "AND EST.CODLOCAL = :CODLOCAL", sql.getSqlBuf(), false);
				sql.setNamedParameter("CODLOCAL", codLocal);
			}
			ResultSet rset = sql.executeQuery();
			// No row means the bar code matched nothing, and the message quotes it back.
			if (!rset.next()) {
				throw new Exception(String.format(
						"Código de Barras inexistente: \"%s\".", strCodBarra));
			}
			DynamicVO produtoVO = null;
			try {
				produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{rset.getBigDecimal("CODPROD")});
			} catch (FinderException fe) {
				throw new Exception(String.format(
						"Não foi econtrado produto cadastrado com o código: %s e Cód. barras: %s.", rset.getBigDecimal("CODPROD"), strCodBarra));
			}

			produto = new Produto();
			// A zero CODLOCAL in the row keeps the requested local. Example: requested 0 with row
			// local 7 gives 7, and requested 0 with row local 0 gives 0.
			produto.codLocal = rset.getBigDecimal("CODLOCAL").intValue() == 0 ? codLocal : rset.getBigDecimal("CODLOCAL");
			produto.codProd = rset.getBigDecimal("CODPROD");
			produto.codVol = rset.getString("CODVOL");
			// A null control becomes an empty string here, not the single space used by the saving
			// methods.
			produto.controle = StringUtils.getNullAsEmpty(rset.getString("CONTROLE"));
			produto.prodVO = produtoVO;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

		return produto;
	}

	public void salvaContagemPorCodigoBarra(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			Timestamp dtContagem = XMLUtils.getAttributeAsTimestamp(paramsElem, "dtContagem");
			Collection estoque;

			for (Object child : paramsElem.getChildren("row")) {
				Element rowElem = (Element) child;
				Collection params = new ArrayList();
				// The SQL comment marker stays harmless when no local is given and is swapped for
				// a second condition when one is.
				String strWhere = "this.CODBARRA = ? /* CODLOCAL */";

				BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(rowElem, "codLocal");
				String strCodBarra = XMLUtils.getAttributeAsString(rowElem, "codBarra");
				BigDecimal quantidade = XMLUtils.getAttributeAsBigDecimal(rowElem, "qtd");
				// Parameters are added in marker order: bar code first, then the local only if its
				// condition was inserted.
				params.add(strCodBarra);

				if (codLocal.intValue() != 0) {
					strWhere = StringUtils.replaceString(strWhere, "/* CODLOCAL */", "AND this.CODLOCAL = ?");
					params.add(codLocal);
				}
				// Resolution cascade, first hit wins: stock by bar code (and local), alternative
				// unit, bar-code table, product reference, then product code.
				estoque = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Estoque", strWhere, params.toArray()));

				if (estoque.isEmpty()) {
					Collection volumesAlternativos = dwfEntityFacade.findByDynamicFinderAsVO(
							new FinderWrapper("VolumeAlternativo", "this.CODBARRA = ?", new Object[]{strCodBarra}));

					if (volumesAlternativos.isEmpty()) {
						Collection codigoBarras = dwfEntityFacade.findByDynamicFinderAsVO(
								new FinderWrapper("CodigoBarras", "this.CODBARRA = ?", new Object[]{strCodBarra}));

						if (codigoBarras.isEmpty()) {
							Collection produtos = dwfEntityFacade.findByDynamicFinderAsVO(
									new FinderWrapper("Produto", "this.REFERENCIA = ?", new Object[]{strCodBarra}));

							if (produtos.isEmpty()) {
								// Last resort treats the text as a product code. Example: "123"
								// searches CODPROD 123. A non-numeric value defaults to zero,
								// skips the search, and ends in the error below.
								BigDecimal codProd = BigDecimalUtil.strToBigDecimalDef(strCodBarra, BigDecimal.ZERO);
								if (codProd.compareTo(BigDecimal.ZERO) != 0) {
									produtos = dwfEntityFacade.findByDynamicFinderAsVO(
											new FinderWrapper("Produto", "this.CODPROD = ?", new Object[]{codProd}));
								}

								if (produtos.isEmpty()) {
									throw new Exception(String.format(
											"Código de Barras inexistente: \"%s\".", strCodBarra));
								}
							}

							// Product, bar-code table and reference matches are saved with the
							// product's or bar code's unit and control " ".
							DynamicVO produtoVO = (DynamicVO) produtos.iterator().next();
							insereEditaContagem(dwfEntityFacade, dtContagem, codEmp, codLocal,
									produtoVO.asBigDecimal("CODPROD"), produtoVO.asString("CODVOL"), " ", quantidade);
						} else {
							DynamicVO codBarVO = (DynamicVO) codigoBarras.iterator().next();
							insereEditaContagem(dwfEntityFacade, dtContagem, codEmp, codLocal, codBarVO.asBigDecimal("CODPROD"),
									codBarVO.asString("CODVOL"), " ", quantidade);
						}
					} else {
						// An alternative-unit match also supplies its own control.
						DynamicVO volumeAlternativoVO = (DynamicVO) volumesAlternativos.iterator().next();
						insereEditaContagem(dwfEntityFacade, dtContagem, codEmp, codLocal, volumeAlternativoVO.asBigDecimal("CODPROD"),
								volumeAlternativoVO.asString("CODVOL"), volumeAlternativoVO.asString("CONTROLE"), quantidade);
					}
				} else {
					// A stock match uses the stock row's local (zero when null) instead of the
					// requested one, and the unit from the joined Produto.CODVOL.
					DynamicVO estoqueVO = (DynamicVO) estoque.iterator().next();
					insereEditaContagem(dwfEntityFacade, dtContagem, codEmp, estoqueVO.asBigDecimalOrZero("CODLOCAL"),
							estoqueVO.asBigDecimal("CODPROD"), estoqueVO.asString("Produto.CODVOL"),
							estoqueVO.asString("CONTROLE"), quantidade);
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Finds the latest count (highest SEQUENCIA above 1) for date, company, local, product, unit
	 * and control. With none, it creates one at sequence 2. Otherwise it copies that row, adds the
	 * quantity, raises the sequence by one, creates the copy and removes the old row. Example:
	 * latest sequence 3 with QTDEST 10, plus 4, becomes sequence 4 with QTDEST 14, and sequence 3
	 * is removed.
	 */
	private void insereEditaContagem(EntityFacade dwfEntityFacade, Timestamp dtContagem,
									 BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd, String strCodVol,
									 String strControle, BigDecimal quantidade) throws Exception {

		// An empty unit is stored as "0", the same default ContagemParams and
		// atualizaContagemPagina use.
		strCodVol = StringUtils.getEmptyAsNull(strCodVol) == null ? "0" : strCodVol;
		FinderWrapper finderContagem = new FinderWrapper("ContagemEstoque",
														 "this.SEQUENCIA > 1 AND this.DTCONTAGEM = ? AND this.CODEMP = ? AND this.CODLOCAL = ? AND this.CODPROD = ? AND this.CODVOL = ? AND this.CONTROLE = ?",
														 new Object[]{dtContagem, codEmp, codLocal, codProd, strCodVol, strControle});
		// Descending sequence makes the first element the latest count; only that one is used.
		finderContagem.setOrderBy("this.SEQUENCIA DESC");
		Collection contagens = dwfEntityFacade.findByDynamicFinderAsVO(finderContagem);
		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});

		// QTDEST adds the quantity in the unit read (strCodVol); QTDESTUNCAD adds it converted to
		// the product's registered unit.
		BigDecimal qtdEstUnCad = quantidade;
		// Conversion is needed only when the read unit differs from the product's unit; here the
		// alternative unit is looked up with the given control only.
		if (!StringUtils.getNullAsEmpty(produtoVO.asString("CODVOL")).equals(strCodVol)) {
			try {
				DynamicVO volumeAlternativoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("VolumeAlternativo", new Object[]{codProd, strCodVol, strControle});
				qtdEstUnCad = UnidadeProdutoUtils.getQuantidadeVolumeCadastro(quantidade, volumeAlternativoVO);
			} catch (FinderException fe) {
				throw new Exception(String.format("Não foi encontrado o volume alternativo <b>%s</b> para o produto: <b>%s - %s</b>",
												  strCodVol, codProd.toString(), produtoVO.asString("DESCRPROD")));
			}
		}

		if (contagens.isEmpty()) {
			DynamicVO contagemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ContagemEstoque");
			contagemVO.setProperty("DTCONTAGEM", dtContagem);
			contagemVO.setProperty("CODEMP", codEmp);
			contagemVO.setProperty("CODLOCAL", codLocal);
			contagemVO.setProperty("CODPROD", codProd);
			contagemVO.setProperty("CONTROLE", strControle);
			contagemVO.setProperty("CODVOL", strCodVol);
			// The first count for a key is stored as sequence 2, which listings report as count 1.
			contagemVO.setProperty("SEQUENCIA", BigDecimal.valueOf(2L));
			contagemVO.setProperty("QTDEST", quantidade);
			contagemVO.setProperty("QTDESTUNCAD", qtdEstUnCad);
			dwfEntityFacade.createEntity("ContagemEstoque", contagemVO);
		} else {
			DynamicVO contagemVO = (DynamicVO) contagens.iterator().next();
			DynamicVO newContagemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ContagemEstoque");
			// The copy keeps the key and every other column of the latest row; only quantities and
			// sequence change below.
			ValueObjectManager.getSingleton().copyValueObject(contagemVO, newContagemVO);
			// OrZero treats a missing earlier quantity as zero, so the sum never fails on null.
			newContagemVO.setProperty("QTDEST", newContagemVO.asBigDecimalOrZero("QTDEST").add(quantidade));
			newContagemVO.setProperty("QTDESTUNCAD", newContagemVO.asBigDecimalOrZero("QTDESTUNCAD").add(qtdEstUnCad));
			newContagemVO.setProperty("SEQUENCIA", newContagemVO.asBigDecimal("SEQUENCIA").add(BigDecimal.ONE));
			// The new row is created before the previous one is removed, leaving the higher
			// sequence as the single latest row for the key.
			dwfEntityFacade.createEntity("ContagemEstoque", newContagemVO);
			dwfEntityFacade.removeEntity("ContagemEstoque", contagemVO.getPrimaryKey());
		}
	}

	/**
	 * Writes page-entry counts into ContagemEstoque and then the same quantities into
	 * ContagemPagina. Any failure is rethrown through SPBeanUtils with the session context so the
	 * transaction rolls back.
	 */
	public void incluirContagemPorPagina(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element contagemEstoque = ctx.getRequestBody().getChild("contagemPagina");
			atualizaContagemEstoque(contagemEstoque);
			atualizaContagemPagina(contagemEstoque);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Uses one finder for every "contagem" child. If a latest count exists, ALTERAR overwrites it
	 * and INCLUIR adds a row one sequence above it, keeping the old one. With no existing row, a
	 * new one is created at sequence 2. The quantity is replaced, not summed as in
	 * insereEditaContagem.
	 */
	private void atualizaContagemEstoque(Element contagemEstoque) throws Exception, PersistenceException {
		final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		List<Element> contagens = contagemEstoque.getChildren("contagem");
		String where = "this.DTCONTAGEM = ? AND this.CODEMP = ? AND this.CODLOCAL = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODVOL = ? AND this.SEQUENCIA > 1";
		FinderWrapper finder = new FinderWrapper("ContagemEstoque", where);
		// Descending order puts the latest count first, which is the only one used.
		finder.setOrderBy("SEQUENCIA DESC");
		Timestamp dataContagem = XMLUtils.getAttributeAsTimestamp(contagemEstoque, "dataContagem");
		BigDecimal empresa = XMLUtils.getAttributeAsBigDecimal(contagemEstoque, "empresa");
		OpcaoContagem opcaoContagem = XMLUtils.getRequiredAttributeAsEnum(contagemEstoque, "opcaoContagem", OpcaoContagem.class);
		Collection<PersistentLocalEntity> contagensExistentes;
		for (Element contagemEl : contagens) {
			final ContagemParams contagem = ContagemParams.build(contagemEl, dataContagem, empresa);

			// asArray yields the arguments in the same order as the markers in where.
			finder.setFinderArguments(contagem.asArray());
			contagensExistentes = dwfFacade.findByDynamicFinder(finder);

			if (!contagensExistentes.isEmpty()) {
				PersistentLocalEntity contagemEntity = contagensExistentes.iterator().next();
				if (opcaoContagem == OpcaoContagem.ALTERAR) {
					atualizarContagem(contagemEntity, contagem);
				} else {
					incluirNovaContagem((DynamicVO) contagemEntity.getValueObject(), contagem);
				}
			} else {
				incluirNovaContagem(contagem);
			}
		}
	}

	/**
	 * The clone keeps the latest row's other columns. Key fields and QTDEST come from the page
	 * entry, and SEQUENCIA goes one above the latest, e.g. 3 becomes 4.
	 */
	private void incluirNovaContagem(DynamicVO contagemVO, ContagemParams contagem) throws Exception {
		DynamicVO novaContagemVO = contagemVO.buildClone();
		contagem.setToVo(novaContagemVO);
		novaContagemVO.setProperty("SEQUENCIA", BigDecimal.valueOf(contagemVO.asInt("SEQUENCIA") + 1));
		EntityFacadeFactory.getDWFFacade().createEntity("ContagemEstoque", novaContagemVO);
	}

	/**
	 * Overwrites the latest row in place, sequence unchanged.
	 */
	private void atualizarContagem(PersistentLocalEntity contagemEntity, ContagemParams contagem) throws PersistenceException {
		DynamicVO contagemVO = (DynamicVO) contagemEntity.getValueObject();
		contagem.setToVo(contagemVO);
		contagemEntity.setValueObject(contagemVO);
	}

	/**
	 * First count for the key: a default value object at sequence 2.
	 */
	private void incluirNovaContagem(ContagemParams contagem) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO novaContagemVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ContagemEstoque");
		contagem.setToVo(novaContagemVO);
		novaContagemVO.setProperty("SEQUENCIA", BigDecimal.valueOf(2L));
		dwfFacade.createEntity("ContagemEstoque", novaContagemVO);
	}

	/**
	 * For each entry it sets QTD on the first ContagemPagina matching local, product, control and
	 * unit. A missing record throws, which also rolls back the ContagemEstoque writes done just
	 * before in the same call.
	 */
	private void atualizaContagemPagina(Element contagemEstoque) throws Exception {
		final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		List<Element> contagens = contagemEstoque.getChildren("contagem");
		// nullValue maps a null stored unit to '0' so it matches the "0" default used for blank
		// units.
		String where = "this.CODLOCAL = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND nullValue(this.CODVOL,'0') = ?";
		FinderWrapper finder = new FinderWrapper("ContagemPagina", where);
		for (Element contagem : contagens) {
			BigDecimal local = XMLUtils.getAttributeAsBigDecimal(contagem, "local");
			BigDecimal produto = XMLUtils.getAttributeAsBigDecimal(contagem, "produto");
			String controle = XMLUtils.getAttributeAsString(contagem, "controle");
			controle = StringUtils.isEmpty(controle) ? " " : controle;
			String volume = XMLUtils.getAttributeAsString(contagem, "volume");
			volume = StringUtils.isEmpty(volume) ? "0" : volume;
			finder.setFinderArguments(new Object[]{local, produto, controle, volume});
			Collection<PersistentLocalEntity> contagensEntities = dwfFacade.findByDynamicFinder(finder);
			BigDecimal quantidade = XMLUtils.getAttributeAsBigDecimal(contagem, "quantidade");
			if (!contagensEntities.isEmpty()) {
				PersistentLocalEntity contagemEntity = contagensEntities.iterator().next();
				DynamicVO contagemVO = (DynamicVO) contagemEntity.getValueObject();
				contagemVO.setProperty("QTD", quantidade);
				contagemEntity.setValueObject(contagemVO);
			} else {
				throw new Exception("Não foram encontrados registros de contagem por página!");
			}
		}
	}

	/**
	 * Answers whether any TGFCTE row exists for the company and date, at any sequence.
	 */
	public void verificaContagemNaData(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			Element contagem = ctx.getRequestBody().getChild("contagem");
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql contagemSql = new NativeSql(jdbc);
			contagemSql.appendSql("SELECT 1 FROM TGFCTE WHERE CODEMP = :CODEMP AND DTCONTAGEM = :DTCONTAGEM");
			contagemSql.setNamedParameter("CODEMP", XMLUtils.getRequiredAttributeAsBigDecimal(contagem, "empresa"));
			contagemSql.setNamedParameter("DTCONTAGEM", XMLUtils.getRequiredAttributeAsTimestamp(contagem, "data"));

			ResultSet rset = contagemSql.executeQuery();
			XMLUtils.addContentElement(ctx.getBodyElement(), "verificacao", rset.next());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Returns the highest page number recorded for a print number. BigDecimal.ONE is used only
	 * when the query yields no row.
	 */
	public void buscaUltimaPaginaImpressao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			Element impressao = ctx.getRequestBody().getChild("impressao");
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql contagemSql = new NativeSql(jdbc);
			contagemSql.appendSql("SELECT MAX(PAGINA) FROM TGFCTP WHERE NUIMP = :NUIMP");
			contagemSql.setNamedParameter("NUIMP", XMLUtils.getRequiredAttributeAsBigDecimal(impressao, "numeroImpressao"));

			ResultSet rset = contagemSql.executeQuery();
			BigDecimal ultimaPagina = rset.next() ? rset.getBigDecimal(1) : BigDecimal.ONE;
			XMLUtils.addContentElement(ctx.getBodyElement(), "ultimaPagina", ultimaPagina);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Given a series, returns its product and, when inv.inicializa.local.empresa.contagem.serie is
	 * on, the company and local of its latest stock movement. It uses the same join and ordering
	 * as getEmpresaEstoque plus TGFPRO. Nothing is appended when the series has no movement.
	 */
	public void getContagemSerieInfo(ServiceContext ctx) throws Exception {
		String serie = XMLUtils.getRequiredContentChildAsString(ctx.getRequestBody(), "serie");
		JdbcWrapper jdbc = null;
		try {
			serie = StringUtils.getEmptyAsNull(serie);
			// An empty series is turned into null by getEmptyAsNull and rejected before any query
			// runs.
			if (serie == null) {
				throw new Exception("Série deve ser informada");
			}

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql("		SER.CODPROD, ");
			sql.appendSql("		PRO.DESCRPROD, ");
			sql.appendSql("		EMP.CODEMP, ");
			sql.appendSql("		EMP.NOMEFANTASIA, ");
			sql.appendSql("		LOC.CODLOCAL, ");
			sql.appendSql("		LOC.DESCRLOCAL ");
			sql.appendSql("	FROM  ");
			sql.appendSql("		TGFSER SER ");
			sql.appendSql("	INNER JOIN TGFCAB CAB ON CAB.NUNOTA = SER.NUNOTA ");
			sql.appendSql("	INNER JOIN TGFITE ITE ON ITE.NUNOTA = SER.NUNOTA AND ITE.SEQUENCIA  = SER.SEQUENCIA ");
			sql.appendSql("	INNER JOIN TSIEMP EMP ON EMP.CODEMP = CAB.CODEMP  ");
			sql.appendSql("	INNER JOIN TGFLOC LOC ON LOC.CODLOCAL = ITE.CODLOCALORIG ");
			sql.appendSql("	INNER JOIN TGFPRO PRO ON PRO.CODPROD = ITE.CODPROD  ");
			sql.appendSql("	WHERE  ");
			sql.appendSql("	   	SER.SERIE = ? ");
			sql.appendSql("		AND SER.ATUALESTOQUE > 0 ");
			sql.appendSql("	 ORDER BY  ");
			sql.appendSql("		CAB.DTNEG DESC, ");
			sql.appendSql("		CAB.NUNOTA DESC  ");

			sql.addParameter(serie);

			ResultSet rs = sql.executeQuery();
			if (rs.next()) {
				Element result = new Element("result");
				XMLUtils.addContentElement(result, "codProd", rs.getString(1));
				XMLUtils.addContentElement(result, "descrProd", rs.getString(2));

				if (MGECoreParameter.getParameterAsBoolean("inv.inicializa.local.empresa.contagem.serie")) {
					XMLUtils.addContentElement(result, "codEmp", rs.getString(3));
					XMLUtils.addContentElement(result, "nomeFantasia", rs.getString(4));
					XMLUtils.addContentElement(result, "codLocal", rs.getString(5));
					XMLUtils.addContentElement(result, "descrLocal", rs.getString(6));
				}

				ctx.getBodyElement().addContent(result);
			}

			rs.close();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * ALTERAR overwrites the latest count; any other value, that is INCLUIR, adds a new sequence.
	 */
	public enum OpcaoContagem {
		INCLUIR,
		ALTERAR
	}

	/**
	 * One page entry with control and unit normalised. Its field order in asArray matches the
	 * finder in atualizaContagemEstoque, and setToVo writes key fields and QTDEST but never
	 * SEQUENCIA.
	 */
	private static class ContagemParams {
		BigDecimal empresa;
		Timestamp dataContagem;
		BigDecimal local;
		BigDecimal produto;
		String controle;
		String volume;
		BigDecimal quantidade;

		private static ContagemParams build(Element contagemEl, Timestamp dataContagem, BigDecimal empresa) {
			final ContagemParams contagem = new ContagemParams();
			contagem.local = XMLUtils.getAttributeAsBigDecimal(contagemEl, "local");
			contagem.produto = XMLUtils.getAttributeAsBigDecimal(contagemEl, "produto");
			contagem.controle = XMLUtils.getAttributeAsString(contagemEl, "controle");
			// An absent or empty control becomes " ", the value stored for rows without control.
			if (StringUtils.isEmpty(contagem.controle)) {
				contagem.controle = " ";
			}
			// A null unit becomes an empty string and then "0", so both null and empty map to "0".
			contagem.volume = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(contagemEl, "volume"));
			contagem.volume = StringUtils.isEmpty(contagem.volume) ? "0" : contagem.volume;
			contagem.dataContagem = dataContagem;
			contagem.empresa = empresa;
			contagem.quantidade = XMLUtils.getAttributeAsBigDecimal(contagemEl, "quantidade");
			return contagem;
		}

		private void setToVo(DynamicVO contagemVO) {
			contagemVO.setProperty("DTCONTAGEM", this.dataContagem);
			contagemVO.setProperty("CODEMP", this.empresa);
			contagemVO.setProperty("CODLOCAL", this.local);
			contagemVO.setProperty("CODPROD", this.produto);
			contagemVO.setProperty("CONTROLE", this.controle);
			contagemVO.setProperty("CODVOL", this.volume);
			contagemVO.setProperty("QTDEST", this.quantidade);
		}

		/**
		 * The order must match the markers of the where in atualizaContagemEstoque: date, company,
		 * local, product, control, unit.
		 */
		private Object[] asArray() {
			return new Object[]{dataContagem, empresa, local, produto, controle, volume};
		}
	}

	/**
	 * The lifecycle callbacks do nothing because the bean holds no resources between calls.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {

	}

	/**
	 * The container calls this before any business method, so context is set by the time a method
	 * needs it for rollback.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Checks stock first and then other counts for a row with the same product, company and
	 * control but a different value in campoData. On the first hit it clears that field on
	 * contagemVO and returns true; otherwise it returns false. The row just saved has the counted
	 * date, so the <> condition keeps it out of its own check.
	 */
	private boolean hasDatasDivergentes(EntityFacade dwfEntityFacade, FinderWrapper finderEstoque, FinderWrapper finderContagem, String campoData, DynamicVO contagemVO) throws Exception {
		Object[] finderArguments = new Object[]{contagemVO.asBigDecimal("CODPROD"), contagemVO.asBigDecimal("CODEMP"), contagemVO.asString("CONTROLE"), contagemVO.asTimestamp(campoData)};
		finderEstoque.setFinderArguments(finderArguments);
		Collection<DynamicVO> divergenciasEstoque = dwfEntityFacade.findByDynamicFinderAsVO(finderEstoque);

		if (!divergenciasEstoque.isEmpty()) {
			contagemVO.setProperty(campoData, null);
			return true;
		}

		finderContagem.setFinderArguments(finderArguments);
		Collection<DynamicVO> divergenciasContagem = dwfEntityFacade.findByDynamicFinderAsVO(finderContagem);

		if (!divergenciasContagem.isEmpty()) {
			contagemVO.setProperty(campoData, null);
			return true;
		}
		return false;
	}

	/**
	 * Reads product, company and control from the adjustment, with a null control taken as " ". It
	 * then sets the required dtFab and dtVal on every count row the finder returns.
	 */
	private void updateDatas(EntityFacade dwfEntityFacade, FinderWrapper finderContagem, Element ajusteElement) throws Exception {
		Object[] finderArguments = new Object[]{XMLUtils.getRequiredAttributeAsBigDecimal(ajusteElement, "codProd"), XMLUtils.getRequiredAttributeAsBigDecimal(ajusteElement, "codEmp"), buildControle(XMLUtils.getAttributeAsString(ajusteElement, "controle"))};
		finderContagem.setFinderArguments(finderArguments);
		Collection<PersistentLocalEntity> contagemEstoque = dwfEntityFacade.findByDynamicFinder(finderContagem);

		for (PersistentLocalEntity contagemEntity : contagemEstoque) {
			DynamicVO contagemVO = (DynamicVO) contagemEntity.getValueObject();
			contagemVO.setProperty("DTFABRICACAO", XMLUtils.getRequiredAttributeAsTimestamp(ajusteElement, "dtFab"));
			contagemVO.setProperty("DTVAL", XMLUtils.getRequiredAttributeAsTimestamp(ajusteElement, "dtVal"));
			contagemEntity.setValueObject(contagemVO);
		}
	}

	/**
	 * Only null becomes " "; an empty string is returned as is, unlike ContagemParams.build, which
	 * maps empty to " " too.
	 */
	private String buildControle(String controle) {
		return controle != null ? controle : " ";
	}

}
