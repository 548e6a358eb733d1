/*
 * Imports a collector file that an earlier upload stored under a client-supplied key, and reports
 * the outcome as an <importacao> element in the response body. The request's <param> attributes
 * and the stored FileItem go into a ConfigDadosColetor, and ImportacaoDadosColetorHelper performs
 * the import. When the helper returns a log file, the log is read into memory and registered as a
 * temporary file and as a session attribute under a new "arqlog" key. The response then carries
 * that key, the download expiry in milliseconds and one <linha erro> per error line. Any exception
 * is rethrown through MGEModelException.throwMe.
 */
package br.com.meldaria.inventario.services;

import br.com.meldaria.inventario.helpers.ImportacaoDadosColetorHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.facades.LimpadorArquivosTemporariosJobBean;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Element;

public class ImportacaoDadosColetorSPBean implements SessionBean {

	
	/**
	 * Stored by setSessionContext when the container hands over the session context.
	 */
	private SessionContext context;
	
	/**
	 * dtContagem, chave and tipoImportacao are required attributes of <param>, while empresa,
	 * local and the two flags may be absent.
	 */
	public void importarArquivo(ServiceContext ctx) throws MGEModelException {
		try {
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			Timestamp dtContagem = XMLUtils.getRequiredAttributeAsTimestamp(param, "dtContagem");
			String chaveSessao = XMLUtils.getRequiredAttributeAsString(param, "chave");
			String tipoImportacao = XMLUtils.getRequiredAttributeAsString(param, "tipoImportacao");
			BigDecimal empresa = XMLUtils.getAttributeAsBigDecimal(param, "empresa");
			BigDecimal local = XMLUtils.getAttributeAsBigDecimal(param, "local");
			boolean confirmaComErro = XMLUtils.getAttributeAsBoolean(param, "confirmaComErro");
			boolean somarContagensMesmoDia = XMLUtils.getAttributeAsBoolean(param, "somarContagensMesmoDia");
			// The upload must already be stored under chave in the current service context; a
			// missing value or a value that is not a FileItem stops the import with an exception.
			Object file = ServiceContext.getCurrent().getAttribute(chaveSessao);
			if (file == null)
				throw new Exception("Arquivo de origem não encontrado.");
			if (!(file instanceof FileItem))
				throw new Exception("Erro interno: Arquivo na sessão não é um FileItem.");
			ImportacaoDadosColetorHelper.ConfigDadosColetor configDadosColetor = new ImportacaoDadosColetorHelper.ConfigDadosColetor();
			configDadosColetor.setArquivo((FileItem) file);
			configDadosColetor.setDtContagem(dtContagem);
			configDadosColetor.setEmpresa(empresa);
			configDadosColetor.setLocal(local);
			configDadosColetor.setTipoImportacao(tipoImportacao);
			configDadosColetor.setConfirmaComErro(confirmaComErro);
			configDadosColetor.setSomarContagensMesmoDia(somarContagensMesmoDia);
			ImportacaoDadosColetorHelper helper = new ImportacaoDadosColetorHelper(configDadosColetor);
			ImportacaoDadosColetorHelper.ArquivoLog arqLog = helper.importarArquivo();
			Element impEl = new Element("importacao");
			// A null log means there is nothing to offer for download, so the response holds an
			// empty <importacao> element.
			if (arqLog != null) {
				//Registra o arquivo de log como arquivo temporario e na sessao
				String chave = "arqlog" + UIDGenerator.getNextID();
				// The buffer is sized from the file length, capped at Integer.MAX_VALUE because an
				// array length is an int.
				byte[] arquivoBytes = new byte[(int) Math.min(arqLog.getArquivo().length(), Integer.MAX_VALUE)];
				FileInputStream fileInputStream = new FileInputStream(arqLog.getArquivo());
				fileInputStream.read(arquivoBytes);
				fileInputStream.close();
				HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
				final SessionFile sessionFile = SessionFile.createSessionFile(arqLog.getNomeArquivo(), "text/plain", arquivoBytes);
				LimpadorArquivosTemporariosJobBean.TempFileUtil.addFile(chave, sessionFile);
				
				// Recupera o parâmetro de sistema do tempo de armazenamento de arquivos temporarios
				long tempoExpirarArquivos = ((BigDecimal) MGECoreParameter.getParameter("mge.tempo.padrao.armazenar.arquivos.temporarios")).longValue();
				if (tempoExpirarArquivos < 1) {
					tempoExpirarArquivos = 1; // O tempo mínimo de expiração deve ser um minuto
				}
				// Adiciona um atributo de tempo para expiração em milissegundos
				impEl.setAttribute("tempoExpirarDownload", Long.toString(tempoExpirarArquivos*60*1000));
				
				impEl.setAttribute("chave", chave);
				session.setAttribute(chave, sessionFile);
				// Each error line is cast to String, so the helper's collection must hold only
				// strings.
				Collection erros = helper.getLinhasErro();
				Element linhasErrosElem = new Element("linhas");
				for (Iterator iterator = erros.iterator(); iterator.hasNext();) {
					String erro = (String) iterator.next();
					Element linhaErroElem = new Element("linha");
					XMLUtils.setAttibuteValue(linhaErroElem, "erro", erro);
					linhasErrosElem.addContent(linhaErroElem);
				}
				impEl.addContent(linhasErrosElem);
			}
			// The <importacao> element is appended in both outcomes, with or without a log.
			ctx.getBodyElement().addContent(impEl);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
		this.context = ctx;
		
	}
}
