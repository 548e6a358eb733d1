package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.sql.NativeSql;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Stand-in for the platform's system parameters (not part of the module): one TSIPAR row a
 * parameter, its value typed by TIPO (L logical, N number, T text).
 */
public final class MGECoreParameter {

	private MGECoreParameter() {
	}

	public static Object getParameter(String chave) throws Exception {
		NativeSql sql = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
		try {
			sql.appendSql("SELECT TIPO, VALOR FROM TSIPAR WHERE CHAVE = :CHAVE");
			sql.setNamedParameter("CHAVE", chave);
			ResultSet rs = sql.executeQuery();
			if (!rs.next()) {
				throw new IllegalStateException("Parâmetro de sistema não cadastrado: " + chave);
			}
			String valor = rs.getString("VALOR");
			switch (rs.getString("TIPO")) {
			case "L":
				return "S".equals(valor);
			case "N":
				return valor == null ? null : new BigDecimal(valor.trim());
			default:
				return valor;
			}
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	public static boolean getParameterAsBoolean(String chave) throws Exception {
		return Boolean.TRUE.equals(getParameter(chave));
	}
}
