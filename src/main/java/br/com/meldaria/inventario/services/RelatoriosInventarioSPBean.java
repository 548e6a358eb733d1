package br.com.meldaria.inventario.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class RelatoriosInventarioSPBean implements SessionBean {

	public void gerarRelatorioCopiaEstoque(ServiceContext ctx) throws RemoteException {
		throw new EJBException("Relatório da cópia de estoque ainda não disponível.");
	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
	}
}
