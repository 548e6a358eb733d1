/*
 * Home interface for creating RelatoriosInventarioSP session objects, with its component and
 * global JNDI lookup names.
 */
package br.com.meldaria.inventario.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RelatoriosInventarioSPHome  extends EJBHome  {

    String COMP_NAME = "java:comp/env/ejb/RelatoriosInventarioSP";
	String JNDI_NAME = "mge/inventario/ejb/session/RelatoriosInventarioSP";

    RelatoriosInventarioSP create() throws CreateException, RemoteException;
    
}
