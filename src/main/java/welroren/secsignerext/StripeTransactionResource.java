/*
 * Serves Stripe transaction records to the dashboard. GET returns one of four things: the caller's
 * own completed transactions, the org and tenant list, one transaction's details, or a filtered
 * and paged search. POST rechecks one transaction against Stripe, and DELETE removes transactions
 * by id. The GET branches fill the inherited responseData map, and render() later reads that same
 * map and picks a template from the keys the branch left in it, so a GET branch must run before
 * render(). Access depends on two permission names and is limited to the session org plus the
 * child orgs from OrgManager.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeSub;
import welroren.mobile.bo.StripeTA;
import welroren.mobile.bo.StripeTACntngnt;

public class StripeTransactionResource extends LoginStepBase
{	
	/**
	 * Get the codes supported by this resource.
	 * @return The resource allowed codes
	 */
	@Override
	protected Set<Integer> getAllowedSessionTypes()
	{
		return DASHBOARD_SESSION_TYPES;
	}

	/**
	 * Handle the HTTP request.
	 * @param context The RequestContext
	 * @param connection A DB Connection
	 * @throws WorkflowException
	 */
	@Override
	protected void doGet(RequestContext context, Connection connection) throws WorkflowException
	{		
		// Callers without the list permission get no error. They fall back to their own completed
		// transactions, marked by the owntransactions key, which render() checks first.
		if (!hasPermission("welroren.secsignid.rest.v2.StripeTransaction.getTransactions"))
		{
			try
			{
				responseData.put("owntransactions", Boolean.TRUE);				
				responseData.put("list", buildTransactionList(context, connection));		
			}
			catch (WorkflowException | SQLException | ValidationException | SecSignException ex)
			{
				throw new WorkflowException("Can't get transaction list", 500, ex);
			}
			return;
		}
		
		// A single segment "orgs" must be matched before the generic one-segment case below, which
		// would treat the segment as a transaction id.
		if (getPathSegmentCount() == 1 && "orgs".equals(getPathSegment(0)))
		{
			responseData = Collections.singletonMap("orglist", OrgTenantHelper.getOrgAndTenantIdsWithShortnames(getOrgId(), connection));
			return;
		}

		// Any other single segment is a transaction id. With no segment or with several, the
		// request becomes a search driven by query parameters.
		if (getPathSegmentCount() == 1)
		{
			try
			{
				responseData = buildTransactionDetails(context, connection);
			}
			catch (SQLException | ServiceException | SecSignException ex)
			{
				throw new WorkflowException("Can't get transaction details", 500, ex);
			}
			return;
		}
	
		try
		{
			responseData = searchTransactions(context, connection);
		}
		catch (WorkflowException | SQLException | ValidationException | SecSignException ex)
		{
			throw new WorkflowException("Can't get transaction list", 500, ex);
		}
	}
	
	@Override
	protected void doPost(RequestContext context, Connection connection) throws SQLException, ServiceException, WorkflowException
	{
		// Rechecking needs the same permission as listing. A request without exactly one path
		// segment passes this check and then does nothing.
		if (!hasPermission("welroren.secsignid.rest.v2.StripeTransaction.getTransactions"))
		{
			throw new WorkflowException("User " + session.getUserName() + " is not allowed to update the Stripe transactions", 403);
		}
		
		if (getPathSegmentCount() ==  1)
		{
			try
			{
				recheckTransaction(connection);
			}
			catch (SQLException | ServiceException | SecSignException ex)
			{
				throw new WorkflowException("Can't update transaction details", 500, ex);
			}
		}
	}
	
	@Override
	protected void doDelete(RequestContext context, Connection connection) throws SQLException, ServiceException, WorkflowException
	{
		if (!hasPermission("welroren.secsignid.rest.v2.StripeTransaction.deleteTransactions"))
		{
			throw new WorkflowException("User " + session.getUserName() + " is not allowed to delete the Stripe transactions", 403);
		}
		
		// Deletion is limited to the session org and its child orgs, and the DAO receives this
		// list with each id.
		List<Long> orgIds = OrgManager.getChildOrgIds(getOrgId());
		orgIds.add(getOrgId());

		// The segment may hold several comma-separated ids, so "12,15" deletes 12 and then 15. A
		// non-numeric entry makes Long.valueOf throw NumberFormatException after the ids before it
		// are already deleted.
		String[] stripeTaIds = getPathSegment(0).split(",");

		StripeTaDao stripeTaDao = ServiceLocator.getInstance().resolve(StripeTaDao.class);

		for (String stripeTaIdId : stripeTaIds)
		{
			stripeTaDao.deleteStripeTa(orgIds, Long.valueOf(stripeTaIdId));
		}
	}
	
	/**
	 * Render the content of the resource to a StringBuilder.
	 * @return a StringBuilder containing the resource content
	 */
	@Override
	public StringBuilder render()
	{
		// The owntransactions key marks the own-list view, whose rows are nested under "list"
		// instead of filling responseData directly.
		if (responseData.containsKey("owntransactions"))
		{
			return renderList((Map<String, Object>) responseData.get("list"), "stripetransactionuser", true);
		}
		// A single segment other than "orgs" means buildTransactionDetails filled responseData.
		// The org list and search results both go through the generic list renderer.
		if (getPathSegmentCount() == 1 && !"orgs".equals(getPathSegment(0)))
		{
			return renderDetails();
		}
		return renderList(responseData, "stripetransaction", true);
	}
		
	/**
	 * Get user transaction list
	 * @param context The RequestContext
	 * @param connection A DB Connection
	 * @throws WorkflowException
	 * @throws SQLException
	 * @throws ValidationException
	 * @throws SecSignException
	 */
	private final Map<String, Object> buildTransactionList(final RequestContext context, final Connection connection)
		throws WorkflowException, SQLException, ValidationException, SecSignException
	{
		final Long useridid = session.getUserId().getId();
		Objects.requireNonNull(useridid, "UserIdId is null");
		Logger.info("Get the list of Stripe Transactions for userIdId " + useridid);

		// Only transactions of the logged-in user inside the session org are read here.
		final List<StripeTA> stripeTransactions = ServiceLocator.getInstance().resolve(StripeTaDao.class).findCompletedTransactions(useridid, getOrgId());
		final Map<String, Object> resultMap = new LinkedHashMap<>();
		for (StripeTA stripeTransaction : stripeTransactions)
		{
			// Paid transactions without a payment intent are shown as succeeded.
			if (stripeTransaction.getPaymentIntentId() == null && "paid".equals(stripeTransaction.getPaymentStatus()))
			{
				stripeTransaction.setPaymentIntentStatus("succeeded");
			}
			// The map is built after the status override so the row shows "succeeded". It goes
			// into resultMap before pricestring and title exist; those are added later to this
			// same map object.
			final Map<String, Object> boMap = toMap(stripeTransaction);
			// Rows are keyed by id string, and the LinkedHashMap keeps the DAO's order.
			resultMap.put(stripeTransaction.getId().toString(), boMap);

			// Get the price and the contingents for the view
			List<StripeTACntngnt> stripeTaContingents = ServiceLocator.getInstance().resolve(StripeTaContingentDao.class).getContingents(stripeTransaction.getId());
			String pricestring = null;
			String title = null;
			if (!stripeTaContingents.isEmpty())
			{
				// Get the price from all the contingents of the order
				int totalPrice = stripeTaContingents.stream().mapToInt(cntngnt -> cntngnt.getPriceAmount().intValue()).sum();
				// Prices are summed as ints, and the currency is taken from the first contingent
				// only. For example, amounts 1000 and 500 give one formatted price of 1500.
				pricestring = StripeApi.formatPrice(totalPrice, stripeTaContingents.get(0).getPriceCurrency());
				// Create a title with all the ordered contingents
				title = stripeTaContingents.stream()
						.map(cntngnt->("de".equalsIgnoreCase(getLanguage()) ? cntngnt.getTitleGerman() : cntngnt.getTitleEnglish()))
						.collect(Collectors.joining(", "));
			}
			
			// Get the subscription for the transaction
			StripeSub stripeSub = ServiceLocator.getInstance().getStripeSubRepository().getByStripeTaId(stripeTransaction.getId());
			if (stripeSub != null)
			{
				// The subscription price is appended after the contingent prices, while
				// "Subscription" goes in front of the title. Contingents "A" and "B" plus a
				// subscription give the title "Subscription, A, B". With neither, both values stay
				// null.
				String subPrice = StripeApi.formatPrice(stripeSub.getAmountTotal().intValue(), stripeSub.getCurrency());
				pricestring = (pricestring == null) ? subPrice : pricestring + ", " + subPrice;
				title = (title == null) ? "Subscription" : "Subscription, " + title;
			}
			
			boMap.put("pricestring", pricestring);
			boMap.put("title", title);
		}
		return resultMap;
	}	
	
	/**
	 * Get the list of the Stripe transactions matching the request filters
	 * @param context The RequestContext
	 * @param connection A DB Connection
	 * @return a map of the found transactions
	 * @throws WorkflowException 
	 * @throws SQLException 
	 * @throws ValidationException 
	 * @throws SecSignException 
	 */
	private final Map<String, Object> searchTransactions(final RequestContext context, final Connection connection)
		throws WorkflowException, SQLException, ValidationException, SecSignException
	{
		// This repeats the check in doGet, so the search is refused with 403 whichever path
		// reaches it.
		if (!hasPermission("welroren.secsignid.rest.v2.StripeTransaction.getTransactions"))
		{
			throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to get list of stripe transactions.", 403);
		}
		Logger.info("Get the list of Stripe Transactions.");
		
		// Get all query filter parameters from the URL
		
		StripeTA taFilter = new StripeTA();
		// Each filter property is set straight from its query parameter, and an absent parameter
		// gives null. The "fulfilled" parameter is stored through setPendingSync.
		taFilter.setPendingSync(getBooleanParameter("fulfilled"));
		taFilter.setPaymentType(getLongParameter("paymentType"));
		taFilter.setPaymentStatus(getParameter("paymentStatus"));
		
		taFilter.setUserName(getParameter("userName"));
		
		taFilter.setStripeObjectId(getParameter("checkoutSessionId"));
		taFilter.setStripeObjectStatus(getParameter("checkoutSessionStatus"));
		
		// Start date
		Date fromDate = null;
		final String fromDateString = getParameter("dateCreatedBegin");
		if (null != fromDateString)
		{
			try
			{
				// A malformed date is reported as 400 rather than the 500 used for other failures.
				fromDate = parseDate(fromDateString);
			}
			catch (ParseException ex)
			{
				throw new WorkflowException("Could not parse the specified dateCreatedBegin date to filter Stripe Transactions", 400, ex);
			}
		}
		
		// End date
		Date toDate = null;
		final String toDateString = getParameter("dateCreatedEnd");
		if (null != toDateString)
		{
			try
			{
				toDate = parseDate(toDateString);
			}
			catch (ParseException ex)
			{
				throw new WorkflowException("Could not parse the specified dateCreatedEnd date to filter Stripe Transactions", 400, ex);
			}
		}
		
		// Create a BO filter
		if (null != toDate)
		{
			// Two bounds go into one dateCreated condition, and a lone bound gets its own operator
			// code. With neither bound, no date condition is added.
			if (null != fromDate)
			{
				taFilter.addCondition("dateCreated", 10, fromDate, toDate);
			}
			else
			{
				taFilter.addCondition("dateCreated", 9, toDate);
			}
		}
		else
		{
			if (null != fromDate)
			{
				taFilter.addCondition("dateCreated", 7, fromDate);
			}
		}
		// Newest first. This ordering is cleared again before counting.
		taFilter.setOrderBy("dateCreated DESC");
		
		Long reqOrgId = getLongParameter("org");
		
		// The child org ids of the session org decide which orgs the caller may filter on.
		List<Long> tenantIdList = OrgManager.getChildOrgIds(getOrgId());

		if (reqOrgId == null)
		{
			// No specific organization is requested, filter with the tenants of this implicit parent org id
			if (tenantIdList.isEmpty())
			{
				// Without tenants the filter is the single session org. Otherwise the host id is
				// appended to the child list, and the whole list becomes one orgId condition.
				taFilter.setOrgId(getOrgId());
			}
			else
			{
				// Also include the host org.
				tenantIdList.add(getOrgId());

				// Add orgid list filter
				taFilter.addCondition("orgId", 12, tenantIdList);
			}
		}
		else
		{
			// An explicit org must be the session org or one of its children, otherwise 403. For
			// example, with children [7, 9], org=9 passes and org=8 fails.
			if (!reqOrgId.equals(getOrgId()) && !tenantIdList.contains(reqOrgId))
			{
				throw new WorkflowException("The orgid " + reqOrgId + " is not allowed for this user.", 403);
			}

			// Add orgid filter
			taFilter.setOrgId(reqOrgId);
		}

		// Add pagination filter
		Long startIndex = getStartIndex();
		// The page size is fixed at 50 and never read from the request. The offset is the start
		// index, or 0 when none is given.
		final Long sizeparam = 50L;
		taFilter.setLimit(sizeparam.longValue());
		if (null != startIndex)
		{
			taFilter.setOffset(startIndex.longValue());
		}
		else
		{
			taFilter.setOffset(0L);
		}
		
		final List<StripeTA> stripeTransactions = ServiceLocator.getInstance().resolve(StripeTaDao.class).findMatching(taFilter);

		// Process the Stripe transactions found
		Map<String, Object> resultMap = new LinkedHashMap<>();
		for (StripeTA stripeTransaction : stripeTransactions)
		{
			// Search rows are the plain attribute maps, without the pricestring and title fields
			// of the own-list view.
			Map<String, Object> boMap = toMap(stripeTransaction);
			resultMap.put(stripeTransaction.getId().toString(), boMap);
		}
		
		// Count all matches without pagination and ordering
		taFilter.setLimit(0L);
		taFilter.setOrderBy(null);
		taFilter.setOffset(0L);

		long overallResultCount = ServiceLocator.getInstance().resolve(StripeTaDao.class).countMatches(taFilter);

		// More complete filter info using the standard REST extended output
		if (!isHtmlRequest())
		{
			// This metadata shares the map with the rows, whose keys are numeric id strings, so
			// the names don't clash. HTML requests omit it, and resultListStartIndex stays null
			// when no start index was given.
			resultMap.put("overallResultCount", overallResultCount);
			resultMap.put("resultListMaxLen", sizeparam);
			resultMap.put("resultListStartIndex", startIndex);
		}
		return resultMap;
	}

	/**
	 * Get the details of the Stripe Transaction
	 * @param context The RequestContext
	 * @param connection A DB Connection
	 * @return a map containing the transaction details
	 * @throws java.sql.SQLException
	 * @throws welroren.secsignerext.ServiceException
	 * @throws welroren.secsignerext.WorkflowException
	 */
	private final Map<String, Object> buildTransactionDetails(final RequestContext context, final Connection connection)
		throws SQLException, ServiceException, WorkflowException, SecSignException
	{
		final Long stripeTaId = getPathSegmentAsLong(0);
		// A null id throws NullPointerException here, before any database lookup.
		Objects.requireNonNull(stripeTaId, "Stripe Transaction ID is null");
		final StripeTA stripeTransaction = ServiceLocator.getInstance().resolve(StripeTaDao.class).getById(stripeTaId);
		// A transaction outside the session org and its tenants is refused with a generic "Unknown
		// ID" 400. The actual org mismatch goes only to the log.
		if (!OrgTenantHelper.isSameOrgOrTenant(getOrgId(), stripeTransaction.getOrgId()))
		{
			Logger.error("The host org id " + getOrgId() + " does not match the BO orgid " + stripeTransaction.getOrgId());
			throw new WorkflowException("Unknown ID", 400);
		}

		// Full details need both the list permission and that the request context counts the
		// session org as the current user's org.
		boolean showFullDetails = hasPermission("welroren.secsignid.rest.v2.StripeTransaction.getTransactions") && context.isOrgOfCurrentUser(getOrgId(), connection);
		
		final Map<String, Object> resultMap = new HashMap<>();
		// Non-HTML responses get dates as epoch milliseconds, while HTML keeps Date objects for
		// the template.
		Map<String, Object> stripeTaMap = !isHtmlRequest() ? toDetailMap(stripeTransaction) : toMap(stripeTransaction);
		
		if (!showFullDetails)
		{
			// The id, orgid and useridid entries are dropped before the map is stored, so neither
			// the JSON output nor the HTML renderer sees them.
			removeRestrictedFields(stripeTaMap);
		}

		resultMap.put("stripeta", stripeTaMap);
		// The flag is stored so that renderDetails can decide the same way later without checking
		// permissions again.
		resultMap.put("showfulldetails", showFullDetails);
		
		// Add the StripeTACntngnt list if it exists
		List<StripeTACntngnt> stripeTaContingents = ServiceLocator.getInstance().resolve(StripeTaContingentDao.class).getContingents(stripeTaId);
		if (!stripeTaContingents.isEmpty())
		{
			resultMap.put("usercontingents", stripeTaContingents.stream().map(cntngnt->toMap(cntngnt)).collect(Collectors.toList()));
		}
		
		// Add the StripeSub id if a subscription exists
		StripeSub stripeSub  = ServiceLocator.getInstance().getStripeSubRepository().getByStripeTaId(stripeTaId);
		if (stripeSub != null)
		{
			// Only the subscription id is stored, and renderSubscription later builds its fragment
			// from that id alone.
			resultMap.put("stripesub",  stripeSub.getId());
		}
		
		return resultMap;
	}
	
	private final void recheckTransaction(final Connection connection) throws SQLException, ServiceException, WorkflowException, SecSignException
	{
		final Long stripeTaId = getPathSegmentAsLong(0);
		Objects.requireNonNull(stripeTaId, "Stripe Transaction ID is null");
		final StripeTaDao stripeTaDao = ServiceLocator.getInstance().resolve(StripeTaDao.class);
		final StripeTA stripeTransaction = stripeTaDao.getById(stripeTaId);
		
		// Allow parent organizations to recheck transactions of their tenant organizations.
		if (!getOrgId().equals(stripeTransaction.getOrgId()))
		{
			// Besides its own transactions, the session org may recheck those of the child orgs
			// OrgManager lists. Anything else is refused like an unknown id.
			List<Long> tenantIdList = OrgManager.getChildOrgIds(getOrgId());
			if (!tenantIdList.contains(stripeTransaction.getOrgId()))
			{
				Logger.error("The host org id " + getOrgId() + " does not match the BO orgid " + stripeTransaction.getOrgId());
				throw new WorkflowException("Unknown ID", 400);
			}
		}

		// Recheck the invoice or checkout session at Stripe.
		final String objectId = stripeTransaction.getStripeObjectId();
		// Ids starting with "in_" are fetched as invoices, and every other id is fetched as a
		// Checkout Session.
		if (objectId.startsWith("in_"))
		{
			Logger.info("Manual StripeTA recheck for Invoice " + objectId + " on org " + stripeTransaction.getOrgId()
					+ ", user " + stripeTransaction.getUserIdId() + ", fulfilled: " + stripeTransaction.isFulfilled() + '.');
			final JsonObject invoice = StripeApi.getInvoice(objectId, stripeTransaction.getOrgId());
			// A paid invoice that is not yet fulfilled is queued for fulfillment. Any other
			// combination only refreshes the local record from the fetched invoice. Status is
			// compared case-sensitively here, but case-insensitively for Checkout Sessions below.
			if ("paid".equals(invoice.getString("status")) && !stripeTransaction.isFulfilled())
			{
				Logger.info("Invoice " + invoice.getString("id") + " is paid and StripeTA " + stripeTransaction.getId() + " is not fulfilled. Adding invoice to fulfillment queue.");
				StripeFulfillmentQueue.offerFulfillment(invoice.getString("id"), false, connection);
			}
			else
			{
				Logger.info("Invoice " + invoice.getString("id") + " has status " + invoice.getString("status") + " or StripeTA " + stripeTransaction.getId() + " is already fulfilled. Updating local StripeTA status only.");
				stripeTaDao.updateFromStripeObject(invoice, null, null);
			}
		}
		else
		{
			Logger.info("Manual StripeTA recheck for Checkout Session " + objectId + " on org " + stripeTransaction.getOrgId()
					+ ", user " + stripeTransaction.getUserIdId() + ", fulfilled: " + stripeTransaction.isFulfilled() + '.');
			final JsonObject checkoutSession = StripeApi.getCheckoutSession(objectId, stripeTransaction.getOrgId());
			if ("complete".equalsIgnoreCase(checkoutSession.getString("status")) && !stripeTransaction.isFulfilled())
			{
				Logger.info("Checkout Session " + checkoutSession.getString("id") + " is complete and StripeTA " + stripeTransaction.getId() + " is not fulfilled. Adding checkout session to fulfillment queue.");
				StripeFulfillmentQueue.offerFulfillment(checkoutSession.getString("id"), false, connection);
			}
			else
			{
				Logger.info("Checkout Session " + checkoutSession.getString("id") + " has status " + checkoutSession.getString("status") + " or StripeTA " + stripeTransaction.getId() + " is already fulfilled. Updating local StripeTA status only.");
				stripeTaDao.updateFromStripeObject(checkoutSession, null, null);
			}
		}
	}
	
	/** The entity's attributes under their lower-case names, with "id". */
	@NotNull
	private static Map<String, Object> toMap(@NotNull Entity entity)
	{
		return AbstractDao.toAttributeMap(entity, entity.defAttributes(), false, true, true);
	}

	/** As {@link #toMap}, with dates as milliseconds since 1970. */
	@NotNull
	private static Map<String, Object> toDetailMap(@NotNull StripeTA stripeTransaction)
	{
		Map<String, Object> map = toMap(stripeTransaction);
		// Only Date values change: a dateCreated Date becomes its getTime() long, and other
		// entries stay as they were.
		map.replaceAll((key, value) -> value instanceof Date ? ((Date) value).getTime() : value);
		return map;
	}

	/** The entries as HTML-escaped "%key%" placeholders. */
	@NotNull
	private static Map<String, String> toRenderMap(@NotNull Map<String, Object> values)
	{
		Map<String, String> placeholders = toPlaceholderMap(values);
		// Only the values passed in are escaped here. Entries that callers add afterwards, such as
		// the orgid anchor or pricestring, are written as given.
		placeholders.replaceAll((key, value) -> StringUtils.escapeHtml(value));
		return placeholders;
	}

	private final StringBuilder renderDetails()
	{
		// This reads the map that buildTransactionDetails stored under "stripeta", so it only
		// works after a detail GET.
		StringBuilder sb = loadPattern("pattern/pattern_stripetransaction_details.html");
		
		Map<String, Object> stripeTaMap = (Map<String, Object>) responseData.get("stripeta");

		Map<String, String> patternMap = toRenderMap(stripeTaMap);
		
		if (canShowFullDetails())
		{
			// The anchor is built from the already escaped org id value.
			patternMap.put("%orgid%", "<a href=\"/rest/v1/Organization/" + patternMap.get("%orgid%") + "\">" + patternMap.get("%orgid%") + "</a>");
		}
		else
		{
			// Here the orgid entry may be missing, because removeRestrictedFields dropped it. Only
			// the full-details branch reads it.
			StringUtils.removeSection(sb, "%full-stripe-details%");
		}
		
		// paymenttype must be a Long in the map, and StripeTATypeBL turns its int value into a
		// display name.
		patternMap.put("%paymenttype%", StringUtils.escapeHtml(StripeTATypeBL.typeName(((Long) stripeTaMap.get("paymenttype")).intValue())));
		patternMap.put("%paymentcontent%", renderPaymentContent());
		
		// liveenv must be present and Boolean, because unboxing null throws. It chooses between
		// the live and the test dashboard payments base.
		if ((boolean) stripeTaMap.get("liveenv"))
		{
			patternMap.put("%paymentsintenturl%", "https://dashboard.stripe.com/payments/");
		}
		else
		{
			patternMap.put("%paymentsintenturl%", "https://dashboard.stripe.com/test/payments/");
		}
		
		StringUtils.replaceTokens(sb, patternMap, false);
		return sb;
	}

	private final void removeRestrictedFields(@NotNull Map<String, Object> stripeTaMap)
	{
		Objects.requireNonNull(stripeTaMap, "Cannot remove restricted Stripe details because stripeTaMap is null");
		stripeTaMap.remove("id");
		stripeTaMap.remove("orgid");
		stripeTaMap.remove("useridid");
	}

	private final boolean canShowFullDetails()
	{
		// Only an explicit Boolean.TRUE counts, so a missing key gives false.
		return Boolean.TRUE.equals(responseData.get("showfulldetails"));
	}

	@NotNull
	private final String renderPaymentContent()
	{
		StringBuilder sb = new StringBuilder();
		
		// The subscription fragment, if any, comes before the contingent fragments in the output.
		Long stripeSubId = (Long) responseData.get("stripesub");
		if (stripeSubId != null)
		{
			sb.append(renderSubscription(stripeSubId));
		}
		
		List<Map> stripeTaUserContingentMaps = (List<Map>) responseData.get("usercontingents");
		// With no contingents the result is just the subscription fragment, or an empty string
		// when neither exists.
		if (stripeTaUserContingentMaps == null || stripeTaUserContingentMaps.isEmpty())
		{
			return String.valueOf(sb); 
		}
		for (Map stripeTaUserContingentMap : stripeTaUserContingentMaps)
		{
			sb.append(renderUserContingent(stripeTaUserContingentMap));
		}
		return String.valueOf(sb);
	}
	
	@NotNull
	private final String renderSubscription(@NotNull Long stripeSubId)
	{
		Objects.requireNonNull(stripeSubId, "Can't render StripeSub because subid is null");
		StringBuilder sb = loadPattern("pattern/pattern_stripetransaction_details_subscription.html");
		
		Map<String, String> patternMap = new HashMap<>();
		patternMap.put("%id%", stripeSubId.toString());
		// Only %id% is replaced in the subscription template.
		StringUtils.replaceEverywhere(sb, patternMap);
		return String.valueOf(sb);
	}

	@NotNull
	private final String renderUserContingent(@NotNull final Map<String, Object> stripeTaCntngntMap)
	{
		Objects.requireNonNull(stripeTaCntngntMap, "Can't render StripeTACntngnt because bo is null");
		StringBuilder sb = loadPattern("pattern/pattern_stripetransaction_details_user_contingent.html");

		// This starts from every escaped contingent attribute, then adds the title for the current
		// language and the formatted price.
		Map<String, String> patternMap = toRenderMap(stripeTaCntngntMap);

		// Language "de" in any case selects the German title, and anything else selects English. A
		// missing title becomes the text "null" through String.valueOf.
		final Object contingentTitle = "de".equalsIgnoreCase(getLanguage())?
				stripeTaCntngntMap.get("titlegerman")
				: stripeTaCntngntMap.get("titleenglish");
		patternMap.put("%contingenttitle%",  StringUtils.escapeHtml(String.valueOf(contingentTitle)));
		
		// priceamount must be a Long, and it is narrowed to int for formatPrice. A value like 2500
		// stays 2500, but values outside the int range wrap.
		String pricestring = StripeApi.formatPrice((int)(long) stripeTaCntngntMap.get("priceamount"), (String)stripeTaCntngntMap.get("pricecurrency"));
		patternMap.put("%pricestring%", pricestring);
		
		// For each listed field whose value is numeric zero, the template section
		// %hide-zero-<field>% is removed; for example, sms = 0 removes %hide-zero-sms%. Null or
		// non-numeric values keep their section.
		for (String property : new String[]{
			"priceamount",
			"simplesig",
			"advancedsig",
			"advancedsealui",
			"advancedsealapi",
			"qualifiedsealidui",
			"qualifiedsealidapi",
			"qualifiedsig",
			"qualifiedsealui",
			"qualifiedsealapi",
			"simplermtsig",
			"advancedrmtsig",
			"qualifiedrmtsig",
			"qualifiedrmtseal",
			"identification",
			"sms"
		})
		{
			Object val = stripeTaCntngntMap.get(property);
			if (val instanceof Number && ((Number) val).longValue() == 0L)
			{
				StringUtils.removeSection(sb, "%hide-zero-"+property+"%");
			}
		}
		
		StringUtils.replaceEverywhere(sb, patternMap);
		return String.valueOf(sb);
	}
}
