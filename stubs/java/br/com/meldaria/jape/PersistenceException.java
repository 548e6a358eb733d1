package br.com.meldaria.jape;

/**
 * Stand-in for the platform's entity layer failure (not part of the module).
 */
public class PersistenceException extends Exception {

	private static final long serialVersionUID = 1L;

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
