package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Plain stand-in for the platform's access rules (not part of the module): no access rule is
 * configured here, so every rule restricts nothing.
 */
public final class CentralCertificacaoUtils {

	private CentralCertificacaoUtils() {
	}

	public static FiltroCentral buildRegraCentral(BigDecimal codUsu, String entidade, String alias, String campoFK) {
		return new FiltroCentral();
	}

	/** A rule's where-clause and parameters: none here. */
	public static class FiltroCentral {
		public String getWhere() {
			return null;
		}

		public Collection<Object> getParametros() {
			return new ArrayList<Object>();
		}
	}
}
