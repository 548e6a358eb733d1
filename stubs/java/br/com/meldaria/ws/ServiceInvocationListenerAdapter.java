package br.com.meldaria.ws;

/**
 * Stand-in for the platform's service listener base (not part of the module): the host calls
 * beforeExecute before the service it is registered for; the base does nothing.
 */
public class ServiceInvocationListenerAdapter {

	public void beforeExecute(ServiceContext ctx) throws Exception {
	}
}
