package welroren.secsignerext;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.IpCountry;

/**
 * Data access for IpCountry rows: which country an IPv4 address range is assigned to.
 */
public class IpCountryDao extends AbstractDao<IpCountry> {

	public IpCountryDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected IpCountry newEntity() {
		return new IpCountry();
	}

	/** @return the id of the country of the range holding the IPv4 address, or null (also for IPv6) */
	@Nullable
	public Long resolveCountry(@NotNull InetAddress address, @NotNull Connection con) throws SQLException {
		if (!(address instanceof Inet4Address)) {
			return null;
		}
		long number = 0;
		for (byte b : address.getAddress()) {
			number = (number << 8) | (b & 0xff);
		}
		IpCountry filter = new IpCountry();
		try {
			filter.addCondition("ipFrom", Entity.LESS_EQUAL, number);
			filter.addCondition("ipTo", Entity.GREATER_EQUAL, number);
		} catch (ValidationException e) {
			throw new SQLException(e.getMessage(), e);
		}
		IpCountry range = CollectionUtil.getFirst(findByExample(filter, con));
		return range == null ? null : range.getCountryId();
	}
}
