package br.com.meldaria.jape.core;

import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Savepoint;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's entity session (not part of the module). Sessions nest within a
 * call; the session properties live until the outermost session closes. execWithTX runs its
 * block behind a savepoint of the call's connection.
 */
public final class JapeSession {

	private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);
	private static final ThreadLocal<Map<String, Object>> PROPERTIES = ThreadLocal.withInitial(HashMap::new);

	private JapeSession() {
	}

	public static SessionHandle open() {
		DEPTH.set(DEPTH.get() + 1);
		return new SessionHandle();
	}

	public static void close(SessionHandle handle) {
		if (handle != null) {
			DEPTH.set(DEPTH.get() - 1);
			if (DEPTH.get() == 0) {
				PROPERTIES.get().clear();
			}
		}
	}

	public static void putProperty(String name, Object value) {
		PROPERTIES.get().put(name, value);
	}

	public static String getPropertyAsString(String name) {
		Object value = PROPERTIES.get().get(name);
		return value == null ? null : value.toString();
	}

	public static BigDecimal getPropertyAsBigDecimal(String name) {
		String value = getPropertyAsString(name);
		return value == null ? null : new BigDecimal(value.trim());
	}

	public static boolean getPropertyAsBoolean(String name, boolean defaultValue) {
		String value = getPropertyAsString(name);
		return value == null ? defaultValue : "true".equalsIgnoreCase(value) || "S".equalsIgnoreCase(value);
	}

	/** A block of work run inside execWithTX. */
	public interface TXBlock {
		void doWithTx() throws Exception;
	}

	/** Thrown by a TXBlock to undo its work and return normally. */
	public static class CanceledTransactionException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/** An open session. */
	public static class SessionHandle {

		/** Finders here have no row limit, so lifting it (-1) changes nothing. */
		public void setFindersMaxRows(int maxRows) {
		}

		/**
		 * Runs the block behind a savepoint: a CanceledTransactionException rolls back to it and
		 * returns normally, any other exception rolls back to it and is rethrown.
		 */
		public void execWithTX(TXBlock block) throws Exception {
			Connection connection = EntityFacadeFactory.getDWFFacade().getJdbcWrapper().getConnection();
			Savepoint savepoint = connection.setSavepoint();
			try {
				block.doWithTx();
				connection.releaseSavepoint(savepoint);
			} catch (CanceledTransactionException e) {
				connection.rollback(savepoint);
			} catch (Exception e) {
				connection.rollback(savepoint);
				throw e;
			}
		}
	}
}
