/*
 * EJB home for CopiaEstoquePorSerieSP. It holds the component and global JNDI names, and create()
 * returns a remote reference to the bean.
 */
package br.com.meldaria.inventario.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CopiaEstoquePorSerieSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/CopiaEstoquePorSerieSP";

	public static final String JNDI_NAME = "mge/inventario/ejb/session/CopiaEstoquePorSerieSP";

	public CopiaEstoquePorSerieSP create() throws CreateException, RemoteException;
}
