package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.Country;

/**
 * Data access for Country rows; all behaviour comes from AbstractDao.
 */
public class CountryDao extends AbstractDao<Country> {

	public CountryDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected Country newEntity() {
		return new Country();
	}

	/** @return the id of the country with the ISO code (compared in upper case), or null for none or no code */
	@Nullable
	public Long findIdByIsoCode(@Nullable String isoCode, @NotNull Connection con) throws SQLException {
		if (StringUtils.isBlank(isoCode)) {
			return null;
		}
		Country filter = new Country();
		filter.setIsoCode(isoCode.trim().toUpperCase());
		Country country = CollectionUtil.getFirst(findByExample(filter, con));
		return country == null ? null : country.getId();
	}
}
