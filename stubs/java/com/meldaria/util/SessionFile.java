package com.meldaria.util;

/**
 * Stand-in for the platform's downloadable session file (not part of the module): the bytes,
 * which the host serves under the file's session key.
 */
public class SessionFile {

	private final byte[] data;

	private SessionFile(byte[] data) {
		this.data = data;
	}

	/** Name and content type are the platform's download headers; the host here writes the bytes. */
	public static SessionFile createSessionFile(String fileName, String contentType, byte[] data) {
		return new SessionFile(data);
	}

	public byte[] getData() {
		return data;
	}
}
