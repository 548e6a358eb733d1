/*
 * Remote interface with a single operation, importarArquivo, which takes its request through a
 * ServiceContext.
 */
package br.com.meldaria.inventario.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ImportacaoDadosColetorSP extends EJBObject {

	public void importarArquivo(ServiceContext sctx) throws MGEModelException, RemoteException;

}
