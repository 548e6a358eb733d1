package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;

import java.sql.Connection;

/**
 * Stand-in for the platform's facade factory (not part of the module): the facade over the
 * current call's connection, which the host binds to the thread.
 */
public final class EntityFacadeFactory {

	private static final ThreadLocal<EntityFacade> CURRENT = new ThreadLocal<EntityFacade>();

	private EntityFacadeFactory() {
	}

	/** The host binds the call's connection (null unbinds it). */
	public static void bind(Connection connection) {
		CURRENT.set(connection == null ? null : new EntityFacade(new JdbcWrapper(connection)));
	}

	public static EntityFacade getDWFFacade() {
		EntityFacade facade = CURRENT.get();
		if (facade == null) {
			throw new IllegalStateException("Nenhuma conexão ligada à chamada.");
		}
		return facade;
	}
}
