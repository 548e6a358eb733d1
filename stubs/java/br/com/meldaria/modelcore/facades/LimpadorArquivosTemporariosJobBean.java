package br.com.meldaria.modelcore.facades;

import com.meldaria.util.SessionFile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's temporary file cleaner (not part of the module): the register of
 * temporary files, kept in memory by key; no cleaning job runs here.
 */
public class LimpadorArquivosTemporariosJobBean {

	/** The register of temporary files. */
	public static final class TempFileUtil {

		private static final Map<String, SessionFile> FILES = new ConcurrentHashMap<String, SessionFile>();

		private TempFileUtil() {
		}

		public static void addFile(String key, SessionFile file) {
			FILES.put(key, file);
		}
	}
}
