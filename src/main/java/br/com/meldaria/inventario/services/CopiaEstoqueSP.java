/*
 * Remote interface for CopiaEstoqueSP. It checks whether a copy exists and runs a copy, with both
 * results returned through the ServiceContext.
 */
package br.com.meldaria.inventario.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CopiaEstoqueSP extends EJBObject {

	public void verificarExistenciaCopia(ServiceContext sctx) throws MGEModelException, RemoteException;

	public void executarCopia(ServiceContext sctx) throws MGEModelException, RemoteException;

}
