package br.com.meldaria.ws;

/**
 * Stand-in for the platform's cancellation (not part of the module): a service ends with it after
 * raising client events that the caller answers by calling again.
 */
public class ServiceCanceledException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
