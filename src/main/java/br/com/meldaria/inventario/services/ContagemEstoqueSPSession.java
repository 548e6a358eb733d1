/*
 * Concrete session bean that the container instantiates for ContagemEstoqueSP. It implements
 * SessionBean and passes activation, passivation, context setting and removal up to
 * ContagemEstoqueSPBean.
 */
package br.com.meldaria.inventario.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ContagemEstoqueSPSession extends ContagemEstoqueSPBean implements SessionBean {

	public ContagemEstoqueSPSession() {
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
	 * Deliberately empty; no superclass call is made.
	 */
	public void unsetSessionContext() {
	}

	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

	/**
	 * Called after create(); no setup is done per instance.
	 */
	public void ejbCreate() throws CreateException {
	}

}
