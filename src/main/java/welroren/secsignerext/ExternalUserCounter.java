package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import welroren.user.bo.ExternalUser;

/**
 * Data access for ExternalUser rows; all behaviour comes from AbstractDao.
 */
public class ExternalUserCounter extends AbstractDao<ExternalUser> {

	public ExternalUserCounter(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ExternalUser newEntity() {
		return new ExternalUser();
	}

	/** @return the external user of the org with this e-mail address, or null */
	public ExternalUser findByEmail(String email, Long orgId, Connection con) throws SQLException {
		ExternalUser filter = new ExternalUser();
		filter.setEmailAddress(email);
		filter.setOrgId(orgId);
		List<ExternalUser> found = findByExample(filter, con);
		return found.isEmpty() ? null : found.get(0);
	}

	/** @return the external users of the org with these ids; ids without a row are skipped */
	public List<ExternalUser> findUsers(Set<Long> ids, Long orgId, Connection con) throws SQLException {
		List<ExternalUser> users = new ArrayList<>();
		for (Long id : ids) {
			ExternalUser filter = new ExternalUser();
			filter.setId(id);
			filter.setOrgId(orgId);
			users.addAll(findByExample(filter, con));
		}
		return users;
	}

	/**
	 * Stores the external user of the org once per e-mail address (matched by its SHA-256 hash);
	 * with hashMail only the hash is kept. Phone, salutation and degree have no ExternalUser column.
	 */
	public void registerExternalUser(String userName, String mobilePhoneNr, String emailAddress, String salutation, String academicDegree,
			String externalUserId, boolean hashMail, Long orgId, Connection con) throws SQLException, ServiceException {
		ExternalUser user = new ExternalUser();
		user.setOrgId(orgId);
		if (emailAddress != null) {
			try {
				user.setEmailAddressSha256(HexUtil.toHex(java.security.MessageDigest.getInstance("SHA-256")
						.digest(emailAddress.toLowerCase().getBytes(java.nio.charset.StandardCharsets.UTF_8))));
			} catch (java.security.NoSuchAlgorithmException e) {
				throw new ServiceException("SHA-256 is not available", e);
			}
			if (!findByExample(user, con).isEmpty()) {
				return;
			}
			user.setEmailAddress(hashMail ? null : emailAddress);
		}
		user.setUserName(userName);
		user.setPrimaryKey(externalUserId);
		try {
			insert(user, con);
		} catch (ValidationException e) {
			throw new ServiceException("Cannot register external user " + userName, e);
		}
	}

	/**
	 * The external user of the org with the e-mail address, registered first (named by title, first and last
	 * name; with anonymize only the address's hash kept) if there is none. Language has no ExternalUser column.
	 */
	public ExternalUser createExternalUser(String emailAddress, String mobilePhoneNr, String title, String firstName, String lastName,
			String language, boolean anonymize, Long orgId, Connection con) throws SQLException, ServiceException {
		if (emailAddress == null) {
			throw new ServiceException("Cannot create an external user without e-mail address.");
		}
		String name = java.util.stream.Stream.of(title, firstName, lastName).filter(StringUtils::isNotEmpty)
				.collect(java.util.stream.Collectors.joining(" "));
		registerExternalUser(name.isEmpty() ? emailAddress : name, mobilePhoneNr, emailAddress, null, null, null, anonymize, orgId, con);
		ExternalUser filter = new ExternalUser();
		filter.setOrgId(orgId);
		try {
			filter.setEmailAddressSha256(HexUtil.toHex(java.security.MessageDigest.getInstance("SHA-256")
					.digest(emailAddress.toLowerCase().getBytes(java.nio.charset.StandardCharsets.UTF_8))));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new ServiceException("SHA-256 is not available", e);
		}
		List<ExternalUser> found = findByExample(filter, con);
		if (found.isEmpty()) {
			throw new ServiceException("The external user " + name + " was not stored.");
		}
		return found.get(0);
	}

	/**
	 * @param sortOrder the column to sort by; ignored unless it is a column of the external users
	 * @return at most limit external users of the org of whom one of the fields contains the text, ignoring case
	 */
	public List<ExternalUser> search(String text, String[] fields, String sortOrder, boolean ascending, long limit, Long orgId, Connection con)
			throws SQLException, ValidationException {
		ExternalUser filter = new ExternalUser();
		filter.setOrgId(orgId);
		SecSignIdDao.addLikeCondition("%" + text + "%", fields, filter, ExternalUser::new);
		SecSignIdDao.setOrderAndLimit(filter, sortOrder, ascending, limit);
		return findByExample(filter, con);
	}
}
