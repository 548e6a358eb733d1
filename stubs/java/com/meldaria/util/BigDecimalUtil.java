package com.meldaria.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Stand-in for the platform's decimal utilities (not part of the module): only the members the
 * module calls.
 */
public final class BigDecimalUtil {

	public static final MathContext MATH_CTX = MathContext.DECIMAL128;

	private BigDecimalUtil() {
	}

	public static BigDecimal getValueOrZero(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	/** Null and zero are both empty. */
	public static boolean isEmpty(BigDecimal value) {
		return value == null || value.signum() == 0;
	}

	public static BigDecimal getRounded(BigDecimal value, int decimals) {
		return value.setScale(decimals, RoundingMode.HALF_UP);
	}

	public static BigDecimal getRounded(double value, int decimals) {
		return getRounded(BigDecimal.valueOf(value), decimals);
	}

	public static double getRoundedDouble(double value, int decimals) {
		return getRounded(value, decimals).doubleValue();
	}

	public static BigDecimal strToBigDecimalDef(String text, BigDecimal def) {
		try {
			return new BigDecimal(text.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}
}
