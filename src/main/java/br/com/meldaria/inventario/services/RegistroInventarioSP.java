/*
 * Remote interface exposing gerarRelatorio, which builds the inventory register PDF and returns
 * its session key.
 */
package br.com.meldaria.inventario.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RegistroInventarioSP extends EJBObject {
    
    public void gerarRelatorio(ServiceContext ctx) throws MGEModelException, RemoteException;

}
