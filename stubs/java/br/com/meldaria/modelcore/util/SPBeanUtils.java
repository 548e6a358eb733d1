package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import javax.ejb.SessionContext;

/**
 * Stand-in for the platform's service bean utilities (not part of the module).
 */
public final class SPBeanUtils {

	private SPBeanUtils() {
	}

	/** Makes ctx the current service context of the thread. */
	public static void setupContext(ServiceContext ctx) {
		ServiceContext.setCurrent(ctx);
	}

	/** Marks the transaction for rollback and throws e as the service's failure. */
	public static void throwExceptionRollingBack(Exception e, SessionContext context) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
}
