/*
 * Remote EJB interface of the stock adjustment service: listing count dates, running the zeroing
 * update and creating adjustment notes, each through a ServiceContext.
 */
package br.com.meldaria.inventario.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface AjusteEstoqueSP extends EJBObject {
    public void getDatas( ServiceContext ctx ) throws MGEModelException, RemoteException;
    public void gerarZero( ServiceContext ctx ) throws MGEModelException, RemoteException;
    public void ajustarEstoque( ServiceContext ctx ) throws MGEModelException, RemoteException;
}
