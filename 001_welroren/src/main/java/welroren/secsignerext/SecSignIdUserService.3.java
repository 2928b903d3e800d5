package welroren.secsignerext;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.MobDeviceShadow;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.MobileDeviceType;
import welroren.mobile.bo.PaymentUserInfo;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;
import welroren.pintan.bo.PinTanAdmin;
import welroren.secpki.bo.IdentifiedUser;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileShadow;
import welroren.user.bo.Person;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UsrCntngntAssign;

/**
 * Builds the per-section maps of a SecSign ID's user details: password statistics, external person
 * data, contact data, ID profile, deletion grace period, payment info, contingents, devices and
 * groups.
 */
public class SecSignIdUserService extends BasePatternPage {

	/**
	 * Get a map of usage data for a SecSign ID.
	 * 
	 * The map contains the following elements:
	 * <ul>
	 * <li>secsignid: the SecSign ID user name</li>
	 * <li>email: the verified email address</li>
	 * <li>extpersonid: the external person ID</li>
	 * <li>extcustomerid: the external customer ID</li>
	 * <li>useridid: the user ID</li>
	 * <li>statustypeid: the status type ID</li>
	 * <li>statustext: the official description of the status type ID (in the current language)</li>
	 * <li>statuschangedescr: arbitrary text to explain the status change</li>
	 * <li>statuschangedate: the date when the current status was set</li>
	 * <li>statuschangedby: data about who set the status ID</li>
	 * <li>devices: a list of all devices where os version, type, remaining attempts and authToken update dates are present.</li>
	 * <li>lastuseddevice: the device with the most recent authToken update date</li>
	 * <li>loginerrorcount: the overall number of failed login attempts</li>
	 * <li>maxconsecauthfailures: maximum number of allowed consecutive authentication failures</li>
	 * <li>maxoverallauthfailures: maximum number of allowed (overall) authentication failures</li>
	 * </ul>
	 * @param secSignId
	 *            the SecSign ID
	 * @return the map of usage data
	 * @throws ServiceException
	 * @throws SQLException
	 * @throws WorkflowException 
	 */
	private final Map<String, Object> getPasswordStatistics(SecSignID secSignId, RequestContext context,
			Connection con) throws ServiceException, SQLException, WorkflowException {

		Logger.debug("Get password statistics data of secsign id '" + secSignId + "'");

		// LinkedHashMap keeps the keys in the order they are put, so the result lists them in that
		// order.
		Map<String, Object> usage = new LinkedHashMap<String, Object>();

		// get status type history
		UserStatusDao2 dao = new UserStatusDao2(context, getEnvironment());
		UserStatus status = dao.findByUserId(con, secSignId.getUserIdId());

		// get id profile
		IdProfile profile = this.getIdProfile(secSignId, context);

		// set usage data
		usage.put("secsignid", secSignId.getName());
		usage.put("email", profile.getEmailAddress());

		// get all external person data
		Person person = this.getPersonByUserId(secSignId.getUserIdId(), context, con);
		ExtPersonDataDao extDao = new ExtPersonDataDao(context, this.getEnvironment());

		// get ext person id
		List<ExtPersonData> data = extDao.findByPersonAndType(person.getId(), 14, con);

		// An empty list stores null under the key, so the key is always present. More than one
		// entry aborts the whole statistics call.
		if (!data.isEmpty()) {
			if (data.size() > 1) {
				throw new ServiceException("Cannot return user details password statistics since the user has "
						+ data.size() + " external person IDs instead of 1.");
			}
			usage.put("extpersonid", data.get(0).getContent());
		}
		else {
			usage.put("extpersonid", null);
		}
		
		// get ext customer id
		data = extDao.findByPersonAndType(person.getId(), 15, con);
		
		if (!data.isEmpty()) {
			if (data.size() > 1) {
				throw new ServiceException("Cannot return user details password statistics since the user has " + data.size()
				+ " external customer IDs instead of 1.");
			}
			usage.put("extcustomerid", data.get(0).getContent());
		}
		else {
			usage.put("extcustomerid", null);
		}
	
		// get status type
		Long statusTypeId = status.getUserStatusTypeId();
		
		usage.put("useridid", status.getUserIdId());
		usage.put("statustypeid", statusTypeId);
		usage.put("statuschangedescr", status.getStatusDescription());
		usage.put("statuschangedate",status.getStatusChangeDate());
		usage.put("statuschangedby",status.getModifiedBy());
		String status_text = null;
		// A null status type leaves statustext null instead of failing on intValue().
		if (statusTypeId != null) {
			status_text = UserStatus.getUserStatusAsString(statusTypeId.intValue());
		}
		usage.put("statustext", status_text);
		usage.put("loginerrorcount", status.getPinErrorCount());
		
		// get pintanadmin
		PinTanAdminDao dao2 = new PinTanAdminDao(context, getEnvironment());
		PinTanAdmin pinTanAdmin = dao2.findByType(con, 4, this.currentOrgId());
		// A limit left unset in the PinTanAdmin record falls back to 10 consecutive or 30 overall
		// failures. Both values feed the per-device remainingattempts below.
		int maxConsecAuthFailures = pinTanAdmin.getPinLockLimit() != null ? pinTanAdmin.getPinLockLimit() : 10;
		int maxOverallAuthFailures = pinTanAdmin.getPinLockLimitOver() != null ? pinTanAdmin.getPinLockLimitOver() : 30;
		
		usage.put("maxoverallauthfailures", maxOverallAuthFailures);
		usage.put("maxconsecauthfailures", maxConsecAuthFailures);
		
		MobileDeviceDao mobileDeviceDao = new MobileDeviceDao(context, this.getEnvironment());
		List<MobileDevice> devices = null;
		HashMap<String, Object> lastUsedDevice = null;
		List<Map<String, Object>> allDevices = new ArrayList<Map<String, Object>>();
		
		// A failed device lookup is only logged. The result then holds an empty device list and a
		// null lastuseddevice rather than an error.
		try {
			devices = mobileDeviceDao.findByGuid(secSignId.getId(), con);
		}catch(ServiceException | SQLException e) {
			
			Logger.error(e, "Cannot get list of devices for SecSign ID");
		}
		
		// CollectionUtils.isNotEmpty covers both the null left by a failed lookup and an empty
		// list.
		if(CollectionUtils.isNotEmpty(devices)) {
			
			Date lastUpdatedList[] = new Date[1];
			lastUpdatedList[0] = null;
			
			for(MobileDevice device: devices) {
				
				Map<String, Object> deviceMap = new HashMap<String, Object>();
				
				deviceMap.put("devicename", device.getName());
				deviceMap.put("osversion", device.getOsVersion());
				deviceMap.put("devicetype", MobileDeviceType.fromId(device.getDeviceType()));
				deviceMap.put("savedintee", device.getSavedInTee());
				deviceMap.put("authtokenupdatedate", device.getAuthTokenUpdateDate());
				// Remaining attempts are whichever of the two limits is closer. With the default
				// limits 10 and 30, a device with 3 consecutive and 25 overall failures gets
				// min(7, 5) = 5. The value goes below zero once a count passes its limit.
				deviceMap.put("remainingattempts", Math.min(maxConsecAuthFailures - device.getConsecAuthFails(), maxOverallAuthFailures - device.getOverallAuthFails()));
				deviceMap.put("consecauthfails", device.getConsecAuthFails());
				deviceMap.put("overallauthfails", device.getOverallAuthFails());
				
				// While no date has been recorded, each device replaces the candidate, so a device
				// with a null date can become the last-used one. If every date is null, the last
				// device in the list wins. Once a date is recorded, devices with a null date are
				// skipped.
				if(lastUpdatedList[0] == null) {
					
					lastUpdatedList[0] = device.getAuthTokenUpdateDate();
					// This cast only works because deviceMap is created as a HashMap above. The
					// stored map is the same object that goes into allDevices, not a copy.
					lastUsedDevice = (HashMap<String, Object>)deviceMap;
				}
				else {
					
					if(device.getAuthTokenUpdateDate() != null) {
						
						if(lastUpdatedList[0].before(device.getAuthTokenUpdateDate())) {
							
							lastUpdatedList[0] = device.getAuthTokenUpdateDate();
							lastUsedDevice = (HashMap<String, Object>)deviceMap;
						}
					}
				}
				
				allDevices.add(deviceMap);
			}
			
		}
		
		usage.put("devices", allDevices);
		usage.put("lastuseddevice", lastUsedDevice);
		
		return usage;
	}

	/**
	 * Get BBS export data.
	 * 
	 * The map contains the following elements:<br>
	 * bbsdate1: the BBS export date 1<br>
	 * bbsdate2: the BBS export date 2
	 * @param secSignId the SecSign ID
	 * @return the mapping data
	 * @throws WorkflowException
	 */
	private final Map<String, Object> getBbsExportData(SecSignID secSignId, RequestContext context, Connection con) throws WorkflowException
	{
		Logger.debug("Get BBS export data of secsign id '" + secSignId + "'");
		
		//get id profile
		IdProfile profile = this.getIdProfile(secSignId, context);
		
		Map<String, Object> data = new HashMap<String,Object>();
		
		data.put("bbsdate1", profile.getBbsExportDate1());
		data.put("bbsdate2", profile.getBbsExportDate2());
		
		return data;
	}
	/**
	 * Get ext person data.
	 * 
	 * Returns the map of external person data together with the list of
	 * external GUIDs as a string.
	 * @param secSignId the SecSign ID
	 * @return the mapping data and the GUID list
	 * @throws WorkflowException
	 */
	private final Pair<Map<String, Object>, String> getExtPersonData(SecSignID secSignId, RequestContext context, Connection con) throws WorkflowException
	{
		Logger.debug("Get ext person data of SecSign ID '" + secSignId + "'");
		
		// Check permissions for showing extended properties
		boolean showExtendedProperties =
				this.isAllowed("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonalData")
				|| this.isAllowed("welroren.secsignid.rest.v1.SecSignId.getUserDetails");
		
		// Check whether the current user is doing an ident of the user that's being watched.
		UserStatusDao2 dao = new UserStatusDao2(context, this.getEnvironment());
		boolean isIdentWorkerDoingItsJob = false;
		
		try {
			UserStatus status = dao.findByUserId(con, secSignId.getUserIdId());
			// Long.valueOf(7L).equals(...) yields false rather than failing when the status type
			// ID is null. Unlike the sections below, a failure to read the status aborts the call.
			isIdentWorkerDoingItsJob = this.hasRole(UserRole2.IDENT_SERVICE_WORKER)
					&& Long.valueOf(7L).equals(status.getUserStatusTypeId());
			
		} catch (ServiceException | SQLException e) {
			throw new WorkflowException("Failed to check whether the current user is doing an ident of the user that's being looked at.", e);
		}
		
		// Check whether the current user looks at its own username
		boolean isOwnUser = showExtendedProperties || secSignId.getName().equalsIgnoreCase(CurrentUser.getUserName());
		
		// Get all external person properties which are only shown if you have the
		// permission welroren.secsignid.rest.v1.SecSignId.getUserDetails.
		
		ExtPersonDataDao personDao = new ExtPersonDataDao(context, this.getEnvironment());
		ExtPersonDataShadowDao shadowDao = new ExtPersonDataShadowDao(context, this.getEnvironment());
		
		try {
			Map<String, Object> data = new HashMap<String,Object>();
			
			Long personId = this.getPersonByUserId(secSignId.getUserIdId(), context, con).getId();
			
			ArrayList<String> guids = new ArrayList<String>();
			
			// external guid --------------------------
			if(showExtendedProperties 
					|| this.isAllowed("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID"))
			{	
				List<ExtPersonData> extGuiDList = personDao.findByPersonAndType(
						personId, 11, con);
				if (!extGuiDList.isEmpty()) {
					// build list of guids
					for (ExtPersonData d : extGuiDList) {
						String guid = d.getContent();
						// Null contents are skipped. Each GUID is escaped and wrapped in double
						// quotes before it is joined into the returned string.
						if(null != guid)
							guids.add("\"" + StringUtils.escape(guid) + "\"");
					}
					// get shadow
					if(this.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateExtGUID", context, con)) {

						// With update permission, more than one entry of this type aborts the
						// call. Without that permission, several entries are only listed in guids.
						if (extGuiDList.size() > 1) {
							throw new ServiceException("Cannot return user details since the user has " + extGuiDList.size()
							+ " external GUIDs. If the four-eyes-principle is active then only a single external GUID is supported.");
						}

						try {

							if (shadowDao.findShadow(extGuiDList.get(0).getId(), this.currentOrgId(), con)
									!= null) {
								data.put("extguidshadow", true);
							}
						} catch (ServiceException e) {
							// Only error code 2 is tolerated here; the shadow flag is then left
							// out. Any other ServiceException aborts the whole lookup.
							if (e.getErrorCode() != 2) {
								throw e;
							}
						}
					}
				}
			}
			
			// external person id --------------------------
			if (showExtendedProperties
					|| this.isAllowed("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID"))
			{
				List<ExtPersonData> data1 = personDao.findByPersonAndType(personId, 14, con);

				if (!data1.isEmpty()) {
					if (data1.size() > 1) {
						throw new ServiceException("Cannot return user details since the user has " + data1.size()
								+ " external person IDs instead of 1.");
					}
					data.put("extpersonid", data1.get(0).getContent());

					// get shadow
					if(this.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateExtPersonId", context, con)) {
						
						try {

							if (shadowDao.findShadow(data1.get(0).getId(), this.currentOrgId(), con) != null) {
								data.put("extpersonidshadow", true);
							}
						} catch (ServiceException e) {
							if (e.getErrorCode() != 2) {
								throw e;
							}
						}
					}
				}
			}
			
			// Customer ID --------------------------
			if(showExtendedProperties 
					|| this.isAllowed("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID"))
			{
				List<ExtPersonData> data1 = personDao.findByPersonAndType(personId, 15, con);
	
				if (!data1.isEmpty()) {
					if (data1.size() > 1) {
						throw new ServiceException("Cannot return user details since the user has " + data1.size()
								+ " external customer IDs instead of 1.");
					}
					data.put("extcustomerid", data1.get(0).getContent());
	
					// get shadow
					if(this.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId", context, con)) {
						
						try {
	
							if (shadowDao.findShadow(data1.get(0).getId(), this.currentOrgId(), con)
									!= null) {
								data.put("extcustomeridshadow", true);
							}
						} catch (ServiceException e) {
							if (e.getErrorCode() != 2) {
								throw e;
							}
						}
					}
				}
			}
			
			// External user name --------------------------
			if(isOwnUser 
					|| this.isAllowed("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername"))
			{
				List<ExtPersonData> data1 = personDao.findByPersonAndType(personId, 12, con);
				if (!data1.isEmpty()) {
					if (data1.size() > 1) {
						throw new ServiceException("Cannot return user details since the user has " + data1.size()
								+ " external user names instead of 1.");
					}
					data.put("extusername", data1.get(0).getContent());
	
					// get shadow
					if(this.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateExtLoginName", context, con)) {
						
						try {

							if (shadowDao.findShadow(data1.get(0).getId(), this.currentOrgId(), con) != null) {
								data.put("extusernameshadow", true);
							}
						} catch (ServiceException e) {
							if (e.getErrorCode() != 2) {
								throw e;
							}
						}
					}
				}
			}
			
			// External shibboleth EPPN --------------------------
			if(showExtendedProperties 
					|| this.isAllowed("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN"))
			{
				List<ExtPersonData> data1 = personDao.findByPersonAndType(personId, 16, con);
				if (!data1.isEmpty()) {
					if (data1.size() > 1) {
						throw new ServiceException("Cannot return user details since the user has " + data1.size()
								+ " external Shibboleth IDs instead of 1.");
					}
					data.put("exteppnshibboleth", data1.get(0).getContent());
	
					// get shadow
					if(this.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth", context, con)) {
						
						try {
	
							if (shadowDao.findShadow(data1.get(0).getId(), this.currentOrgId(), con) != null) {
								data.put("exteppnshibbolethshadow", true);
							}
						} catch (ServiceException e) {
							if (e.getErrorCode() != 2) {
								throw e;
							}
						}
					}
				}
			}
			
			// External employee number --------------------------
			if(showExtendedProperties 
					|| this.isAllowed("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber"))
			{
				List<ExtPersonData> data1 = personDao.findByPersonAndType(personId, 17, con);
	
				if (!data1.isEmpty()) {
					if (data1.size() > 1) {
						throw new ServiceException("Cannot return user details since the user has " + data1.size()
								+ " external employee numbers instead of 1.");
					}
					data.put("extemployeeno", data1.get(0).getContent());
	
					// get shadow
					if(this.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber", context, con)) {
						
						try {

							if (shadowDao.findShadow(data1.get(0).getId(), this.currentOrgId(), con) != null) {
								data.put("extemployeenoshadow", true);
							}
						} catch (ServiceException e) {
							if (e.getErrorCode() != 2) {
								throw e;
							}
						}
					}
				}
			}
			
			// Get custom ext person data only if properties can be shown.
			if (showExtendedProperties || isIdentWorkerDoingItsJob) {
				List<ExtPersonData> epdList = personDao.findAllByPerson(personId, con);
				Map<String, Object> extPerMap = new HashMap<String, Object>();

				// A null list still produces an empty extpersondata map.
				if(null != epdList)
				{
					String[] fields = AttributeArrays.filter(new ExtPersonData().defAttributes(),
							new String[] {"ContentName", "PersonDataTypeName"});
					for (ExtPersonData epd : epdList) {
						if (!StringUtils.isEmpty(epd.getContent())) {
							// Entries with empty content are skipped. Entries sharing a type name
							// overwrite each other, and the last one in the list wins.
							extPerMap.put(epd.getPersonDataTypeName(), toMap(epd, fields, false, true, false));
						}
					}
				}

				data.put("extpersondata", extPerMap);
			}
			
			// guids.toString() uses the ArrayList format. For two GUIDs abc and def it yields
			// ["abc", "def"]; with none it yields [].
			return new Pair<Map<String,Object>, String>(data, guids.toString());
		} catch (Exception e1) {
			// Every exception raised in the try block leaves as a WorkflowException with code 404.
			// This includes the ServiceExceptions for duplicate entries and shadow lookup errors,
			// so callers cannot tell them from a missing entry.
			throw new WorkflowException("Did not find ExtPersonData entry in database", 404, e1);
		}
	}
	
	/**
	 * Get a map of user status data for a SecSign ID name.
	 * @param userName the SecSign ID name
	 * @return the map of user status data
	 * @throws SQLException 
	 * @throws ServiceException 
	 * @throws WorkflowException 
	 */
	protected Map<String,Object> getUserStatusByName(String userName, RequestContext requestContext, Connection connection) 
			throws SQLException, ServiceException, WorkflowException {
		
		SecSignID user = this.findSecSignIdByName(userName, requestContext, connection);
		return this.getUserStatusDetails(user, requestContext, connection);
	}

	/**
	 * Get a map of user status data for a SecSign ID.
	 * 
	 * @param secSignId
	 *            the SecSign ID
	 * @return the map of user details
	 * @throws SQLException 
	 * @throws ServiceException 
	 */
	private final Map<String, Object> getUserStatusDetails(SecSignID secSignId, RequestContext context, Connection con) throws SQLException, ServiceException {

		Logger.debug("Get user status of secsign id '" + secSignId + "'");
		return this.renderUserStatus(secSignId.getUserIdId(), true, context, con);
	}
	
	private final Map<String, Object> getContactAndPersonTable(SecSignID secSignId, RequestContext context, Connection con) throws SQLException, ServiceException, WorkflowException {

		Logger.debug("Get contact and person table of secsign id '" + secSignId + "'");

		// contact and person table
		Person person = this.getPersonByUserId(secSignId.getUserIdId(), context, con);
		Map<String, Object> general = this.getContactAndPerson(person, secSignId.getUserIdId(), con);
		
		// person data
		boolean userPersonDataUpta =
				this.isAllowed(SecSignIdMethodCatalog.userPersonDataUpdates, context, con);

		// Person data is added to the same map only with the person-data update permission.
		if (userPersonDataUpta) {
			this.addPersonData(general, context, con);
		}
		
		return general;
	}
	
	private final Map<String, Object> getIdProfileDetails(SecSignID secSignId, RequestContext context, Connection con) throws SQLException, ServiceException, WorkflowException {

		//get id profile
		IdProfile idProfile = this.getIdProfile(secSignId, context);
		
		// The profile is prepared before mapping, so the map reflects the prepared state.
		this.getBackend().prepareIdProfile(secSignId.getOrgId(), idProfile);
		
		Map<String, Object> data = IdProfileMapper.toMap(idProfile);
		
		Long verifierId = idProfile.getIdentityVerifiedBy();
		// A recorded verifier takes precedence. Otherwise the ident data decides, and it counts as
		// current only if exactly one entry exists and it matches the profile.
		if (null != verifierId) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("%identverifieruserid%", verifierId.toString());
			String msg = this.renderMessage("10000372", params);
			data.put("validident", msg);
		}
		else {
			
			Map<Long, IdentifiedUser> identData = ServiceRegistry.getInstance()
					.getIdentifiedUserService().getByUserIdIds(Collections.singleton(idProfile.getUserIdId()));

			if (identData.isEmpty()) {
				data.put("validident", this.getMessage("96001092"));
			}
			else {
				boolean isIdentCurrent = 
						identData.size() == 1
						&& IdentifiedUserService.isIdentDataMatchingIdProfile(
								identData.get(idProfile.getUserIdId()), idProfile);

				data.put("validident",
						this.getMessage(isIdentCurrent ? "96001089" : "96001093"));
			}
		}
		
		// get id profile shadow for user
		boolean idProfileShadow = this.isAllowed(SecSignIdMethodCatalog.userProfileAndPhoneUpdates, context, con);
		// The shadow is looked up only for callers allowed to update the profile and phone. As
		// with the other shadow lookups, error code 2 means no shadow is added.
		if (idProfileShadow) {

			try {
				IdProfileShadowDao dao1 = new IdProfileShadowDao(context, this.getEnvironment())  ;
				IdProfileShadow shadow = dao1.findShadow(secSignId.getUserIdId(), this.currentOrgId(), con);
				if (shadow != null) {
					
					Map<String, Object> shadowMap = IdProfileMapper.toMap(shadow);
					shadowMap.put("shadowactiontype", shadow.getShadowActionType());
					data.put("shadow", shadowMap);
				}
			} catch (ServiceException e) {
				if (e.getErrorCode() != 2) {
					throw e;
				}
			}
		}
		
		return data;
	}

	private final Map<String, Object> getDeletionGracePeriod(SecSignID secSignId, RequestContext context, Connection con) throws SQLException, ServiceException {
		
		Map<String, Object> data = new HashMap<String,Object>();

		data.put("dltgraceperiodbegin", secSignId.getDeletionGracePeriodBegin());
		data.put("dltgraceperiodduration", secSignId.getDeletionGracePeriodDuration());
		
		// The end date needs both values. A begin plus a duration of 14 gives the day 14 days
		// later. If either value is missing, the end is an empty string, not null.
		if (secSignId.getDeletionGracePeriodBegin() != null && secSignId.getDeletionGracePeriodDuration() != null) {
			data.put("dltgraceperiodend", DateUtils.addDays(secSignId.getDeletionGracePeriodBegin(),
					secSignId.getDeletionGracePeriodDuration().intValue()));
		}
		else {
			data.put("dltgraceperiodend", "");
		}
		
		// get secsign id shadow for user
		boolean idShadow = this.isAllowed("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", context, con);
		if (idShadow) {

			try {
				SecSignIdShadowDao dao1 = new SecSignIdShadowDao(context, this.getEnvironment())  ;
				SecSignIDShadow ssiS = dao1.findShadow(secSignId.getId(), this.currentOrgId(), con);
				if (ssiS != null) {
					
					// Only shadows for setting or removing the grace period are included; other
					// pending actions on the SecSign ID are ignored.
					if (ActionType.DELETION_GRACE_PERIOD_SET.equals(ssiS.getActionType()) || 
							ActionType.DELETION_GRACE_PERIOD_REMOVED.equals(ssiS.getActionType())) {
						Map<String, Object> shadowMap = this.getShadowDetails(ssiS);
						shadowMap.put("shadowactiontype", ssiS.getActionType());
						data.put("shadow", shadowMap);
					}
				}
			} catch (ServiceException e) {
				if (e.getErrorCode() != 2) {
					throw e;
				}
			}
		}
		
		return data;
	}
	
	/**
	 * Get payment user info for the given SecSign ID.
	 * 
	 * @param secSignId
	 *            - the SecSign ID.
	 * @param context
	 *            - the request context.
	 * @param con
	 *            - the JDBC connection.
	 * @return the payment user info data.
	 * @throws WorkflowException
	 */
	@NotNull
	private final Map<String, Object> getPaymentUserInfo(@NotNull SecSignID secSignId,
			RequestContext context, Connection con) throws WorkflowException {
		
		PaymentUserInfoService paymentUserInfoService =
				ServiceRegistry.getInstance().getPaymentUserInfoService();
		
		UserTypeService userTypeService = 
				ServiceRegistry.getInstance().getUserTypeService();
		
		boolean isTenant = OrgManager.isTenant(secSignId.getOrgId(), con);
		
		try {
		
			PaymentUserInfo paymentUserInfo =
				paymentUserInfoService.findByUserIdAndOrg(secSignId.getUserIdId(), secSignId.getOrgId());

			// A missing record yields the map of an empty PaymentUserInfo, so callers still get a
			// map rather than null.
			if (paymentUserInfo == null) {
				// Return an empty data container if no data is there.
				paymentUserInfo = new PaymentUserInfo();
			}
			
			Map<String, Object> information = toMap(paymentUserInfo);
			
			// true is passed only when the language is exactly "de".
			Map usertypeidtotitlemap =
					userTypeService.getUserTypeIdToTitleMap(
							secSignId.getOrgId(), "de".equals(this.getLanguage()), 
							isTenant);
			
			information.put("usertypeidtotitlemap", usertypeidtotitlemap);
			
			return information;

		} catch (SecSignException e) {
			throw new WorkflowException("Can't get paymentuserinfo", 500, e);
		}
		
		
	}
	
	private final Map<String, Object> getUserContingentDetails(SecSignID secSignId, RequestContext context, Connection con) throws SQLException, ServiceException, WorkflowException {
		
		UserContingentBl userContingentBl = DaoFactory.getDao(UserContingentBl.class);
		UsrCntngntAssignBl usrCntngntAssignBl = DaoFactory.getDao(UsrCntngntAssignBl.class);
		
		// This is true only when someone is logged in and is not the SecSign ID being shown. It
		// then redirects the paths below to the assignment page of the named user.
		boolean fromUserGUI = ((CurrentUser.getCurrentUser() != null) && (!CurrentUser.getCurrentUser().getId().equals(secSignId.getId())));
		
		HashMap<String, Object> hmAll = new HashMap<String, Object>();
		
		// The tenant branch returns early and is keyed on the current org, not on the SecSign ID's
		// org. Its contingent is reported under "othercontingent" with the manager shown as Admin.
		if (OrgManager.isTenant(this.currentOrgId(), con)) {
			
			UserContingent userContingent = userContingentBl.findByOrgId(this.currentOrgId(), con);
			
			if(null != userContingent) {
				
				//render the table
				Map<String, Object> owncontingent = new HashMap<String, Object>();
				owncontingent.put("usercontingentmanager", "Admin");

				String label_packageType = getMessage("71000566");
				owncontingent.put("packages", DaoFactory.getDao(UserContingentPackageDao.class).getPackages(
					userContingent.getUserContingentId(), label_packageType, false, con));
				owncontingent.put("path", "/rest/v2/UserContingent");
				hmAll.put("othercontingent", owncontingent);
			}
			else {
				HashMap<String, Object> nocontingent = new HashMap<String, Object>();
				nocontingent.put("path", "/rest/v2/UserContingent");
				nocontingent.put("usercontingentmanager", CurrentUser.getCurrentUser().getName());
				nocontingent.put("visibility", "hidden");
				hmAll.put("nocontingentassigned", nocontingent);
			}
			
			return hmAll;
		}
		
		// Own and other contingents are checked independently, so the result can hold both an
		// owncontingent entry and an othercontingent or invitationpending entry.
		UserContingent userContingent = userContingentBl.findBySecSignId(secSignId, con);
		if(null != userContingent) {
			
			//render the table
			Map<String, Object> owncontingent = new HashMap<String, Object>();
			owncontingent.put("usercontingentmanager", secSignId.getName());
			String label_packageType = getMessage("71000566");
			owncontingent.put("packages", DaoFactory.getDao(UserContingentPackageDao.class).getPackages(
				userContingent.getUserContingentId(), label_packageType, false, con));
			owncontingent.put("path", "/rest/v2/UserContingent/Manage");
			if (fromUserGUI)
			{
				owncontingent.put("path", "/rest/v2/UserContingentAssignment/?username=" + secSignId.getName());
			}
			hmAll.put("owncontingent", owncontingent);
		}
		
		UsrCntngntAssign usrCntngntAssign = usrCntngntAssignBl.findByUserId(secSignId.getUserIdId(), con);
		if(null != usrCntngntAssign) {
			
			UserContingent c = userContingentBl.findById(
					usrCntngntAssign.getUserContingentId(), con);
			
			// An unconfirmed assignment is reported as a pending invitation from the contingent
			// admin, whatever fromUserGUI is.
			if(usrCntngntAssign.getConfirmed()) {
				
				String cAdmin = this.findSecSignId(c.getAdmin(), context, con).getName();
				// The other contingent is left out when its admin is this user, compared
				// case-insensitively.
				if(!cAdmin.equalsIgnoreCase(secSignId.getName())) {
					
					//render the table
					Map<String, Object> othercontingent = new HashMap<String, Object>();
					othercontingent.put("usercontingentmanager", cAdmin);
					String label_packageType = getMessage("71000566");
					othercontingent.put("packages", DaoFactory.getDao(UserContingentPackageDao.class).getPackages(
						c.getUserContingentId(), label_packageType, false, con));
					othercontingent.put("path", "/rest/v2/UserContingent");
					if (fromUserGUI)
					{
						othercontingent.put("path", "/rest/v2/UserContingentAssignment/?username=" + cAdmin);
					}
					hmAll.put("othercontingent", othercontingent);
				}
			}
			else {
				
				String cAdmin = this.findSecSignId(c.getAdmin(), context, con).getName();
				
				Map<String, Object> invitationpending = new HashMap<String, Object>();
				invitationpending.put("path", "/rest/v2/UserContingent");
				if (fromUserGUI)
				{
					invitationpending.put("path", "/rest/v2/UserContingentAssignment/?username=" + cAdmin);
				}
				invitationpending.put("usercontingentmanager", cAdmin);
				hmAll.put("invitationpending", invitationpending);
			}
		}
		else {
			
			HashMap<String, Object> nocontingent = new HashMap<String, Object>();
			nocontingent.put("path", "/rest/v2/UserContingent");
			if (fromUserGUI)
			{
				nocontingent.put("path", "/rest/v2/UserContingentAssignment/?username=" + secSignId.getName());
			}
			nocontingent.put("usercontingentmanager", secSignId.getName());
			// The no-contingent entry is hidden when another user is looking, and visible when the
			// user views their own ID.
			nocontingent.put("visibility", fromUserGUI ? "hidden" : "visible");
			hmAll.put("nocontingentassigned", nocontingent);
		}
		
		return hmAll;
	}
	
	private final Map<String, Object> getMobileDevices(SecSignID secSignId, RequestContext context, Connection con) throws SQLException, WorkflowException {

		Logger.debug("Get mobile devices of secsign id '" + secSignId + "'");
		
		Map<String, Object> devices = new HashMap<String, Object>();
		
		try { 
		
			MobileDevice[] allDevices  = this.userDetailsExtMethods().findDevices(secSignId, (Long) null, con);

			if (allDevices != null) {
				
				// guids exists only when withShadow is true, and every use below is guarded by
				// that flag.
				List<String> guids = null;
				boolean withShadow = this.isAllowed(SecSignIdMethodCatalog.mobileDeviceOperations, context, con);
				if (withShadow) {
					guids = new ArrayList<String>();	
				}
				
				for(MobileDevice device : allDevices){
					
					Map<String, Object> deviceDetail = this.getDeviceDetails(device);
					
					if (withShadow) {
						guids.add(device.getId());
					}
					
					// Devices are keyed by their ID as a string, so a repeated ID keeps only the
					// last device's details.
					devices.put(device.getId().toString(), deviceDetail);
				}
				
				if (withShadow && !guids.isEmpty()) {

					MobDeviceShadowDao sDao = new MobDeviceShadowDao(context, this.getEnvironment());
					List<MobDeviceShadow> shadows = sDao.findShadows(guids, this.currentOrgId(), con);
					if (!shadows.isEmpty()) {
						Map<String, MobDeviceShadow> shMap = new HashMap<String, MobDeviceShadow>();
						for (MobDeviceShadow s : shadows) {
							shMap.put(s.getId(), s);
						}
						
						// The values are cast to detail maps so that each one can be matched by
						// its "id" entry and given its shadow object.
						for (Map<String, Object> m : (Collection<Map<String, Object>>) (Collection<?>) devices.values()) {
							if (shMap.get(m.get("id")) != null) {
								m.put("shadow", shMap.get(m.get("id")));
							}
						}
					}
				}
			} // endif device list not null
			
		} catch (MailException e) {
			Logger.error(e);		
		} catch (ServiceException e) {
			Logger.error(e);
		}

		return devices;
	}
	
	/**
	 * Get the account details for a given account number.
	 * 
	 * @param accountNr
	 *            the account number
	 * @param context
	 *            the current request context
	 * @param con
	 *            the current JDBC connection
	 * @return the account usage details
	 * @throws ServiceException
	 * @throws SQLException
	 * @throws WorkflowException
	 */
	private final Map<String, Object> getAccountDetails(Long accountNr, RequestContext context, Connection con) throws ServiceException,
			SQLException, WorkflowException {

		Map<String, Object> accountDetails;

		// Get the account details from the UserDetailsService
		accountDetails = ServiceRegistry.getInstance().getUserDetailsService().getAccountDetails(accountNr);

		return accountDetails;
	}

	/**
	 * Get a map of all user groups that have the secSignId as a member.
	 * 
	 * The map contains the group details keyed by the group's name.
	 * 
	 * @param secSignId
	 *            the SecSign ID
	 * @param context
	 *            the current request context
	 * @param con
	 *            the current JDBC connection
	 * @return the map with user group data
	 * @throws SQLException
	 * @throws WorkflowException
	 * @throws ServiceException
	 */
	@NotNull
	private final Map<String, Object> getUserGroups(@NotNull SecSignID secSignId, 
			RequestContext context, Connection con) throws SQLException, ServiceException, WorkflowException {
		
		Logger.debug("Get user groups of secsign id '" + secSignId + "'");
		
		Map<String, Object> resultMap = new HashMap<String, Object>();
		
		UserGroupDao userGroupDao = DaoFactory.getDao(UserGroupDao.class);

		List<UserGroup> groups = userGroupDao.findByUserId(secSignId.getUserIdId(), false, true, con);
		// Groups are reloaded in full for the current org before their details are rendered.
		List<UserGroup> fullGroups = ServiceRegistry.getInstance()
				.getUserGroupService().loadGroups(groups, this.currentOrgId());
		
		for (UserGroup group : fullGroups) {
			Map<String, Object> groupDetails = this.getGroupDetails(group, con);

			// Groups are keyed by name, so two groups with the same name leave only the last one
			// loaded.
			resultMap.put(group.getName(), groupDetails);
		}

		return resultMap;
	}

}
