package welroren.secsignerext;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Set;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.VisibilityType;

/**
 * User service for SecSign IDs.
 *
 */

public class SecSignIdUserService extends BasePatternPage
{
	/**
	 * Checks if the visibility of some user account data changed and updates the visibility of other elements in the
	 * same user profile group.
	 * 
	 * @param changedProfile
	 *        The profile with the changes; it may still contain elements not changed.
	 * @param currentProfile
	 *        The current profile of this user.
	 */
	private final void syncIdentVisibility(IdProfile changedProfile, IdProfile currentProfile)
	{
		// Only a non-null identVisib that differs from the current one counts as a change. A null
		// here means the request left the field out, so the member fields drive the outcome in the
		// else branch.
		final boolean identVisibChanged =
				changedProfile.getIdentVisib() != null &&
						!changedProfile.getIdentVisib().equals(currentProfile.getIdentVisib());
		if (identVisibChanged)
		{
			// PUBLIC overrides whatever member visibilities the request carried. Only
			// changedProfile is modified; currentProfile is only read.
			if (VisibilityType.PUBLIC.equals(changedProfile.getIdentVisib()))
			{
				changedProfile.setFirstNameVisib(VisibilityType.PUBLIC);
				changedProfile.setLastNameVisib(VisibilityType.PUBLIC);
				changedProfile.setEmailAddrVisib(VisibilityType.PUBLIC);
			}

			// CONTACTS only raises PRIVATE members to CONTACTS and leaves PUBLIC members alone, so
			// no member ends up narrower than the group setting.
			if (VisibilityType.CONTACTS.equals(changedProfile.getIdentVisib()))
			{
				if (VisibilityType.PRIVATE.equals(changedProfile.getFirstNameVisib())) changedProfile.setFirstNameVisib(VisibilityType.CONTACTS);
				if (VisibilityType.PRIVATE.equals(changedProfile.getLastNameVisib())) changedProfile.setLastNameVisib(VisibilityType.CONTACTS);
				if (VisibilityType.PRIVATE.equals(changedProfile.getEmailAddrVisib())) changedProfile.setEmailAddrVisib(VisibilityType.CONTACTS);
			}
		}
		else
		{
			// The group setting is unchanged, so narrowing any member narrows the group. This test
			// reads the current identVisib, not the one being written.
			if (VisibilityType.PUBLIC.equals(currentProfile.getIdentVisib()) &&
					(VisibilityType.CONTACTS.equals(changedProfile.getFirstNameVisib()) ||
					VisibilityType.CONTACTS.equals(changedProfile.getLastNameVisib()) ||
					VisibilityType.CONTACTS.equals(changedProfile.getEmailAddrVisib())))
			{
				changedProfile.setIdentVisib(VisibilityType.CONTACTS);
			}

			// Each call lowers identVisib by one step at most. When the current value is PUBLIC,
			// only the branch above can fire, giving CONTACTS even if a member is PRIVATE. The
			// value becomes PRIVATE only in a later call whose current value is already CONTACTS.
			if (VisibilityType.CONTACTS.equals(currentProfile.getIdentVisib()) &&
					(VisibilityType.PRIVATE.equals(changedProfile.getFirstNameVisib()) ||
							VisibilityType.PRIVATE.equals(changedProfile.getLastNameVisib()) ||
							VisibilityType.PRIVATE.equals(changedProfile.getEmailAddrVisib())))
			{
				changedProfile.setIdentVisib(VisibilityType.PRIVATE);
			}
		}
	}

	/**
	 * Updates the softkey of a SecSign ID.
	 * 
	 * @param secSignID
	 *        The secSign ID.
	 * @param enc
	 *        The request context.
	 * @param conn
	 *        A connection object.
	 * @throws WorkflowException
	 *         if an error occurs.
	 */
	private final void updateSoftKey(String secSignID,
			RequestContext enc,
			Connection conn)
	throws WorkflowException
	{
		// Acting on the caller's own SecSign ID needs no extra permission, and the comparison
		// ignores case. Any other ID must pass the permission check before anything is logged or
		// loaded. secSignID must not be null.
		if(!secSignID.equalsIgnoreCase(CurrentUser.getSecSignId()))
		{
			this.checkPermission("welroren.secsignid.rest.v1.SecSignId.updateSoftKeyForSecSignID");
		}

		// The log line is written only after the permission check has passed.
		LogUtil.info("Update softkey for SecSign ID '" + secSignID + "'.");
		// The user ID for the update comes from the stored SecSign ID record, never from the
		// request.
		final SecSignID secSignId = loadSecSignId(secSignID, enc, conn);

		final UploadedFile file = getRequest().getUploadedFile("softkey");
		// A missing upload and an empty one, size 0, are both rejected before any password
		// handling.
		if(file == null || file.getSize() < 1)
		{
			throw new WorkflowException("No softkey uploaded.", 405);
		}

		final byte[] contents = file.getContents();
		final String password = getParameter(new String[]{"pin"});
		// Only a missing "pin" parameter is rejected. An empty string is passed on as the
		// password.
		if(password == null)
		{
			throw new WorkflowException("No softkey encryption password specified in update request.", 405);
		}
		final Long userId = secSignId.getUserId();
		final Long userGroupId = getUserGroupId();

		try
		{
			// This is a positional call. Besides the connection, it passes only the softkey bytes,
			// the PIN, the group and user IDs, false, and 1; every other slot is null. The order
			// must stay in step with updateUser's signature. Shifting one argument would put the
			// softkey bytes or the PIN into another slot.
			getUserManager().updateUser(null,
					null,
					contents,
					null,
					password,
					null,
					null,
					userGroupId,
					userId,
					false,
					null,
					1,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					conn);
		}
		catch (Exception e)
		{
			// Every exception from the update, runtime ones included, reaches the caller as a
			// WorkflowException.
			throw toWorkflowException("Cannot update user softkey", e);
		}
	}

	/**
	 * Deletes the softkey of a SecSign ID.
	 *
	 * @param secSignID
	 *        The secSign ID.
	 * @param enc
	 *        The request context.
	 * @param conn
	 *        A connection object.
	 * @throws WorkflowException
	 *         if an error occurs.
	 */
	private final void deleteSoftKey(String secSignID,
			RequestContext enc,
			Connection conn)
	throws WorkflowException, ServiceException, SQLException
	{
		// Same rule as for updates: own ID without a check, any other ID only with the permission
		// checked here.
		if(!secSignID.equalsIgnoreCase(CurrentUser.getSecSignId()))
		{
			this.checkPermission("welroren.secsignid.rest.v1.SecSignId.deleteSoftKeyForSecSignID");
		}

		LogUtil.info("Delete softkey for SecSign ID '" + secSignID + "'.");
		final SecSignID secSignId = loadSecSignId(secSignID, enc, conn);

		// Deletion is keyed by the user ID of the loaded record, so the ID must resolve before
		// anything is removed.
		deleteSoftKeyOfUser(secSignId.getUserId(), enc, conn);
	}

	/**
	 * Deletes a certificate of a SecSign ID.
	 *
	 * @param secSignID
	 *        The secSign ID.
	 * @param certificateId
	 *        The certificate's ID.
	 * @param enc
	 *        The request context.
	 * @param conn
	 *        A connection object.
	 * @throws WorkflowException
	 *         if an error occurs.
	 */
	private final void deleteCertificate(String secSignID,
			Long certificateId,
			RequestContext enc,
			Connection conn)
	throws WorkflowException, ServiceException, SQLException
	{
		// As above, only a caller acting on another SecSign ID goes through the permission check.
		if(!secSignID.equalsIgnoreCase(CurrentUser.getSecSignId()))
		{
			this.checkPermission("welroren.secsignid.rest.v1.SecSignId.deleteSoftKeyForSecSignID");
		}

		LogUtil.info("Delete certificate with ID '" + certificateId + "' for SecSign ID '" + secSignID + "'.");
		final SecSignID secSignId = loadSecSignId(secSignID, enc, conn);

		// The certificate is addressed by the loaded record's user ID together with certificateId.
		// This method does not check certificateId itself.
		deleteCertificateOfUser(secSignId.getUserId(), certificateId, enc, conn);
	}

	/**
	 * Checks if the new user profile implies forbidden changes.
	 * 
	 * @param secSignID
	 *        The secSign ID.
	 * @param oldProfile
	 *        The user's old profile.
	 * @param newProfile
	 *        The user's new profile.
	 * @param changedElements
	 *        A collection of fields that have changed for the new profile.
	 * @throws WorkflowException
	 *         if the new profile implies changes that have been disabled by the administrator.
	 * @throws ServiceException
	 *         if the user config data cannot be determined.
	 * @throws SQLException
	 *         if a database exception occurs.
	 */
	private final void checkEditPermissions(String secSignID,
			IdProfile oldProfile,
			IdProfile newProfile,
			Set<String> changedElements)
	throws WorkflowException, ServiceException, SQLException
	{
		// The config is looked up per user group. With no config, every field and visibility is
		// editable and the visibility checks below are skipped.
		final IdProfileConf config = this.getBackend()
				.getIdProfileConf(this.getUserGroupId());
		if (config != null)
		{
			// Each locked field follows the same order. First reject a differing value, then clear
			// it in newProfile and drop its key from changedElements so the update keeps the
			// stored value. Clearing before the comparison would hide the change. If a later field
			// throws, the fields already handled stay cleared.
			if(BooleanUtil.isFalse(config.getTitleEdit()))
			{
				if(!StringCompare.isEqual(oldProfile.getTitle(), newProfile.getTitle()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'title'.");
				}
				newProfile.setTitle(null);
				// Set.remove is exact and case-sensitive, and the keys mix styles ("title",
				// "FirstName", "upn", "adguid"). Each key must match the caller's key for that
				// field, or the entry stays in changedElements.
				changedElements.remove("title");
			}
			if(BooleanUtil.isFalse(config.getNobilityTitlEdit()))
			{
				if(!StringCompare.isEqual(oldProfile.getNobilityTitle(), newProfile.getNobilityTitle()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'NobilityTitle'.");
				}
				newProfile.setNobilityTitle(null);
				changedElements.remove("NobilityTitle");
			}
			if(BooleanUtil.isFalse(config.getLanguageEdit()))
			{
				final String oldLanguage = oldProfile.getLanguage();
				final String newLanguage = newProfile.getLanguage();
				// Language is compared ignoring case and only when both values are set. "de" to
				// "DE", setting a language where none existed, and sending null all pass, and the
				// field is cleared in each case.
				if(oldLanguage != null && newLanguage != null && !oldLanguage.equalsIgnoreCase(newLanguage))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'language'.");
				}
				newProfile.setLanguage(null);
				changedElements.remove("language");
			}
			if(BooleanUtil.isFalse(config.getFirstNameEdit()))
			{
				if(!StringCompare.isEqual(oldProfile.getFirstName(), newProfile.getFirstName()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'firstname'.");
				}
				newProfile.setFirstName(null);
				changedElements.remove("FirstName");
			}
			if(BooleanUtil.isFalse(config.getMiddleNameEdit()))
			{
				if(!StringCompare.isEqual(oldProfile.getMiddleName(), newProfile.getMiddleName()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'middlename'.");
				}
				newProfile.setMiddleName(null);
				changedElements.remove("MiddleName");
			}
			if(BooleanUtil.isFalse(config.getLastNameEdit()))
			{
				if(!StringCompare.isEqual(oldProfile.getLastName(), newProfile.getLastName()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'lastname'.");
				}
				newProfile.setLastName(null);
				changedElements.remove("LastName");
			}
			if(BooleanUtil.isFalse(config.getBirthDateEdit()))
			{
				final Date oldDate = oldProfile.getBirthDate();
				final Date newDate = newProfile.getBirthDate();
				// Birth date rules: two set dates must compare equal to the millisecond. Adding a
				// date where none was stored is rejected, and sending null against a stored date
				// passes.
				if(oldDate != null && newDate != null)
				{
					if(oldDate.compareTo(newDate) != 0)
					{
						throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
								+ "because the user is not allowed to edit field 'birthdate'.");
					}
				}
				else if(oldDate == null && newDate != null)
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'birthdate'.");
				}

				newProfile.setBirthDate(null);
				changedElements.remove("BirthDate");
			}
			if(BooleanUtil.isFalse(config.getBirthPlaceEdit()))
			{
				if(!StringCompare.isEqual(oldProfile.getBirthPlace(), newProfile.getBirthPlace()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'birthplace'.");
				}
				newProfile.setBirthPlace(null);
				changedElements.remove("BirthPlace");
			}
			if(BooleanUtil.isFalse(config.getBirthCountryEdit()))
			{
				if(!StringCompare.isEqual(oldProfile.getBirthCountry(), newProfile.getBirthCountry()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'birthcountry'.");
				}
				newProfile.setBirthCountry(null);
				changedElements.remove("BirthCountry");
			}
			if(BooleanUtil.isFalse(config.getEmailAddressEdit()))
			{
				if(!StringCompare.isEqual(oldProfile.getEmailAddress(), newProfile.getEmailAddress()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'emailaddress'.");
				}
				newProfile.setEmailAddress(null);
				changedElements.remove("EmailAddress");
			}
			if(BooleanUtil.isFalse(config.getMobilPhoneNrEdit()))
			{
				if(!StringCompare.isEqual(oldProfile.getMobilPhoneNr(), newProfile.getMobilPhoneNr()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'mobilephonenr'.");
				}
				newProfile.setMobilPhoneNr(null);
				changedElements.remove("MobilPhoneNr");
			}
			if(BooleanUtil.isFalse(config.getLandlineNrEdit()))
			{
				if(!StringCompare.isEqual(oldProfile.getLandlineNr(), newProfile.getLandlineNr()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'landlinenr'.");
				}
				newProfile.setLandlineNr(null);
				changedElements.remove("LandlineNr");
			}
			if(BooleanUtil.isFalse(config.getPositionEdit()))
			{
				if(!StringCompare.isEqual(oldProfile.getPosition(), newProfile.getPosition()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'position'.");
				}
				newProfile.setPosition(null);
				changedElements.remove("Position");
			}
			if(BooleanUtil.isFalse(config.getDepartmentEdit()))
			{
				if(!StringCompare.isEqual(oldProfile.getDepartment(), newProfile.getDepartment()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'department'.");
				}
				newProfile.setDepartment(null);
				changedElements.remove("Department");
			}
			if(BooleanUtil.isFalse(config.getUpnEdit()))
			{
				if(!StringCompare.isEqual(oldProfile.getUserPrincipalName(), newProfile.getUserPrincipalName()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field '" + "userPrincipalName" + "'.");
				}
				newProfile.setUserPrincipalName(null);
				changedElements.remove("upn");
			}
			if(BooleanUtil.isFalse(config.getAdGuidEdit()))
			{
				if(!StringCompare.isEqual(oldProfile.getAdObjectGUID(), newProfile.getAdObjectGUID()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field '" + "AD object GUID'.");
				}
				newProfile.setAdObjectGUID(null);
				changedElements.remove("adguid");
			}
			if(BooleanUtil.isFalse(config.getAdSidEdit()))
			{
				if(!StringCompare.isEqual(oldProfile.getAdObjectSid(), newProfile.getAdObjectSid()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field '" + "AD object SID'.");
				}
				newProfile.setAdObjectSid(null);
				changedElements.remove("adsid");
			}
			if(BooleanUtil.isFalse(config.getCompanyNameEdit()))
			{
				if(!StringCompare.isEqual(oldProfile.getCompanyName(), newProfile.getCompanyName()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'companyname'.");
				}
				newProfile.setCompanyName(null);
				changedElements.remove("CompanyName");
			}
			if(BooleanUtil.isFalse(config.getSalutationEdit()))
			{
				if(!StringCompare.isEqual(oldProfile.getSalutation(), newProfile.getSalutation()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'salutation'.");
				}
				newProfile.setSalutation(null);
				changedElements.remove("Salutation");
			}
			if(BooleanUtil.isFalse(config.getMailSalutEdit()))
			{
				if(!StringCompare.isEqual(oldProfile.getMailSalutation(), newProfile.getMailSalutation()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'mailsalutation'.");
				}
				newProfile.setMailSalutation(null);
				changedElements.remove("MailSalutation");
			}
			if(BooleanUtil.isFalse(config.getAddress1Edit()))
			{
				if(!StringCompare.isEqual(oldProfile.getAddress1(), newProfile.getAddress1()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'adress1'.");
				}
				newProfile.setAddress1(null);
				changedElements.remove("Address1");
			}
			if(BooleanUtil.isFalse(config.getAddress2Edit()))
			{
				if(!StringCompare.isEqual(oldProfile.getAddress2(), newProfile.getAddress2()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'address2'.");
				}
				newProfile.setAddress2(null);
				changedElements.remove("Address2");
			}
			if(BooleanUtil.isFalse(config.getCoEdit()))
			{
				if(!StringCompare.isEqual(oldProfile.getCo(), newProfile.getCo()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'co'.");
				}
				newProfile.setCo(null);
				changedElements.remove("Co");
			}
			if(BooleanUtil.isFalse(config.getAttrAddition1Edit()))
			{
				if(!StringCompare.isEqual(oldProfile.getAttrAddition1(), newProfile.getAttrAddition1()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'attraddition1'.");
				}
				newProfile.setAttrAddition1(null);
				changedElements.remove("AttrAddition1");
			}
			if(BooleanUtil.isFalse(config.getAttrAddition2Edit()))
			{
				if(!StringCompare.isEqual(oldProfile.getAttrAddition2(), newProfile.getAttrAddition2()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'attraddition2'.");
				}
				newProfile.setAttrAddition2(null);
				changedElements.remove("AttrAddition2");
			}
			if(BooleanUtil.isFalse(config.getCityEdit()))
			{
				if(!StringCompare.isEqual(oldProfile.getCity(), newProfile.getCity()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'city'.");
				}
				newProfile.setCity(null);
				changedElements.remove("City");
			}
			if(BooleanUtil.isFalse(config.getZipCodeEdit()))
			{
				if(!StringCompare.isEqual(oldProfile.getZipCode(), newProfile.getZipCode()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'zip code'.");
				}
				newProfile.setZipCode(null);
				changedElements.remove("ZipCode");
			}
			if(BooleanUtil.isFalse(config.getStateEdit()))
			{
				if(!StringCompare.isEqual(oldProfile.getState(), newProfile.getState()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'state'.");
				}
				newProfile.setState(null);
				changedElements.remove("State");
			}
			if(BooleanUtil.isFalse(config.getCountryEdit()))
			{
				final String oldCountry = oldProfile.getCountry();
				final String newCountry = newProfile.getCountry();
				// Country uses the same rules as language: ignore case, and allow the change when
				// either side is null.
				if(oldCountry != null && newCountry != null && !oldCountry.equalsIgnoreCase(newCountry))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'country'.");
				}
				newProfile.setCountry(null);
				changedElements.remove("Country");
			}

			// Visibility checks run only after every data field has passed, and only when a config
			// exists.
			this.checkVisibilityPermissions(secSignID, config, oldProfile, newProfile);
		}
	}

	/**
	 * Checks if the new user profile implies forbidden visibility changes.
	 *
	 * @param secSignID
	 *        The secSign ID.
	 * @param config
	 *        The profile configuration.
	 * @param oldProfile
	 *        The user's old profile.
	 * @param newProfile
	 *        The user's new profile.
	 * @throws WorkflowException
	 *         if the new profile implies changes that have been disabled by the administrator.
	 */
	private final void checkVisibilityPermissions(String secSignID,
			final IdProfileConf config,
			final IdProfile oldProfile,
			final IdProfile newProfile)
	throws WorkflowException
	{
		// Each entry pairs a profile field with a config edit flag and a default. Some entries
		// take the data field's own edit flag, such as getMiddleNameEdit or getCityEdit, instead
		// of a separate visibility flag. Turning such a flag off therefore affects both the value
		// and its visibility. A WorkflowException from any entry skips the entries after it.
		this.applyIdProfileField(
				"prfVisibility",
				config.getPrfVisibilityEdit(),
				config.getPrfVisibilityDef(),
				oldProfile::getPrfVisibility,
				newProfile::getPrfVisibility,
				newProfile::setPrfVisibility,
				secSignID);
		this.applyIdProfileField(
				"identVisib",
				config.getIdentVisibEdit(),
				config.getIdentVisibDefault(),
				oldProfile::getIdentVisib,
				newProfile::getIdentVisib,
				newProfile::setIdentVisib,
				secSignID);
		this.applyIdProfileField(
				"languageVisib",
				config.getLanguageVisibEdit(),
				config.getLanguageVisibDef(),
				oldProfile::getLanguageVisib,
				newProfile::getLanguageVisib,
				newProfile::setLanguageVisib,
				secSignID);
		this.applyIdProfileField(
				"nobiliTitVisib",
				config.getNobiliTitVisibEdit(),
				config.getNobiliTitVisibDef(),
				oldProfile::getNobiliTitVisib,
				newProfile::getNobiliTitVisib,
				newProfile::setNobiliTitVisib,
				secSignID);
		this.applyIdProfileField(
				"titleVisib",
				config.getTitleVisibEdit(),
				config.getTitleVisibDefault(),
				oldProfile::getTitleVisib,
				newProfile::getTitleVisib,
				newProfile::setTitleVisib,
				secSignID);
		this.applyIdProfileField(
				"firstNameVisib",
				config.getFirstNameVisibEdit(),
				config.getFirstNameVisibDef(),
				oldProfile::getFirstNameVisib,
				newProfile::getFirstNameVisib,
				newProfile::setFirstNameVisib,
				secSignID);
		this.applyIdProfileField(
				"middleNameVisi",
				config.getMiddleNameEdit(),
				config.getMiddleNameVisiDef(),
				oldProfile::getMiddleNameVisi,
				newProfile::getMiddleNameVisi,
				newProfile::setMiddleNameVisi,
				secSignID);
		this.applyIdProfileField(
				"lastNameVisib",
				config.getLastNameEdit(),
				config.getLastNameVisibDef(),
				oldProfile::getLastNameVisib,
				newProfile::getLastNameVisib,
				newProfile::setLastNameVisib,
				secSignID);
		this.applyIdProfileField(
				"birthDateVisib",
				config.getBirthDateEdit(),
				config.getBirthDateVisibDef(),
				oldProfile::getBirthDateVisib,
				newProfile::getBirthDateVisib,
				newProfile::setBirthDateVisib,
				secSignID);
		this.applyIdProfileField(
				"birthPlaceVisi",
				config.getBirthPlaceEdit(),
				config.getBirthPlaceVisiDef(),
				oldProfile::getBirthPlaceVisi,
				newProfile::getBirthPlaceVisi,
				newProfile::setBirthPlaceVisi,
				secSignID);
		this.applyIdProfileField(
				"birthCntryVisi",
				config.getBirthCntryVisiEdit(),
				config.getBirthCntryVisiDef(),
				oldProfile::getBirthCntryVisi,
				newProfile::getBirthCntryVisi,
				newProfile::setBirthCntryVisi,
				secSignID);
		this.applyIdProfileField(
				"nationltyVisib",
				config.getNationltyVisibEdit(),
				config.getNationalityVisiDef(),
				oldProfile::getNationltyVisib,
				newProfile::getNationltyVisib,
				newProfile::setNationltyVisib,
				secSignID);
		this.applyIdProfileField(
				"emailAddrVisib",
				config.getEmailAddrVisibEdit(),
				config.getEmailAddrVisibDef(),
				oldProfile::getEmailAddrVisib,
				newProfile::getEmailAddrVisib,
				newProfile::setEmailAddrVisib,
				secSignID);
		this.applyIdProfileField(
				"mbilPhnNrVisi",
				config.getMobilPhoneNrEdit(),
				config.getMbilPhnNrVisiDef(),
				oldProfile::getMbilPhnNrVisi,
				newProfile::getMbilPhnNrVisi,
				newProfile::setMbilPhnNrVisi,
				secSignID);
		this.applyIdProfileField(
				"landlineNrVisi",
				config.getLandlineNrEdit(),
				config.getLandlineNrVisiDef(),
				oldProfile::getLandlineNrVisi,
				newProfile::getLandlineNrVisi,
				newProfile::setLandlineNrVisi,
				secSignID);
		this.applyIdProfileField(
				"positionVisib",
				config.getPositionEdit(),
				config.getPositionVisibDef(),
				oldProfile::getPositionVisib,
				newProfile::getPositionVisib,
				newProfile::setPositionVisib,
				secSignID);
		this.applyIdProfileField(
				"departmentVisi",
				config.getDepartmentEdit(),
				config.getDepartmentVisiDef(),
				oldProfile::getDepartmentVisi,
				newProfile::getDepartmentVisi,
				newProfile::setDepartmentVisi,
				secSignID);
		this.applyIdProfileField(
				"companyNamVisi",
				config.getCompanyNamVisiEdit(),
				config.getCompanyNamVisiDef(),
				oldProfile::getCompanyNamVisi,
				newProfile::getCompanyNamVisi,
				newProfile::setCompanyNamVisi,
				secSignID);
		this.applyIdProfileField(
				"salutationVisi",
				config.getSalutationEdit(),
				config.getSalutVisibDefault(),
				oldProfile::getSalutationVisi,
				newProfile::getSalutationVisi,
				newProfile::setSalutationVisi,
				secSignID);
		this.applyIdProfileField(
				"mailSalutVisib",
				config.getMailSalutEdit(),
				config.getMailSalutVisiDef(),
				oldProfile::getMailSalutVisib,
				newProfile::getMailSalutVisib,
				newProfile::setMailSalutVisib,
				secSignID);
		this.applyIdProfileField(
				"address1Visib",
				config.getAddress1Edit(),
				config.getAddress1VisibDef(),
				oldProfile::getAddress1Visib,
				newProfile::getAddress1Visib,
				newProfile::setAddress1Visib,
				secSignID);
		this.applyIdProfileField(
				"address2Visib",
				config.getAddress2Edit(),
				config.getAddress2VisibDef(),
				oldProfile::getAddress2Visib,
				newProfile::getAddress2Visib,
				newProfile::setAddress2Visib,
				secSignID);
		this.applyIdProfileField(
				"coVisibility",
				config.getCoEdit(),
				config.getCoVisibDefault(),
				oldProfile::getCoVisibility,
				newProfile::getCoVisibility,
				newProfile::setCoVisibility,
				secSignID);
		this.applyIdProfileField(
				"attrAddt1Visi",
				config.getAttrAddt1VisiEdit(),
				config.getAttrAddt1VisiDef(),
				oldProfile::getAttrAddt1Visi,
				newProfile::getAttrAddt1Visi,
				newProfile::setAttrAddt1Visi,
				secSignID);
		this.applyIdProfileField(
				"attrAddt2Visi",
				config.getAttrAddt2VisiEdit(),
				config.getAttrAddt2VisiDef(),
				oldProfile::getAttrAddt2Visi,
				newProfile::getAttrAddt2Visi,
				newProfile::setAttrAddt2Visi,
				secSignID);
		this.applyIdProfileField(
				"cityVisibility",
				config.getCityEdit(),
				config.getCityVisibDefault(),
				oldProfile::getCityVisibility,
				newProfile::getCityVisibility,
				newProfile::setCityVisibility,
				secSignID);
		this.applyIdProfileField(
				"zipCodeVisib",
				config.getZipCodeEdit(),
				config.getZipCodeVisibDefaul(),
				oldProfile::getZipCodeVisib,
				newProfile::getZipCodeVisib,
				newProfile::setZipCodeVisib,
				secSignID);
		this.applyIdProfileField(
				"stateVisib",
				config.getStateEdit(),
				config.getStateVisibDefault(),
				oldProfile::getStateVisib,
				newProfile::getStateVisib,
				newProfile::setStateVisib,
				secSignID);
		this.applyIdProfileField(
				"countryVisib",
				config.getCountryEdit(),
				config.getCountryVisibDefaul(),
				oldProfile::getCountryVisib,
				newProfile::getCountryVisib,
				newProfile::setCountryVisib,
				secSignID);
		this.applyIdProfileField(
				"upnVisibility",
				config.getUpnEdit(),
				config.getUpnVisibDefault(),
				oldProfile::getUpnVisibility,
				newProfile::getUpnVisibility,
				newProfile::setUpnVisibility,
				secSignID);
		this.applyIdProfileField(
				"adObjectGUIDVisib",
				config.getAdGuidVisibEdit(),
				config.getAdGuidVisibDefault(),
				oldProfile::getAdObjectGUIDVisib,
				newProfile::getAdObjectGUIDVisib,
				newProfile::setAdObjectGUIDVisib,
				secSignID);
		this.applyIdProfileField(
				"adObjectSidVisib",
				config.getAdSidVisibEdit(),
				config.getAdSidVisibDefault(),
				oldProfile::getAdObjectSidVisib,
				newProfile::getAdObjectSidVisib,
				newProfile::setAdObjectSidVisib,
				secSignID);
	}
}
