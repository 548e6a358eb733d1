package com.meldaria.util;

/**
 * Stand-in for the platform's downloadable session file (not part of the module): a name, a
 * content type and the bytes, which the host serves.
 */
public class SessionFile {

	private final String fileName;
	private final byte[] data;

	private SessionFile(String fileName, byte[] data) {
		this.fileName = fileName;
		this.data = data;
	}

	/** The content type is the platform's download header; the host here only writes the bytes. */
	public static SessionFile createSessionFile(String fileName, String contentType, byte[] data) {
		return new SessionFile(fileName, data);
	}

	public String getFileName() {
		return fileName;
	}

	public byte[] getData() {
		return data;
	}
}
