/*
 * Home interface for creating ImportacaoDadosColetorSP session objects, with its component and
 * global JNDI lookup names.
 */
package br.com.meldaria.inventario.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ImportacaoDadosColetorSPHome extends EJBHome {
	String COMP_NAME = "java:comp/env/ejb/ImportacaoDadosColetorSP";
	String JNDI_NAME = "mge/inventario/ejb/session/ImportacaoDadosColetorSP";

	ImportacaoDadosColetorSP create() throws CreateException, RemoteException;

}
