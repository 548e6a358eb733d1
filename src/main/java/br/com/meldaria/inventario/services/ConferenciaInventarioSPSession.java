/*
 * The container instantiates this concrete session bean. It adds the SessionBean lifecycle methods
 * to ConferenciaInventarioSPBean and passes activation, passivation, context setting and removal
 * up to that superclass.
 */
package br.com.meldaria.inventario.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ConferenciaInventarioSPSession extends ConferenciaInventarioSPBean implements SessionBean {

	public ConferenciaInventarioSPSession() {
	}

	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);
	}

	/**
	 * Empty on purpose: unlike the other lifecycle methods, nothing is passed to the superclass
	 * here.
	 */
	public void unsetSessionContext() {
	}

	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

	/**
	 * The container calls this after create(). No setup is done per instance.
	 */
	public void ejbCreate() throws CreateException {
	}

}
