/*
 * Remote EJB interface with a single inventory-conference data method that works through a
 * ServiceContext.
 */
package br.com.meldaria.inventario.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ConferenciaInventarioSP
  extends EJBObject
{
  public void getDadosConferencia(ServiceContext ctx)
    throws MGEModelException, RemoteException;
}
