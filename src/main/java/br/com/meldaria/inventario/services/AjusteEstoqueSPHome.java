/*
 * Home interface that creates AjusteEstoqueSP beans, with their component-environment and JNDI
 * lookup names.
 */
package br.com.meldaria.inventario.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AjusteEstoqueSPHome extends EJBHome {
  String COMP_NAME = "java:comp/env/ejb/AjusteEstoqueSP";
  String JNDI_NAME = "mge/inventario/ejb/session/AjusteEstoqueSP";

  AjusteEstoqueSP create() throws CreateException, RemoteException;
}
