package br.com.meldaria.modelcore.comercial;

import com.meldaria.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's commercial utilities (not part of the module): only the members
 * the module calls.
 */
public final class ComercialUtils {

	private static final Map<String, String> TIPOS_MOVIMENTO = new HashMap<String, String>();

	static {
		TIPOS_MOVIMENTO.put("C", "Compra");
		TIPOS_MOVIMENTO.put("V", "Venda");
		TIPOS_MOVIMENTO.put("D", "Devolução de Venda");
		TIPOS_MOVIMENTO.put("E", "Devolução de Compra");
		TIPOS_MOVIMENTO.put("T", "Transferência");
		TIPOS_MOVIMENTO.put("Q", "Requisição");
		TIPOS_MOVIMENTO.put("L", "Devolução de Requisição");
		TIPOS_MOVIMENTO.put("F", "Produção");
		TIPOS_MOVIMENTO.put("P", "Pedido de Venda");
		TIPOS_MOVIMENTO.put("O", "Pedido de Compra");
	}

	private ComercialUtils() {
	}

	/** Stock control as stored: trimmed, and a single space when blank. */
	public static String trimControleEstoque(String controle) {
		return StringUtils.isEmpty(controle) ? " " : controle.trim();
	}

	/** The movement type of a letter; an unknown letter describes itself. */
	public static TipoMovimento getTipoMovimento(String tipMov) {
		String descricao = TIPOS_MOVIMENTO.get(tipMov);
		return new TipoMovimento(descricao == null ? tipMov : descricao);
	}

	/** A movement type of the notes (TGFCAB.TIPMOV). */
	public static class TipoMovimento {
		private final String descricao;

		TipoMovimento(String descricao) {
			this.descricao = descricao;
		}

		public String getDescricao() {
			return descricao;
		}
	}
}
