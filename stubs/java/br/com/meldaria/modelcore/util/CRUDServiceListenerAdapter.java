package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;

import java.util.Collection;

/**
 * Stand-in for the platform's CRUD listener base (not part of the module): the host calls
 * loadCustomData when it loads an entity's records; null means no custom load.
 */
public class CRUDServiceListenerAdapter {

	public Collection loadCustomData(FinderWrapper finder) throws Exception {
		return null;
	}
}
