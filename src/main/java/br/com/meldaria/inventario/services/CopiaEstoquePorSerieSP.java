/*
 * Remote interface for deleting or running a CopiaEstoquePorSerie copy. Both take the request and
 * response through a ServiceContext.
 */
package br.com.meldaria.inventario.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CopiaEstoquePorSerieSP extends EJBObject {

	/**
	 * The response reports how many products were removed.
	 */
	public void excluirCopia(ServiceContext sctx) throws MGEModelException, RemoteException;

	public void executarCopia(ServiceContext sctx) throws MGEModelException, RemoteException;

}
