/*
 * Home interface for creating RegistroInventarioSP session objects, with its component and global
 * JNDI lookup names.
 */
package br.com.meldaria.inventario.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RegistroInventarioSPHome extends EJBHome {

    String COMP_NAME = "java:comp/env/ejb/RegistroInventarioSP";
    
    String JNDI_NAME = "mge/inventario/ejb/session/RegistroInventarioSP";

    RegistroInventarioSP create() throws CreateException, RemoteException;
    
}
