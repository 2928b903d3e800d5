package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.RemSigHstryConf;

/**
 * Repository for the signature history configuration of organisations (RemSigHstryConf).
 */
public interface RemSigHstryConfRepository extends EntityRepository<RemSigHstryConf> {

	/** @return the organisation's signature history configuration, or null if it has none */
	@Nullable
	default RemSigHstryConf findByOrgId(@NotNull Long orgId) throws SecSignException {
		RemSigHstryConf filter = new RemSigHstryConf();
		filter.setOrgId(orgId);
		List<RemSigHstryConf> found = findMatching(filter);
		return found.isEmpty() ? null : found.get(0);
	}
}
