/*
 * Before a service runs, copies every attribute whose name starts with INVENTARIO_COLETOR from the
 * user's MGE HTTP session into the service context, so the service can read collector import data
 * through ctx. The MGE session is looked up by the request's HTTP session id.
 */
package br.com.meldaria.inventario.listeners;

import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.modulemgr.ModuleMgr;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.ServiceInvocationListenerAdapter;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpSession;

public class ImportacaoDadosColetorListener extends ServiceInvocationListenerAdapter {

	@Override
	public void beforeExecute(ServiceContext ctx) throws Exception {
		MGESession mgeSession = ModuleMgr.getSingleton().getMgeSession(ctx.getHttpRequest().getSession().getId());
		HttpSession mgeHttpSession = mgeSession.getMgeSession();
		List<String> attribNames = Collections.list(mgeHttpSession.getAttributeNames());

		for (String attribute : attribNames) {
			// The prefix match is case-sensitive, and all other session attributes are ignored.
			if (attribute.startsWith("INVENTARIO_COLETOR")) {
				ctx.setAttribute(attribute, mgeHttpSession.getAttribute(attribute));
			}
		}
	}
}
