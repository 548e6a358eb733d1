package br.com.meldaria.modelcore.auth;

import java.math.BigDecimal;

/**
 * Stand-in for the platform's sign-in data (not part of the module; sign-in is not rebuilt): the
 * user id the host hands in.
 */
public class AuthenticationInfo {

	private final BigDecimal userID;

	public AuthenticationInfo(BigDecimal userID) {
		this.userID = userID;
	}

	public BigDecimal getUserID() {
		return userID;
	}
}
