package br.com.meldaria.modulemgr;

import javax.servlet.http.HttpSession;

/**
 * Stand-in for the platform's MGE session (not part of the module): the HTTP session of the
 * signed-in user, which the host registers with ModuleMgr under its id.
 */
public class MGESession {

	private final HttpSession mgeSession;

	public MGESession(HttpSession mgeSession) {
		this.mgeSession = mgeSession;
	}

	public HttpSession getMgeSession() {
		return mgeSession;
	}

	/** The MGE session's HTTP session behind the given one. */
	public static HttpSession getSessaoPai(HttpSession session) {
		return ModuleMgr.getSingleton().getMgeSession(session.getId()).getMgeSession();
	}
}
