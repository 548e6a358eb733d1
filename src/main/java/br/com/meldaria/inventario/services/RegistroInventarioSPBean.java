/*
 * Builds the inventory register PDF from the request's <inventario> element while a JapeSession is
 * open. gerarRelatorio parses the element, renders the PDF and names it, then putFileSession
 * stores the bytes in the parent HTTP session under a fresh key. The response gets a <relatorio
 * chave> element carrying that key. Failures are rethrown through MGEModelException.throwMe, and
 * the JapeSession is closed in the finally block.
 */
package br.com.meldaria.inventario.services;

import br.com.meldaria.inventario.helpers.RegistroInventarioHelper;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Timestamp;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.jdom.Element;

public class RegistroInventarioSPBean implements SessionBean {
    public RegistroInventarioSPBean() {
	super();
    }

    private static final long serialVersionUID = 7148796014954730939L;
    
    /**
     * <p>
     * Service
     * </p>
     * 
     * <p>
     * Gera o pdf do registro de inventario, coloca-o em sessao e devolve a chave
     * </p>
     * 
     * 
     * @param ctx
     *            ServiceContext do tipo requisicao; o corpo deve conter o
     *            elemento &lt;inventario&gt;, com o filho &lt;dataFechamento&gt;
     * 
     * 
     * @body &lt;relatorio chave="String"/&gt;
     * 
     * 
     * @throws MGEModelException
     */
    public void gerarRelatorio(final ServiceContext ctx) throws MGEModelException {
	// Declared outside the try so the finally block can reach the handle that JapeSession.open
	// returns.
	JapeSession.SessionHandle hnd = null;
	try{
	    hnd = JapeSession.open();
		    Element inventario = XMLUtils.getRequiredChild(ctx.getRequestBody(), "inventario");
		    RegistroInventarioHelper helper = RegistroInventarioHelper.buildFromElement(inventario);
		    byte[] pdf = helper.buildPdf();
		    Timestamp dataFechamento = XMLUtils.getContentChildAsTimeStamp(inventario, "dataFechamento");
		    // The file name embeds the closing date from <dataFechamento>, formatted as day, month
		    // and year.
		    String pdfFileName = "inventario_"+ TimeUtils.formataDDMMYYYY(dataFechamento) + ".pdf";
		    putFileSession(ctx, pdf, pdfFileName);
	} catch(Exception e){
	    MGEModelException.throwMe(e);
	} finally {
	    JapeSession.close(hnd);
	}
    }

    /**
     * Each call makes a new "inventario_" key from UIDGenerator, so reports generated one after
     * another never overwrite each other in the session. The key returned in <relatorio> is what
     * the client uses to fetch the application/pdf file.
     */
    private void putFileSession(final ServiceContext ctx, final byte[] pdf, final String pdfFileName) throws IOException {
	HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
	String chave = "inventario_" + UIDGenerator.getNextID();
	session.setAttribute(chave, SessionFile.createSessionFile(pdfFileName, "application/pdf", pdf));
	Element relatorio = new Element("relatorio");
	XMLUtils.setAttibuteValue(relatorio, "chave", chave);
	ctx.getBodyElement().addContent(relatorio);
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
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
	
    }
}
