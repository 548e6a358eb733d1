/*
 * EJB home for CopiaEstoqueSP. It holds the component and global JNDI names, and create() returns
 * a remote reference to the bean.
 */
package br.com.meldaria.inventario.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CopiaEstoqueSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/CopiaEstoqueSP";

	public static final String JNDI_NAME = "mge/inventario/ejb/session/CopiaEstoqueSP";

	public CopiaEstoqueSP create() throws CreateException, RemoteException;
}
