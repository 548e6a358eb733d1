package br.com.meldaria.modulemgr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's module manager (not part of the module): the MGE sessions by id.
 */
public class ModuleMgr {

	private static final ModuleMgr SINGLETON = new ModuleMgr();

	private final Map<String, MGESession> sessions = new ConcurrentHashMap<String, MGESession>();

	public static ModuleMgr getSingleton() {
		return SINGLETON;
	}

	/** The host registers a session when it signs a user in. */
	public void addMgeSession(String id, MGESession session) {
		sessions.put(id, session);
	}

	public MGESession getMgeSession(String id) {
		return sessions.get(id);
	}
}
