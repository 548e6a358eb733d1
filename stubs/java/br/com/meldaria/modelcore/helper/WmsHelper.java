package br.com.meldaria.modelcore.helper;

/**
 * Stand-in for the platform's WMS helper (not part of the module): the module only loads the
 * platform's barcode query that lives beside it, queBuscaCodProdPorCodBarras.sql.
 */
public class WmsHelper {
}
