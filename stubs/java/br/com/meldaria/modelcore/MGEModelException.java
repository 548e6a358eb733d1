package br.com.meldaria.modelcore;

/**
 * Stand-in for the platform's service failure (not part of the module): what a service throws to
 * its caller, carrying the message of the failure it wraps.
 */
public class MGEModelException extends Exception {

	private static final long serialVersionUID = 1L;

	public MGEModelException(String message, Throwable cause) {
		super(message, cause);
	}

	public static void throwMe(Throwable e) throws MGEModelException {
		if (e instanceof MGEModelException) {
			throw (MGEModelException) e;
		}
		throw new MGEModelException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
	}
}
