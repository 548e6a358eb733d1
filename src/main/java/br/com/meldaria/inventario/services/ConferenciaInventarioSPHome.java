/*
 * EJB home for the ConferenciaInventarioSP session bean. It gives the bean's component-environment
 * and global JNDI lookup names, and create() returns a remote reference.
 */
package br.com.meldaria.inventario.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConferenciaInventarioSPHome extends EJBHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/ConferenciaInventarioSP";
	public static final String JNDI_NAME = "mge/inventario/ejb/session/ConferenciaInventarioSP";

	public ConferenciaInventarioSP create() throws CreateException, RemoteException;

}
