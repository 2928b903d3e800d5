/*
 * Serves a dashboard endpoint for an organisation's contingent payment setup: user types, the user
 * groups mapped to them, and the payment templates (packages) attached to a user type or standing
 * alone. GET dispatches on the path to list user types, list candidate parent templates, build the
 * grouped template overview, load one user type or template, or export everything as a JSON file.
 * POST saves a user type, inserts a template or imports such a JSON export, and DELETE removes a
 * user type by name or a template by id. Each handler first checks a permission, then reads
 * request parameters through the base class, validates them here and hands persistence to services
 * obtained from the ServiceLocator, passing the session's org id to most calls. render loads an
 * HTML pattern and fills in the org's user groups as form fields.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.CntngntUserType;
import welroren.user.bo.UserGroup;

/**
 * Creates the Payment Configuration used for UserType Contingents and Regular
 * Contingents.
 */
public class ContingentPaymentConfigHandler extends LoginStepBase
{
	/**
	 * Used with matches(), so the whole parameter key must be digits: "42" matches, while "42a" or
	 * "name" do not.
	 */
	private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");

	/////////////////////
	// MIXED GET POST HANDLER
	/////////////////////

	@Override
	protected Set<Integer> getAllowedSessionTypes()
	{
		// Answers with the dashboard session type set defined in the base class.
		return DASHBOARD_SESSION_TYPES;
	}

	/**
	 * GET calls
	 */
	@Override
	protected void doGet(RequestContext req, Connection conn)
			throws SQLException, ServiceException, WorkflowException {
		// Checked before any path dispatch, so a caller without this permission gets 403 even for
		// a path that matches no route.
		if (!hasPermission("welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.getSettings"))
		{
			throw new WorkflowException("User " + session.getUserName() + " is not allowed to get the user contingent payment settings", 403);
		}

		// One-segment routes; each stores its map in responseData and returns. A segment that
		// matches none of them leaves responseData unchanged.
		if (getPathSegmentCount() == 1)
		{
			if ("usertypelist".equalsIgnoreCase(getPathSegment(0)))
			{
				try
				{
					this.responseData = buildUserTypeList();
				}
				catch (SecSignException e)
				{
					// Service failures become a 500 here, while WorkflowExceptions thrown inside
					// the builders pass through with their own status.
					throw new WorkflowException("Can't get user type list", 500, e);
				}

				return;
			}

			if ("parenttemplatelist".equalsIgnoreCase(getPathSegment(0)))
			{
				try
				{
					this.responseData = buildParentTemplateList();
				}
				catch (SecSignException e)
				{
					throw new WorkflowException("Can't get parent template list", 500, e);
				}

				return;
			}

			// Produces the file download that the POST route importjson can read back.
			if ("getjson".equalsIgnoreCase(getPathSegment(0)))
			{
				try
				{
					this.responseData = buildJsonExport();
				}
				catch (SecSignException e)
				{
					throw new WorkflowException("Can't get json", 500, e);
				}

				return;
			}

			// Grouped overview of every user type with its templates, plus a pseudo entry for
			// templates without a user type.
			if ("templates".equalsIgnoreCase(getPathSegment(0)))
			{
				try
				{
					this.responseData = buildTemplateList(conn);
				}
				catch (SecSignException e)
				{
					throw new WorkflowException("Can't get UserContingentPaymentConfiguration list", 500, e);
				}
			}
		}

		// Two-segment routes: the second segment is a user type name for usertype and a numeric
		// template id for template.
		if (getPathSegmentCount() == 2)
		{
			if ("usertype".equalsIgnoreCase(getPathSegment(0)))
			{
				try
				{
					this.responseData = loadUserTypeDetails(getPathSegment(1));
				}
				catch (SecSignException e)
				{
					throw new WorkflowException("Can't get user type details", 500, e);
				}

				return;
			}

			if ("template".equalsIgnoreCase(getPathSegment(0)))
			{
				try
				{
					// The segment is read as a Long and the lookup is scoped to the session's org.
					this.responseData = getTemplateDetails(getPathSegmentAsLong(1));
				}
				catch (SecSignException e)
				{
					throw new WorkflowException("Can't get template details", 500, e);
				}
			}
		}

	}

	/**
	 * Builds the export consumed by importJson: a map with usertypes, usergroups and templates,
	 * serialized to JSON and wrapped as a downloadable file.
	 */
	private final Map<String, Object> buildJsonExport() throws SecSignException, WorkflowException {
		UserTypeService utService = ServiceLocator.getInstance().getUserTypeService();
		UserTypeGroupService utgService = ServiceLocator.getInstance().getUserTypeGroupService();
		ContingentTemplateService ctService = ServiceLocator.getInstance().getContingentTemplateService();

		List<ContingentUserType> usertypes = utService.findByOrgId(getOrgId());
		Map<String, Object> objects = new HashMap<String, Object>();
		// A LinkedList collector keeps the order in which the service returned the user types.
		objects.put("usertypes", usertypes.stream().map(UserTypeMapper::toMap).collect(Collectors.toCollection(LinkedList<Map<String, Object>>::new)));

		List<Map<String, Object>> usergroups = new LinkedList<Map<String, Object>>();
		// Adds one single-key map per user type, keyed by its id as a string, so the import can
		// match group names to the exported id; a user type 5 with groups A and B gives
		// {"5":["A","B"]}.
		for (ContingentUserType ut : usertypes)
		{
			Map<String, Object> connections = new HashMap<String, Object>();

			List<String> userGroupNames = utgService.findGroupNames(ut.getContingentId(), false);

			connections.put(ut.getContingentId().toString(), userGroupNames);
			usergroups.add(connections);
		}

		objects.put("usergroups", usergroups);

		// Templates are written with their stored ids, parent ids and user type ids; importJson
		// later replaces all three with ids valid in the importing org.
		objects.put("templates", ctService.findAll(getOrgId()).stream().map(t -> AbstractDao.toAttributeMap(t, t.defAttributes(), false, true, true)).collect(Collectors.toCollection(LinkedList<Map<String, Object>>::new)));

		byte[] bytes = JsonUtil.toJson(objects).getBytes(StandardCharsets.UTF_8);

		// The JSON bytes are encoded as UTF-8, and the byte length is passed as the content
		// length.
		FileContent config = new FileContent(new ByteArrayInputStream(bytes), bytes.length, "UTF-8", "paymentconfig.json");

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("config", config);
		result.put("zip", Boolean.FALSE);

		return result;
	}

	/**
	 * Imports an export produced by buildJsonExport from the jsonconfig parameter. It saves the
	 * user types first, then the templates with new ids, remapping parent and user type references
	 * along the way.
	 */
	private final void importJson(RequestContext req, Connection conn) throws WorkflowException {
		try
		{
			JsonObject root = JsonParser.parse(getParameter("jsonconfig"));
			Map<String, Object> m = root.toMap();

			@SuppressWarnings("unchecked")
			List<Map<String, Object>> usertypesMaps = (List<Map<String, Object>>) m.get("usertypes");
			List<CntngntUserType> usertypes = new LinkedList<CntngntUserType>();

			for (Map<String, Object> map : usertypesMaps)
			{
				CntngntUserType ut = new CntngntUserType();
				// populate copies matching map keys onto the bean. The two flags then default to
				// FALSE, because save receives them as Booleans and the export may omit them.
				AbstractDao.populate(map, ut);

				if (ut.getUsesStarterCntgngt() == null)
					ut.setUsesStarterCntgngt(Boolean.FALSE);

				if (ut.getIsApiUser() == null)
					ut.setIsApiUser(Boolean.FALSE);

				usertypes.add(ut);
			}

			@SuppressWarnings("unchecked")
			List<Map<String, Object>> usergroups = (List<Map<String, Object>>) m.get("usergroups");

			@SuppressWarnings("unchecked")
			List<Map<String, Object>> templateMaps = (List<Map<String, Object>>) m.get("templates");
			List<CntngntTemplate> templates = new LinkedList<CntngntTemplate>();

			for (Map<String, Object> map : templateMaps)
			{
				CntngntTemplate t = new CntngntTemplate();
				AbstractDao.populate(map, t);

				// All templates are parsed and demo-price-checked before anything is saved. A demo
				// template with a non-zero price therefore aborts the import before any user type
				// is written, and its 400 is not caught below.
				validateDemoPrice(t);

				templates.add(t);
			}

			// templates without parent first, so that parent ids are already mapped
			templates.sort((a, b) -> Boolean.compare(a.getParentTemplate() != null, b.getParentTemplate() != null));

			// User types are saved before the templates, so that template links can be resolved to
			// the user types as they now exist in this org.
			UserTypeService utService = ServiceLocator.getInstance().getUserTypeService();

			for (CntngntUserType ut : usertypes)
			{
				// Looks up the usergroups entry whose key equals the user type id from the file;
				// the first matching entry supplies the group names.
				List<Map<String, Object>> groups = usergroups.stream().filter(u -> u.containsKey(ut.getId().toString())).collect(Collectors.toList());
				@SuppressWarnings("unchecked")
				List<String> userGroupNames = (List<String>) groups.get(0).get(ut.getId().toString());
				// Saves by name and does not pass the exported id, so the stored user type may end
				// up with a different id than in the file.
				utService.save(ut.getName(), ut.getTitleGerman(), ut.getTitleEnglish(), ut.getOrderby(), ut.getUsesStarterCntgngt(), ut.getIsApiUser(), userGroupNames, getOrgId());
			}

			ContingentTemplateService ctService = ServiceLocator.getInstance().getContingentTemplateService();
			// Maps the id a template had in the file to the id it carries after being saved here.
			Map<Long, Long> oldIdNewIdCorrespondence = new HashMap<Long, Long>();

			for (CntngntTemplate t : templates)
			{
				Long oldId = t.getId();

				// The template is moved to the importing org, and its id is cleared so the file's
				// id is not reused.
				t.setOrgId(getOrgId());
				t.setId(null);

				// Works because each parentless template was handled earlier in the loop. If file
				// template 10 is the parent of 11 and 10 is saved as 40, then 11's parent becomes
				// 40.
				if (t.getParentTemplate() != null)
					t.setParentTemplate(oldIdNewIdCorrespondence.get(t.getParentTemplate()));

				if (t.getCntngntUserTypeId() != null)
				{
					// Resolves the user type link by name. The file's user type id gives the name
					// from the file's usertypes list, and that name gives the user type now stored
					// for this org.
					String userTypeName = usertypes.stream().filter(u -> u.getId().equals(t.getCntngntUserTypeId())).map(CntngntUserType::getName).collect(Collectors.toList()).get(0);

					t.setCntngntUserTypeId(utService.findByName(userTypeName, getOrgId()).getId());

					ctService.update(t);
				}
				else
					ctService.findOne(t);

				// Records whatever id the template carries after the service call, so that later
				// children can find their parent.
				oldIdNewIdCorrespondence.put(oldId, t.getId());
			}
		}
		catch (JsonParseException | ColumnNotFoundException | SecSignException e)
		{
			throw new WorkflowException("Can't parse json config", 400, e);
		}
	}

	/**
	 * Lists the org's user types as id, name and API flag, for use in selection lists.
	 */
	private final Map<String, Object> buildUserTypeList() throws WorkflowException, SecSignException
	{
		List<ContingentUserType> usertypes = ServiceLocator.getInstance().getUserTypeService().findByOrgId(getOrgId());

		List<Map<String, Object>> usertypelist = new LinkedList<Map<String, Object>>();

		for (ContingentUserType usertype : usertypes)
		{
			Map<String, Object> usertypeEntry = new HashMap<String, Object>();
			usertypeEntry.put("id", usertype.getContingentId());
			usertypeEntry.put("name", usertype.getName());
			// A null API flag is reported as FALSE, so the client always receives a boolean.
			usertypeEntry.put("isapiuser", Boolean.TRUE.equals(usertype.getApiUser()) ? Boolean.TRUE : Boolean.FALSE);

			usertypelist.add(usertypeEntry);
		}

		Map<String, Object> newResult = new LinkedHashMap<String, Object>();
		newResult.put("usertypelist", usertypelist);

		return newResult;
	}

	private final Map<String, Object> buildParentTemplateList() throws WorkflowException, SecSignException
	{
		// Only monthly Stripe subscription templates are offered as parents, which matches the
		// checks createTemplate applies to a chosen parent.
		List<CntngntTemplate> allMonthlyStripeTemplates = ServiceLocator.getInstance().getContingentTemplateService().findAll(getOrgId()).stream()
			  .filter(t -> PayType.STRIPE_SUBSCRIPTION.equals(t.getCntngntPayTypeId()))
			  .filter(t -> RuntimeType.MONTHLY.equals(t.getRuntime()))
			  .collect(Collectors.toList());

		List<Map<String, Object>> parenttemplatelist = new LinkedList<Map<String, Object>>();
		for (CntngntTemplate template : allMonthlyStripeTemplates)
		{
			Map<String, Object> templateEntry = new HashMap<String, Object>();
			templateEntry.put("id", template.getId());
			templateEntry.put("name", template.getId());

			parenttemplatelist.add(templateEntry);
		}

		Map<String, Object> newResult = new LinkedHashMap<String, Object>();
		newResult.put("parenttemplatelist", parenttemplatelist);

		return newResult;

	}

	/**
	 * Loads one user type by name for the edit form. The two flags are added as strings, and the
	 * mapped groups are added as a comma-separated list of group ids.
	 */
	private final Map<String, Object> loadUserTypeDetails(String usertypename) throws WorkflowException, SecSignException
	{
		ContingentUserType usertype = ServiceLocator.getInstance().getUserTypeService().findByName(usertypename, getOrgId());
		Map<String, Object> map = UserTypeMapper.toMap(usertype);
		Boolean usesstartercntgngt = usertype.getUsesStarterContingent();
		if(null == usesstartercntgngt)
			usesstartercntgngt = Boolean.FALSE;
		// A null flag is sent as "false", so the form receives either "true" or "false".
		map.put("usesstartercntgngt", usesstartercntgngt.toString());
		Boolean isapiuser = usertype.getApiUser();
		if(null == isapiuser)
			isapiuser = Boolean.FALSE;
		map.put("isapiuser", isapiuser.toString());	

		List<String> usergroupids = ServiceLocator.getInstance().getUserTypeGroupService().findGroupNames(usertype.getContingentId(), false);

		ContactLookup contactLookup = ServiceLocator.getInstance().resolve(ContactLookup.class);
		// Group names are turned back into ids in the order the service lists them. Groups A and
		// B, where only A resolves to 17, give "17,0".
		String ugString = (String) usergroupids.stream()
			  .map(ugName -> {
				  // "0" remains in place of the id when the lookup fails; the failure is only
				  // logged, and the rest of the list is still built.
				  String id = "0";
				try {
					id = String.valueOf(contactLookup.findByName(ugName, getOrgId()).getId());
				} catch (ServiceException | SQLException e) {
					Logger.warn(e, "Can't get user group with name " + ugName);
				}
				  return id;
			})
			.collect(Collectors.joining(","));
		map.put("usergroupids", ugString);

		return map;
	}

	/**
	 * POST calls
	 */
	@Override
	protected void doPost(RequestContext req, Connection conn)
			throws SQLException, ServiceException, WorkflowException {
		// POST and DELETE both require the changeSettings permission.
		if (!hasPermission("welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.changeSettings"))
		{
			throw new WorkflowException("User " + session.getUserName() + " is not allowed to change the user contingent payment settings", 403);
		}

		// Imports a full configuration; see importJson. Any data it saved before a failure stays
		// saved.
		if ("importjson".equalsIgnoreCase(getPathSegment(0)))
		{
			importJson(req, conn);
			return;
		}

		// Saves a user type from form fields. The selected groups arrive as checkbox parameters
		// named after group ids.
		if ("usertype".equalsIgnoreCase(getPathSegment(0)))
		{
			ContactLookup contactLookup = ServiceLocator.getInstance().resolve(ContactLookup.class);

			Map<String, Object> params = getParameters();

			List<String> userGroupNames = new LinkedList<String>();
			for (Map.Entry<String, Object> p : params.entrySet())
			{
				// Only all-digit keys with the exact value "true" count: "42"="true" adds the name
				// of group 42, while "42"="false" or "name"="x" are ignored. Each id is looked up
				// within the org.
				if (NUMBER_PATTERN.matcher(p.getKey()).matches() && p.getValue().equals("true"))
				{
					userGroupNames.add(contactLookup.findById(Long.valueOf(p.getKey()), getOrgId()).getName());
				}
			}

			// Required fields are read here, after the groups, so a missing name is reported only
			// after the group lookups have run.
			CntngntUserType usertype = buildUserType();

			try
			{
				// Both API checks run before save, so an API user type without a default group, or
				// with templates not restricted to tenants, is never written.
				validateApiUserTypeGroups(usertype, userGroupNames);
				validateApiUserType(usertype, getOrgId());
				ServiceLocator.getInstance().getUserTypeService().save(usertype.getName(), usertype.getTitleGerman(), usertype.getTitleEnglish(), usertype.getOrderby(), usertype.getUsesStarterCntgngt(), usertype.getIsApiUser(), userGroupNames, getOrgId());
			}
			catch (SecSignException ex)
			{
				throw new WorkflowException("Can't insert new user type", 500, ex);
			}

			return;
		}

		// Builds and validates a template from the form, then inserts it; every validation error
		// is raised in createTemplate before the insert.
		if ("package".equalsIgnoreCase(getPathSegment(0)))
		{
			CntngntTemplate pack = createTemplate(getOrgId());

			try
			{
				ServiceLocator.getInstance().getContingentTemplateService().insert(pack);
			}
			catch (SecSignException e)
			{
				throw new WorkflowException("Can't insert new template", 500, e);
			}

			return;
		}

	}

	/**
	 * Reads and validates all template form fields and returns an unsaved template. Checks run in
	 * order: pay type against user type, currency, amounts, API visibility, parent, per-user-type
	 * uniqueness, demo rules, then price and contingents.
	 */
	private final CntngntTemplate createTemplate(Long orgId) throws WorkflowException
	{
		Long usertypeid = getLongParameter("cntngntusertypeid");
		Long paytypeid = getRequiredLong("cntngntpaytypeid");

		String name;
		String titleGerman;
		String titleEnglish;

		// A standalone package needs its own name and titles and must be a one-time payment. A
		// template attached to a user type may leave these empty but may not be one-time.
		if (usertypeid == null)
		{
			name = getRequiredString("name");
			titleGerman = getRequiredString("titlegerman");
			titleEnglish = getRequiredString("titleenglish");

			if (!paytypeid.equals(PayType.ONE_TIME))
				throw new WorkflowException("If template is not assigned to a user type, it can only be a one time payment.", 400);
		}
		else
		{
			name = getParameter("name");
			titleGerman = getParameter("titlegerman");
			titleEnglish = getParameter("titleenglish");

			if (paytypeid.equals(PayType.ONE_TIME))
				throw new WorkflowException("If template is assigned to a user type, it can only be stripe, invoice, "
					  + "or demo subscription.", 400);
		}

		String descriptionGerman = getParameter("descriptiongerman");
		String descriptionEnglish = getParameter("descriptionenglish");

		// Compared case-insensitively but stored as sent, so "EUR" passes and stays uppercase.
		String pricecurrency = getRequiredString("pricecurrency");

		if (!"eur".equalsIgnoreCase(pricecurrency) && !"usd".equalsIgnoreCase(pricecurrency))
		{
			throw new WorkflowException("only 'eur' or 'usd' is supported as currency", 400);
		}

		// Every amount is required; zero is allowed, and negatives are rejected by
		// getRequiredLong.
		Long simplesig = getRequiredLong("simplesig");
		Long advancedsig = getRequiredLong("advancedsig");
		Long advancedsealui = getRequiredLong("advancedsealui");
		Long advancedsealapi = getRequiredLong("advancedsealapi");
		Long qualifiedsealidui = getRequiredLong("qualifiedsealidui");
		Long qualifiedsealidapi = getRequiredLong("qualifiedsealidapi");
		Long qualifiedsig = getRequiredLong("qualifiedsig");
		Long qualifiedsealui = getRequiredLong("qualifiedsealui");
		Long qualifiedsealapi = getRequiredLong("qualifiedsealapi");
		Long simplermtsig = getRequiredLong("simplermtsig");
		Long advancedrmtsig = getRequiredLong("advancedrmtsig");
		Long qualifiedrmtsig = getRequiredLong("qualifiedrmtsig");
		Long qualifiedrmtseal = getRequiredLong("qualifiedrmtseal");
		Long identification = getRequiredLong("identification");
		Long sms = getRequiredLong("sms");

		// Unlimited flags are optional and stay null when absent; hasContingent treats null as not
		// unlimited.
		Boolean ulsimplesig = getBooleanParameter("ulsimplesig");
		Boolean uladvancedsig = getBooleanParameter("uladvancedsig");
		Boolean uladvancedsealui = getBooleanParameter("uladvancedsealui");
		Boolean uladvancedsealapi = getBooleanParameter("uladvancedsealapi");
		Boolean ulqualsealidui = getBooleanParameter("ulqualsealidui");
		Boolean ulqualsealidapi = getBooleanParameter("ulqualsealidapi");
		Boolean ulqualifiedsig = getBooleanParameter("ulqualifiedsig");
		Boolean ulqualifiedsealui = getBooleanParameter("ulqualifiedsealui");
		Boolean ulqualifiedsealapi = getBooleanParameter("ulqualifiedsealapi");
		Boolean ulsimplermtsig = getBooleanParameter("ulsimplermtsig");
		Boolean uladvancedrmtsig = getBooleanParameter("uladvancedrmtsig");
		Boolean ulqualifiedrmtsig = getBooleanParameter("ulqualifiedrmtsig");
		Boolean ulqualifiedrmtseal = getBooleanParameter("ulqualifiedrmtseal");
		Boolean ulidentification = getBooleanParameter("ulidentification");
		Boolean ulsms = getBooleanParameter("ulsms");

		Long priceamount = getRequiredLong("priceamount");

		Boolean deactivated = getBooleanParameter("deactivated");
		// Set only when an existing template is being edited. The uniqueness checks use it so that
		// a template does not collide with itself.
		Long templateId = getLongParameter("cntngnttemplateid");
		Long runtime = getRequiredLong("runtime");
		Long visibility = getRequiredLong("visibility");
		// Optional setup fee. Zero or absent is accepted; a negative value is rejected.
		Long setupfee = getLongParameter("setupfeeamount");
		if (setupfee != null && setupfee < 0)
		{
			throw new WorkflowException("Negative setup fee is not allowed", 400);
		}

		Long parentTemplate = getLongParameter("parenttemplate");

		if (usertypeid != null)
		{
			try
			{
				// A template for an API user type must be visible only on tenants, the same rule
				// validateApiUserType checks from the user type side.
				ContingentUserType candidate = ServiceLocator.getInstance()
					  .getUserTypeService()
					  .getUserType(usertypeid);
				if (Boolean.TRUE.equals(candidate.getApiUser())
					  && !TenantVisibilityBL.VISIBLE_ONLY_ON_TENANTS.equals(visibility))
				{
					throw new WorkflowException(localize("71000775"), 400);
				}
			}
			catch (SecSignException ex)
			{
				throw new WorkflowException("Can't check user type visibility restrictions", 400, ex);
			}
		}

		if(parentTemplate != null)
		{
			try
			{
				// The parent must exist in this org, be a monthly Stripe subscription, and belong
				// to the same user type as the child.
				CntngntTemplate p = ServiceLocator.getInstance().getContingentTemplateService().findById(parentTemplate, getOrgId());
				if(p == null)
					throw new WorkflowException("Can't find parent template", 400);

				if(!PayType.STRIPE_SUBSCRIPTION.equals(p.getCntngntPayTypeId()))
					throw new WorkflowException("Parent template must be a stripe subscription", 400);
				if(!RuntimeType.MONTHLY.equals(p.getRuntime()))
					throw new WorkflowException("Parent template must be of monthly runtime", 400);
				if(usertypeid == null)
					throw new WorkflowException("Can only set a Parent template if the child is assigned to a user type", 400);
				if(!usertypeid.equals(p.getCntngntUserTypeId()))
					throw new WorkflowException("Parent template must be of same user type as the child", 400);

				// An edited template cannot name itself as its parent.
				if(parentTemplate.equals(templateId))
					throw new WorkflowException("You can't set the parent to the child", 400);
			}
			catch(SecSignException ex)
			{
				throw new WorkflowException("Can't check parent template", 400, ex);
			}
		}

		List<CntngntTemplate> templates;
		try
		{
			// Loads the org's templates once; the uniqueness and demo checks below all filter this
			// list.
			templates = ServiceLocator.getInstance().getContingentTemplateService().findAll(getOrgId());
		}
		catch (SecSignException ex)
		{
			throw new WorkflowException("Can't check existing templates", 400, ex);
		}

		// At most one monthly Stripe subscription per user type. With template 7 stored, editing 7
		// passes, while creating a new one (templateId null) or editing 9 into this slot fails.
		if (PayType.STRIPE_SUBSCRIPTION.equals(paytypeid)
			  && RuntimeType.MONTHLY.equals(runtime))
		{
			List<CntngntTemplate> templatesWithTheSamePayment = templates.stream()
				  .filter(t -> t.getCntngntPayTypeId()
				  .equals(PayType.STRIPE_SUBSCRIPTION))
				  .filter(t -> t.getRuntime().equals(RuntimeType.MONTHLY))
				  .filter(t -> t.getCntngntUserTypeId().equals(usertypeid))
				  .collect(Collectors.toList());

			if (!templatesWithTheSamePayment.isEmpty()
				  && !templatesWithTheSamePayment.get(0).getId().equals(templateId))
				throw new WorkflowException("Can't have more than one monthly stripe sub for this user type", 400);
		}

		if (PayType.STRIPE_SUBSCRIPTION.equals(paytypeid)
			  && RuntimeType.YEARLY.equals(runtime))
		{
			// Same rule for yearly Stripe subscriptions, again comparing the templateId against
			// the first matching stored template.
			List<CntngntTemplate> templatesWithTheSamePayment = templates.stream()
				  .filter(t -> t.getCntngntPayTypeId()
				  .equals(PayType.STRIPE_SUBSCRIPTION))
				  .filter(t -> t.getRuntime().equals(RuntimeType.YEARLY))
				  .filter(t -> t.getCntngntUserTypeId().equals(usertypeid))
				  .collect(Collectors.toList());

			if (!templatesWithTheSamePayment.isEmpty()
				  && !templatesWithTheSamePayment.get(0).getId().equals(templateId))
				throw new WorkflowException("Can't have more than one yearly stripe sub for this user type", 400);
		}

		// Invoice subscriptions must be yearly, and only one is allowed per user type.
		if (PayType.INVOICE_SUBSCRIPTION.equals(paytypeid))
		{
			if (!RuntimeType.YEARLY.equals(runtime))
				throw new WorkflowException("Can't have a invoice sub which is not yearly", 400);

			List<CntngntTemplate> templatesWithTheSamePayment = templates.stream()
				  .filter(t -> t.getCntngntPayTypeId()
				  .equals(PayType.INVOICE_SUBSCRIPTION))
				  .filter(t -> t.getRuntime().equals(RuntimeType.YEARLY))
				  .filter(t -> t.getCntngntUserTypeId().equals(usertypeid))
				  .collect(Collectors.toList());

			if (!templatesWithTheSamePayment.isEmpty()
				  && !templatesWithTheSamePayment.get(0).getId().equals(templateId))
				throw new WorkflowException("Can't have more than one yearly invoice sub for this user type", 400);
		}

		// Demo templates need a user type and a monthly runtime, and the whole org may have only
		// one active demo template.
		if (PayType.DEMO_SUBSCRIPTION.equals(paytypeid))
		{
			if (usertypeid == null)
				throw new WorkflowException("A demo template must be assigned to a user type", 400);

			if (!RuntimeType.MONTHLY.equals(runtime))
				throw new WorkflowException("A demo template must use monthly runtime", 400);

			// Only stored demo templates whose deactivated flag is exactly FALSE count as active,
			// and the template being edited is excluded by id.
			boolean demoTemplateExists = templates.stream()
				  .filter(t -> t.getCntngntPayTypeId()
				  .equals(PayType.DEMO_SUBSCRIPTION))
				  .filter(t -> Boolean.FALSE.equals(t.getDeactivated()))
				  .anyMatch(t -> !Objects.equals(t.getId(), templateId));

			// Saving a demo with deactivated=true always passes. Saving it with the flag null or
			// false fails if another active demo template exists.
			if (!Boolean.TRUE.equals(deactivated) && demoTemplateExists)
				throw new WorkflowException("Can't have more than one active demo template", 400);
		}

		Long orderby = getLongParameter("orderby");

		// The id stays null for a new package, and insert receives the template as built here.
		CntngntTemplate template = new CntngntTemplate();

		template.setId(templateId);
		template.setOrgId(orgId);
		template.setName(name);
		template.setPriceAmount(priceamount);
		template.setPriceCurrency(pricecurrency);
		template.setTitleEnglish(titleEnglish);
		template.setTitleGerman(titleGerman);
		template.setDescriptionGerman(descriptionGerman);
		template.setDescriptionEnglish(descriptionEnglish);
		template.setSimpleSig(simplesig);
		template.setAdvancedSig(advancedsig);
		template.setAdvancedSealUi(advancedsealui);
		template.setAdvancedSealApi(advancedsealapi);
		template.setQualifiedSealIdUi(qualifiedsealidui);
		template.setQualifiedSealIdApi(qualifiedsealidapi);
		template.setQualifiedSig(qualifiedsig);
		template.setQualifiedSealUi(qualifiedsealui);
		template.setQualifiedSealApi(qualifiedsealapi);
		template.setSimpleRmtSig(simplermtsig);
		template.setAdvancedRmtSig(advancedrmtsig);
		template.setQualifiedRmtSig(qualifiedrmtsig);
		template.setQualifiedRmtSeal(qualifiedrmtseal);
		template.setIdentification(identification);
		template.setSms(sms);
		template.setUlSimpleSig(ulsimplesig);
		template.setUlAdvancedSig(uladvancedsig);
		template.setUlAdvancedSealUi(uladvancedsealui);
		template.setUlAdvancedSealApi(uladvancedsealapi);
		template.setUlQualSealIdUi(ulqualsealidui);
		template.setUlQualSealIdApi(ulqualsealidapi);
		template.setUlQualifiedSig(ulqualifiedsig);
		template.setUlQualifiedSealUi(ulqualifiedsealui);
		template.setUlQualifiedSealApi(ulqualifiedsealapi);
		template.setUlSimpleRmtSig(ulsimplermtsig);
		template.setUlAdvancedRmtSig(uladvancedrmtsig);
		template.setUlQualifiedRmtSig(ulqualifiedrmtsig);
		template.setUlQualifiedRmtSeal(ulqualifiedrmtseal);
		template.setUlIdentification(ulidentification);
		template.setUlSms(ulsms);
		template.setDeactivated(deactivated);
		template.setCntngntPayTypeId(paytypeid);
		template.setCntngntUserTypeId(usertypeid);
		template.setVisibility(visibility);
		template.setRuntime(runtime);
		template.setOrderby(orderby);
		template.setSetupFeeAmount(setupfee);
		template.setParentTemplate(parentTemplate);

		// These run on the finished template: the demo price may be set to 0 here, and a one-time
		// package must grant at least one contingent.
		validateDemoPrice(template);
		validateAdditionalContingents(template);

		return template;
	}

	/**
	 * Demo subscriptions must have a zero price amount.
	 *
	 * @param cntngntTemplate the template which will be created or updated
	 */
	private final void validateDemoPrice(@NotNull CntngntTemplate cntngntTemplate) throws WorkflowException
	{
		// A null argument raises NullPointerException rather than a WorkflowException.
		Objects.requireNonNull(cntngntTemplate, "Cannot validate demo template price because template is null");

		// Any pay type other than demo passes unchanged.
		if (!PayType.DEMO_SUBSCRIPTION.equals(cntngntTemplate.getCntngntPayTypeId()))
			return;

		// in case of demo subscription, set the price to 0
		if (cntngntTemplate.getPriceAmount() == null || cntngntTemplate.getPriceAmount() == 0)
			cntngntTemplate.setPriceAmount(0L);
		else
			throw new WorkflowException("A demo template must have price 0", 400);
	}

	/**
	 * One-time packages must add at least one contingent. Unlimited flags count as contingents as well.
	 *
	 * @param cntngntTemplate the template which will be created or updated
	 */
	private final void validateAdditionalContingents(@NotNull CntngntTemplate cntngntTemplate) throws WorkflowException
	{
		// A null argument raises NullPointerException; the check applies only to one-time
		// packages.
		Objects.requireNonNull(cntngntTemplate, "Cannot validate additional package contingents because template is null");

		// only one-time packages are checked
		if (!PayType.ONE_TIME.equals(cntngntTemplate.getCntngntPayTypeId()))
			return;
		
		// Passes as soon as any one of the fifteen amount/flag pairs grants something. A package
		// with only sms=3 passes; one with every amount 0 and no unlimited flag fails.
		if (hasContingent(cntngntTemplate.getSimpleSig(), cntngntTemplate.getUlSimpleSig())
			  || hasContingent(cntngntTemplate.getAdvancedSig(), cntngntTemplate.getUlAdvancedSig())
			  || hasContingent(cntngntTemplate.getQualifiedSig(), cntngntTemplate.getUlQualifiedSig())
			  || hasContingent(cntngntTemplate.getSimpleRmtSig(), cntngntTemplate.getUlSimpleRmtSig())
			  || hasContingent(cntngntTemplate.getAdvancedRmtSig(), cntngntTemplate.getUlAdvancedRmtSig())
			  || hasContingent(cntngntTemplate.getQualifiedRmtSig(), cntngntTemplate.getUlQualifiedRmtSig())
			  || hasContingent(cntngntTemplate.getQualifiedRmtSeal(), cntngntTemplate.getUlQualifiedRmtSeal())
			  || hasContingent(cntngntTemplate.getAdvancedSealUi(), cntngntTemplate.getUlAdvancedSealUi())
			  || hasContingent(cntngntTemplate.getAdvancedSealApi(), cntngntTemplate.getUlAdvancedSealApi())
			  || hasContingent(cntngntTemplate.getQualifiedSealIdUi(), cntngntTemplate.getUlQualSealIdUi())
			  || hasContingent(cntngntTemplate.getQualifiedSealIdApi(), cntngntTemplate.getUlQualSealIdApi())
			  || hasContingent(cntngntTemplate.getQualifiedSealUi(), cntngntTemplate.getUlQualifiedSealUi())
			  || hasContingent(cntngntTemplate.getQualifiedSealApi(), cntngntTemplate.getUlQualifiedSealApi())
			  || hasContingent(cntngntTemplate.getSms(), cntngntTemplate.getUlSms())
			  || hasContingent(cntngntTemplate.getIdentification(), cntngntTemplate.getUlIdentification()))
		{
			return;
		}

		throw new WorkflowException("At least one contingent must be selected.", 400);
	}

	/**
	 * True if the unlimited flag is TRUE or the amount is positive: (0, null) gives false, (5,
	 * null) gives true, (null, TRUE) gives true.
	 */
	private final boolean hasContingent(@Nullable Long contingentAmount, @Nullable Boolean unlimitedFlag)
	{
		return Boolean.TRUE.equals(unlimitedFlag) || (contingentAmount != null && contingentAmount > 0);
	}

	/**
	 * For an API user type that already exists under this name, rejects the save if any of its
	 * templates is visible anywhere other than only on tenants. New or non-API user types pass.
	 */
	private final void validateApiUserType(@NotNull CntngntUserType userType, @NotNull Long orgId)
		  throws WorkflowException, SecSignException
	{
		Objects.requireNonNull(userType, "Cannot validate API user type templates because userType is null");
		Objects.requireNonNull(orgId, "Cannot validate API user type templates because orgId is null");

		if (!Boolean.TRUE.equals(userType.getIsApiUser()))
			return;

		// Matches by name among the org's user types, because the user type built from the form
		// carries no id.
		ContingentUserType persistedUserType = ServiceLocator.getInstance()
			  .getUserTypeService()
			  .findByOrgId(orgId)
			  .stream()
			  .filter(candidate -> userType.getName().equals(candidate.getName()))
			  .findFirst()
			  .orElse(null);

		if (persistedUserType == null || persistedUserType.getId() == null)
			return;

		// A single template with any other visibility value is enough to block the save.
		boolean hasRestrictedTemplate = ServiceLocator.getInstance()
			  .getContingentTemplateService()
			  .findTemplatesByUserType(persistedUserType.getId(), orgId)
			  .stream()
			  .anyMatch(template -> !TenantVisibilityBL.VISIBLE_ONLY_ON_TENANTS.equals(template.getVisibility()));

		if (hasRestrictedTemplate)
		{
			throw new WorkflowException(localize("71000776"), 400);
		}
	}

	/**
	 * An API user type must include at least one group that ApiBindingRegistry resolves to an API
	 * binding. Non-API user types skip the check, and for them an empty list is fine.
	 */
	private final void validateApiUserTypeGroups(@NotNull CntngntUserType userType,
		  @NotNull List<String> userGroupNames) throws WorkflowException
	{
		Objects.requireNonNull(userType, "Cannot validate API user type group mapping because userType is null");
		Objects.requireNonNull(userGroupNames, "Cannot validate API user type group mapping because userGroupNames is null");

		if (!Boolean.TRUE.equals(userType.getIsApiUser()))
			return;

		if (ApiBindingRegistry.findByUserGroups(userGroupNames) != null)
			return;

		throw new WorkflowException("API user type '" + userType.getName()
			  + "' has no API default user group. Select at least one default user group annotated with "
			  + "@APIDefaultUserGroup.", 400);
	}

	/**
	 * Builds a user type from the required form fields. The two optional flags default to FALSE
	 * when they are absent.
	 */
	@NotNull
	private final CntngntUserType buildUserType() throws WorkflowException
	{
		CntngntUserType usertype = new CntngntUserType();
		usertype.setName(getRequiredString("name"));
		usertype.setTitleGerman(getRequiredString("titlegerman"));
		usertype.setTitleEnglish(getRequiredString("titleenglish"));
		usertype.setOrderby(getRequiredLong("orderby"));
		Boolean usesStarterCntgngt = getBooleanParameter("usesstartercntgngt");
		usertype.setUsesStarterCntgngt(usesStarterCntgngt != null ? usesStarterCntgngt : Boolean.FALSE);
		Boolean isApiUser = getBooleanParameter("isapiuser");
		usertype.setIsApiUser(isApiUser != null ? isApiUser : Boolean.FALSE);
		return usertype;
	}

	/**
	 * Whitespace-only values count as missing, and the returned value is trimmed: "  Gold " yields
	 * "Gold".
	 */
	private final String getRequiredString(String paramName) throws WorkflowException
	{
		String value = getParameter(paramName);
		if (value == null || value.trim().isEmpty())
			throw new WorkflowException("Parameter \"" + paramName + "\" is not set", 400);

		return value.trim();
	}

	/**
	 * Accepts zero and positive values only. A missing value, a negative value or a non-numeric
	 * value each gives a 400 that names the parameter.
	 */
	private final Long getRequiredLong(String paramName) throws WorkflowException
	{
		try
		{
			Long value = getLongParameter(paramName);
			if (value == null)
				throw new WorkflowException("Parameter \"" + paramName + "\" is not set", 400);

			if (value < 0)
				throw new WorkflowException("Parameter \"" + paramName + "\" is negative", 400);

			return value;
		}
		catch (NumberFormatException nfe)
		{
			throw new WorkflowException("Parameter \"" + paramName + "\" is not a number", 400, nfe);
		}
	}

	/**
	 * DELETE calls
	 */
	@Override
	protected void doDelete(RequestContext req, Connection conn)
			throws SQLException, ServiceException, WorkflowException {
		// Deletion requires the same changeSettings permission as POST.
		if (!hasPermission("welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.changeSettings"))
		{
			throw new WorkflowException("User " + session.getUserName() + " is not allowed to change the user contingent payment settings", 403);
		}

		if ("usertype".equalsIgnoreCase(getPathSegment(0)))
		{
			// User types are deleted by their name, taken from the second path segment.
			String usertype = getPathSegment(1);

			try
			{
				ServiceLocator.getInstance().getUserTypeService().deleteByName(usertype, getOrgId());
			}
			catch (SecSignException e)
			{
				throw new WorkflowException("Can't delete user type", 500, e);
			}

			return;
		}

		if ("template".equalsIgnoreCase(getPathSegment(0)))
		{
			Long templateId = getPathSegmentAsLong(1);
			try
			{
				ServiceLocator.getInstance().getContingentTemplateService().deleteById(templateId, getOrgId());
			}
			catch (SecSignException e)
			{
				// The service's own message is passed on to the caller with the 500.
				throw new WorkflowException(e.getMessage(), 500, e);
			}

			return;
		}

	}

	/**
	 * Renders the configuration page. Requests with exactly one path segment get null and no page.
	 */
	@Override
	public StringBuilder render()
	{
		StringBuilder buf = null;


		if (getPathSegmentCount() == 1)
		{

			return buf;
		}


		// Loads the HTML pattern; the user group list is then filled into its token.
		buf = getHelpPage();
		// The user type form offers the org's groups, each as the field named after its ID that
		// saving a user type reads.
		Map<String, Object> usergroups = new LinkedHashMap<String, Object>();
		RequestContext context = RequestContext.getCurrent();
		Connection conn = null;
		try
		{
			// Opens a connection just for this query and closes it in finally. On an SQL error it
			// logs and renders the page with whatever groups were read before the failure.
			conn = context.openConnection();
			for (UserGroup group : DaoFactory.getDao(UserGroupDao.class).listByOrgId(conn, getOrgId()))
			{
				// Keyed by group id as a string, with the group name as the value shown.
				usergroups.put(group.getId().toString(), Map.of("name", group.getName()));
			}
		}
		catch (SQLException e)
		{
			Logger.error(e, "Can't get the user groups of org " + getOrgId());
		}
		finally
		{
			context.closeConnection(conn);
		}
		// Replaces the %usergroupsitem% token with the rendered list, using the usertypegroup item
		// pattern.
		StringUtils.replaceTokens(buf, Map.of("%usergroupsitem%", renderList(usergroups, "usertypegroup", false)));
		return buf;
	}


	/**
	 * Builds the overview map keyed by user type id as a string. Each entry holds the mapped user
	 * type, its sorted templates and its group count, plus a NOUSERTYPE entry for standalone
	 * packages.
	 */
	private final Map<String, Object> buildTemplateList(Connection conn) throws SecSignException, WorkflowException
	{
		Logger.info("Get the list of CntngntUserType and CntngntTemplate");

		List<ContingentUserType>  usertypes = ServiceLocator.getInstance().getUserTypeService().findByOrgId(getOrgId());
		List<CntngntTemplate> packages = ServiceLocator.getInstance().getContingentTemplateService().findAll(getOrgId());
		UserTypeGroupService utgService =  ServiceLocator.getInstance().getUserTypeGroupService();

		Map<String, Object> newResult = new LinkedHashMap<String, Object>();



		for (ContingentUserType usertype : usertypes)
		{
			Map<String, Object> usertypeMap = UserTypeMapper.toMap(usertype);

			// Only templates whose user type id equals this user type's id are included.
			usertypeMap.put("templates", packages.stream()
				  .filter(p -> p.getCntngntUserTypeId() != null && p.getCntngntUserTypeId().equals(usertype.getContingentId()))
				  .sorted((p1,p2)-> {
					   Long a = p1.getCntngntPayTypeId();
					   Long b = p2.getCntngntPayTypeId();

						if(a.equals(b))
						{
							a = p1.getRuntime();
							b = p2.getRuntime();
						}

						return (a != null ? a.intValue() : 0) - (b != null ? b.intValue() : 0);
					} )
				  .map(this::templateToMap).collect(Collectors.toList()));

			// The group count is sent as a string.
			usertypeMap.put("usergroupcount", String.valueOf(utgService.countByUserType(usertype.getContingentId())));

			newResult.put(usertype.getContingentId().toString(), usertypeMap);
		}

		// Standalone packages are sorted by orderby, with null sorted as 0.
		List<Map<String, Object>> packageMap = packages.stream()
			  .filter(p -> p.getCntngntUserTypeId() == null)
			  .sorted((p1,p2)-> {
				  	Long a = p1.getOrderby();
					Long b = p2.getOrderby();

					return (a != null ? a.intValue() : 0) - (b != null ? b.intValue() : 0);
			} )
			  .map(this::templateToMap)
			  .collect(Collectors.toList());

		// The NOUSERTYPE pseudo entry is added only when at least one standalone package exists,
		// and it carries fixed German and English titles.
		if (!packageMap.isEmpty())
		{
			Map<String, Object> usertypeMap = new HashMap<>();
			usertypeMap.put("name", "NOUSERTYPE");
			usertypeMap.put("titlegerman", "Zusatzpakete ohne Benutzertyp");
			usertypeMap.put("titleenglish", "Additional packages without user type");
			usertypeMap.put("templates", packageMap);
			newResult.put("NOUSERTYPE", usertypeMap);
		}

		return newResult;
	}

	/**
	 * Turns a template into its display attributes and adds a productname built from pay type,
	 * runtime and visibility.
	 */
	private final Map<String, Object> templateToMap(CntngntTemplate p)
	{
		Map<String, Object> packageMap;
		try
		{
			packageMap = ServiceLocator.getInstance()
				  .getUserContingentManager()
				  .buildTemplateAttributes(p, getLanguage(), getOrgId());
		}
		catch (WorkflowException ex)
		{
			// Wrapped unchecked because this method is used as a stream mapper, which cannot throw
			// WorkflowException.
			throw new RuntimeException(ex);
		}

		// Reads, for example, "<pay type> - <runtime> - <visibility> (ID:12)", each part coming
		// from that type's display helper.
		String productName = PayType.toDisplayName(p.getCntngntPayTypeId()) + " - "
			  + RuntimeType.toDisplayName(p.getRuntime()) + " - "
			  + TenantVisibilityBL.describe(p.getVisibility())
			  + " (ID:" + p.getId() + ")";
		packageMap.put("productname", productName);
		return packageMap;
	}

	/**
	 * Loads the page pattern that render fills with the user group list.
	 */
	private final StringBuilder getHelpPage()
	{

		StringBuilder buf = loadPattern("apps/user-contingents/usercontingentpaymentconfig.html");

		return buf;
	}

	/**
	 * Looks up the template within the org and returns the same attribute map that templateToMap
	 * uses, without the productname.
	 */
	private final Map<String, Object> getTemplateDetails(@NotNull Long cntngntTemplateId)
		  throws WorkflowException, SecSignException
	{
		CntngntTemplate template = ServiceLocator.getInstance().getContingentTemplateService()
			  .findById(cntngntTemplateId, getOrgId());
		return ServiceLocator.getInstance().getUserContingentManager().buildTemplateAttributes(template, getLanguage(), getOrgId());
	}

}
