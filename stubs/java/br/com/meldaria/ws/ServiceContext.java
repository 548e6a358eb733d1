/*
 * Holds one call's request body, a fresh responseBody element, the client events and an attribute
 * map. The current context is kept per thread, so setCurrent must run on the same thread that
 * later calls getCurrent.
 */
package br.com.meldaria.ws;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;

/**
 * Stand-in for the platform's service context (not part of the module): the request body, the
 * response body, the client events, the call's attributes and its HTTP request.
 */
public class ServiceContext {

	private static final ThreadLocal<ServiceContext> CURRENT = new ThreadLocal<ServiceContext>();

	private final HttpServletRequest httpRequest;
	private final Element requestBody;
	private final Object autentication;
	private final Element bodyElement = new Element("responseBody");
	private final List<Element> clientEvents = new ArrayList<Element>();
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	public ServiceContext(HttpServletRequest httpRequest, Element requestBody, Object autentication) {
		this.httpRequest = httpRequest;
		this.requestBody = requestBody;
		this.autentication = autentication;
	}

	public static ServiceContext getCurrent() {
		return CURRENT.get();
	}

	public static void setCurrent(ServiceContext ctx) {
		CURRENT.set(ctx);
	}

	public Element getRequestBody() {
		return requestBody;
	}

	public Element getBodyElement() {
		return bodyElement;
	}

	public HttpServletRequest getHttpRequest() {
		return httpRequest;
	}

	public Object getAutentication() {
		return autentication;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	/** Records an event for the client: &lt;clientEvent type&gt;content&lt;/clientEvent&gt;. */
	public void addClientEvent(String type, Element content) {
		Element event = new Element("clientEvent");
		event.setAttribute("type", type);
		event.addContent(content);
		clientEvents.add(event);
	}

	public List<Element> getClientEvents() {
		return clientEvents;
	}

	public File getTempFolder() {
		return new File(System.getProperty("java.io.tmpdir"));
	}
}
