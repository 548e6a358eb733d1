package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

import javax.ejb.FinderException;

/**
 * Stand-in for the platform's product unit utilities (not part of the module): alternative units
 * (TGFVOA) and their conversion into the product's own unit.
 */
public final class UnidadeProdutoUtils {

	private UnidadeProdutoUtils() {
	}

	/**
	 * A quantity in the alternative unit, in the product's unit: divided by the unit's QUANTIDADE
	 * when DIVIDEMULTIPLICA is D, multiplied by it otherwise.
	 */
	public static BigDecimal getQuantidadeVolumeCadastro(BigDecimal quantidade, DynamicVO volumeAlternativoVO) {
		BigDecimal fator = volumeAlternativoVO.asBigDecimal("QUANTIDADE");
		if ("D".equals(volumeAlternativoVO.asString("DIVIDEMULTIPLICA"))) {
			return quantidade.divide(fator, BigDecimalUtil.MATH_CTX);
		}
		return quantidade.multiply(fator);
	}

	/** The alternative unit of the product and control, or null when there is none. */
	public static DynamicVO getVolumeAlternativo(BigDecimal codProd, String codVol, String controle) throws Exception {
		try {
			return (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("VolumeAlternativo",
					new Object[] { codProd, codVol, ComercialUtils.trimControleEstoque(controle) });
		} catch (FinderException e) {
			return null;
		}
	}
}
