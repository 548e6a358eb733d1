/*
 * Remote business interface of the ContagemEstoqueSP session bean. It covers stock count copies
 * per company, count confirmation (plain and by serie), barcode product lookup and count saving,
 * paged count inclusion, date checks and the last printed page. Each operation returns void and
 * takes only a ServiceContext, so all input and output pass through that context. Model failures
 * surface as MGEModelException and remote failures as RemoteException.
 */
package br.com.meldaria.inventario.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ContagemEstoqueSP extends EJBObject {

	void getCopiasEstoquePorEmpresa(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	void confirmarContagemEstoque(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	void confirmarContagemEstoqueSerie(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	void getContagensPorEmpresa(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	void contagemJaExiste(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	/**
	 * Declared next to salvaContagemPorCodigoBarra; the "ComControle" variant is kept as a
	 * separate remote operation.
	 */
	void salvaContagemPorCodigoBarraComControle(ServiceContext serviceContext)
			throws MGEModelException, RemoteException;

	void buscaProdutoPorCodigoBarra(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	void salvaContagemPorCodigoBarra(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	void incluirContagemPorPagina(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	void verificaContagemNaData(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	void buscaUltimaPaginaImpressao(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	/**
	 * This is the only operation that declares a plain Exception, so callers must handle any
	 * checked exception, not just MGEModelException.
	 */
	void getContagemSerieInfo(ServiceContext serviceContext) throws Exception, RemoteException;
}
