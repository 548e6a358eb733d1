package com.meldaria.util;

/**
 * Stand-in for the platform's holder (not part of the module): carries a reference out of an
 * anonymous block.
 */
public class FinalWrapper {

	private Object reference;

	public Object getWrapperReference() {
		return reference;
	}

	public void setWrapperReference(Object reference) {
		this.reference = reference;
	}
}
