/*
 * EJB home for the ContagemEstoqueSP session bean. It holds the component and global JNDI names,
 * and create() returns a remote reference.
 */
package br.com.meldaria.inventario.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ContagemEstoqueSPHome extends EJBHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/ContagemEstoqueSP";
	public static final String JNDI_NAME = "mge/inventario/ejb/session/ContagemEstoqueSP";

	public ContagemEstoqueSP create() throws CreateException, RemoteException;

}
