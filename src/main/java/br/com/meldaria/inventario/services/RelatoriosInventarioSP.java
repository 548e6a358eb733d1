/*
 * Remote interface with one service method, gerarRelatorioCopiaEstoque, called with the request's
 * ServiceContext.
 */
package br.com.meldaria.inventario.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RelatoriosInventarioSP extends EJBObject {
    
    public void gerarRelatorioCopiaEstoque (ServiceContext pCtx) throws RemoteException;

}
