package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.vo.EntityVO;

/**
 * Stand-in for the platform's persistent entity (not part of the module): a row read by its key;
 * setValueObject updates that row by the key it was read with.
 */
public interface PersistentLocalEntity {

	EntityVO getValueObject();

	void setValueObject(EntityVO valueObject) throws PersistenceException;
}
