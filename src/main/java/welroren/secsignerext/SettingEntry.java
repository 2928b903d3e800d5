package welroren.secsignerext;

import java.util.Date;

/**
 * A row of an org's settings list: one named value per org.
 */
public interface SettingEntry {

	void setOrgId(Long orgId);

	void setName(String name);

	void setValue(String value);

	void setModificationDate(Date modificationDate);
}
