/*
 * Concrete session class that forwards each lifecycle callback to RelatoriosInventarioSPBean;
 * ejbCreate and unsetSessionContext do nothing.
 */
package br.com.meldaria.inventario.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class RelatoriosInventarioSPSession extends RelatoriosInventarioSPBean implements SessionBean {

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}
	
	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}
	
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);
	}
	
	public void unsetSessionContext() {
	}
	
	@Override
	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}
	
	/**
	 * Matches create() on the home interface; there is no per-instance state to prepare.
	 */
	public void ejbCreate() throws CreateException {
	}

}
