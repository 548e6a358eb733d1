package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.MGEModelException;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Stand-in for the platform's service bean base (not part of the module): the session context
 * and the failure that marks the transaction for rollback.
 */
public abstract class BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	protected SessionContext context;

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	protected void throwExceptionRollingBack(Exception e) throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, context);
	}
}
