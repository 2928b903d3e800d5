/*
 * Serves the user-contingent payment endpoint. GET lists monthly user-type templates and one-time
 * package templates, reports the caller's contingent, subscription, tenant and open-workflow
 * state, and handles the Stripe return pages. POST either opens a Stripe customer portal, starts a
 * demo, or turns a cart into a Stripe Checkout session, a subscription update or a direct invoice.
 * doPost takes a per-org-and-user lock in paymentsInProgress and releases it in a finally block,
 * then purchasePackages runs parseCart, findTemplate, the tenant and subscription checks, builds
 * line items, and records StripeTA rows and a UcPayLog entry. Payment-action URLs are cached in
 * paymentActionCache for 30 seconds, and render picks an HTML pattern by path and fills it from
 * the responseData that doGet built.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.StripeConfig;
import welroren.mobile.bo.StripeSub;
import welroren.mobile.bo.StripeTA;
import welroren.mobile.bo.UcPayLog;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UsrCntngntAssign;
import welroren.user.bo.UsrCntngntPckg;

public class UserContingentPayment extends LoginStepBase
{
  /**
   * Keys of the form orgId:userId for purchases currently running in doPost. The set is static and
   * concurrent, so a second POST by the same user on the same org gets a 409 until the first
   * request's finally block removes the key, even when it arrives on another thread.
   */
  private static final Set<String> paymentsInProgress = ConcurrentHashMap.newKeySet();
  /**
   * Stripe payment-action URLs keyed by buildCacheKey. Each entry, including one holding a null
   * URL, is valid for 30 seconds. Expired entries are only swept when an insert pushes the map
   * past 1000 entries.
   */
  private static final Map<String, CacheEntry> paymentActionCache = new ConcurrentHashMap<>();
  /**
   * The only top-level request names parseCart accepts. Any other name rejects the whole purchase
   * with 400. The four underscore-prefixed agreement flags must be booleans when present, and
   * storePaymentLog reads them again.
   */
  private static final Set<String> allowedParameters = Collections.unmodifiableSet(
    new HashSet<>(Arrays.asList("cart", "_purchaseidempotencykey", "_agbagreed", "_avvagreed", "_withdrawalstartagreed", "_withdrawallossagreed"))
  );

  @Override
  protected Set<Integer> getAllowedSessionTypes()
  {
    return DASHBOARD_SESSION_TYPES;
  }

  /**
   * Dispatches on the path. The single segments usertemplates, onetimetemplates,
   * usercontingentinfo and paymentaction replace responseData with a fresh map. Success,
   * ItemsChanged and Failure add to the existing map for render to use. A licence without both
   * payment flags gets a 400 before anything is read.
   */
  @Override
  protected void doGet(RequestContext secService, Connection dbConn) throws SQLException, ServiceException, WorkflowException
  {
    if (secService.getLicence().hasPayment() && secService.getLicence().hasPaymentUsercontingents())
    {
      // A missing config or a null liveEnv value means Stripe cannot be used. A non-null value is
      // what purchasePackages passes on as the live-environment flag.
      boolean licenseTslActive = true;
      StripeConfig stripeConfig = ServiceLocator.getInstance().getStripeConfigService().getStripeConfig(getOrgId());
      if (stripeConfig == null)
      {
        Logger.info("Stripe is not configured");
        licenseTslActive = false;
      }
      else if (stripeConfig.getLiveEnv() == null)
      {
        Logger.info("Stripe is disabled");
        licenseTslActive = false;
      }

      // When Stripe is off, only the two template listings are short-circuited.
      // usercontingentinfo, paymentaction and the return pages still run. This test must come
      // before the template branches, or they would query templates regardless.
      if (licenseTslActive == false
          && hasPathSegments()
          && getPathSegmentCount() == 1
          && ("usertemplates".equals(getPathSegment(0)) || "onetimetemplates".equals(getPathSegment(0))))
      {
        // Put into the existing map under the same key the template branches use, so the page sees
        // an empty list rather than a missing key.
        responseData.put("templates", new LinkedList<>());
        return;
      }

      if (hasPathSegments() && getPathSegmentCount() == 1 && "usertemplates".equals(getPathSegment(0)))
      {
        // Plain assignment, so anything already in responseData is discarded rather than merged.
        responseData = getUserTemplates(dbConn);
        return;
      }

      if (hasPathSegments() && getPathSegmentCount() == 1 && "onetimetemplates".equals(getPathSegment(0)))
      {
        responseData = getOneTimeTemplates(dbConn);
        return;
      }

      if (hasPathSegments() && getPathSegmentCount() == 1 && "usercontingentinfo".equals(getPathSegment(0)))
      {
        responseData = getContingentInfo(dbConn);
        return;
      }

      if (hasPathSegments() && getPathSegmentCount() == 1 && "paymentaction".equals(getPathSegment(0)))
      {
        responseData = getPaymentActionMap();
        return;
      }

      // With no path segments nothing is loaded here, and render then serves the overview page.
      if (!hasPathSegments())
      {
        return;
      }
      else if ("Success".equalsIgnoreCase(getPathSegment(0)) && getPathSegmentCount() >= 2) // Payment Success, show status of payment in responseValues
      {
        // Checked before the result is read because handleMigratedUser logs the session out. When
        // it returns true, responseData already holds the redirect and finish is not called.
        if (handleMigratedUser(secService, dbConn))
        {
          return; //User will be redirected to new org and then we'll delete the session therefore nothing needs to be stored in the new session
        }
        try
        {
          // getCheckoutResult throws a 400 unless exactly one StripeTA matches this org, this user
          // and the checkout session id from the second segment. An unknown or foreign id
          // therefore never yields a status.
          responseData.putAll(getCheckoutResult(getPathSegment(1), dbConn));
          responseData.putIfAbsent("paymentintstatus", "Processing"); //Otherwise use the one from invoice
        }
        catch (SecSignException e)
        {
          throw new WorkflowException("Can't get stripe transaction", 500, e);
        }

        // Only reached after the lookup succeeded; a failed lookup throws before finish.
        finish();
      }
      else if ("ItemsChanged".equalsIgnoreCase(getPathSegment(0)) && getPathSegmentCount() >= 1) // Items changed after payment
      {
        if (handleMigratedUser(secService, dbConn))
        {
          return; //User will be redirected to new org and then we'll delete the session therefore nothing needs to be stored in the new session
        }
        finish();
        // The invoice id is the stripeinvoiceid query parameter that purchasePackages appends to
        // its ItemsChanged redirect. When it is absent, getPaymentActionUrl asks for the user's
        // latest action under the "latest" cache key.
        String paymentActionUrl = getPaymentActionUrl(getParameter("stripeinvoiceid"));
        if (paymentActionUrl != null)
        {
          responseData.put("paymentactionurl", paymentActionUrl);
        }
      }
      else if ("Failure".equalsIgnoreCase(getPathSegment(0))) // Payment failed
      {
        //Nothing to do here ATM
      }
    }
    else
    {
      // Reached only when the licence lacks payment or payment user contingents. Every GET path,
      // including the template listings, is then refused.
      throw new WorkflowException("Stripe is disabled in the licence", 400);
    }
  }

  /**
   * Builds the flags the payment page uses to decide what the user may buy. Defaults are written
   * first so every key is present when the user has no contingent assignment. Subscription,
   * user-type, invoice and tenant lookups follow, and a SecSignException from them becomes a 500.
   * The open-workflow check runs last and fails with a WorkflowException that carries no status
   * code.
   */
  private final Map<String, Object> getContingentInfo(@NotNull Connection dbConn) throws SQLException, ServiceException, WorkflowException
  {
    Objects.requireNonNull(dbConn, "dbConn is null");
    Objects.requireNonNull(session.getUserId().getId(), "session user id is null");

    Map<String, Object> result = new HashMap<>();

    result.put("isguestincontingent", Boolean.FALSE);
    result.put("isguestincontingentadmin", "");
    result.put("contingentnotconfirmed", Boolean.FALSE);

    String agbUrl = localize("71000821");
    // A blank localization, or the literal placeholder text, counts as no URL, so the page gets an
    // empty string instead of a dead link.
    result.put("agburl", StringUtils.isEmpty(agbUrl) || "overwrite-with-url-in-custom-layout".equals(agbUrl) ? "" : agbUrl);

    String avvUrl = localize("71000822");
    result.put("avvurl", StringUtils.isEmpty(avvUrl) || "overwrite-with-url-in-custom-layout".equals(avvUrl) ? "" : avvUrl);

    UsrCntngntAssign usrCntngntAssign = DaoFactory.getDao(UsrCntngntAssignBl.class).findByUserIdId(session.getUserId().getId(), dbConn);
    if (usrCntngntAssign != null)
    {
      UserContingent usrContingent = DaoFactory.getDao(UserContingentBl.class).findById(usrCntngntAssign.getUserContingentId(), dbConn);
      // Checked before the admin comparison, so an unconfirmed assignment never reports the user
      // as a guest.
      if (!usrCntngntAssign.getConfirmed())
      {
        result.put("contingentnotconfirmed", Boolean.TRUE);
      }
      else if (!usrContingent.getAdmin().equals(session.getUserId().getId()))
      {
        // Looked up only for a confirmed member whose contingent admin is another user. The
        // admin's login name is what the page shows.
        String adminName = DaoFactory.getDao(SecSignIdLookup.class).findByUserIdId(usrContingent.getAdmin(), dbConn).getSecSignId();
        result.put("isguestincontingent", Boolean.TRUE);
        result.put("isguestincontingentadmin", adminName);
      }
    }

    StripeSubRepository subRepository = ServiceLocator.getInstance().getStripeSubRepository();
    try
    {
      // True whenever getByUserId returns a row; the subscription status is not checked here.
      result.put("userhassub", subRepository.getByUserId(session.getSecSignId().getUserId()) != null);
      result.put("userTypeAssigned", ServiceLocator.getInstance().getPaymentUserInfoService().getUserTypeId(session.getSecSignId().getUserId(), getOrgId()));
      result.put("hasinvoiceusertypes", hasInvoiceUserTypes(session.getSecSignId(), dbConn));
      boolean tenant = OrgManager.isTenant(getOrgId(), dbConn);
      result.put("istenant", tenant);
      // On a tenant, resolveTenantAccess supplies admin status, whether this user may pay, and who
      // owns the tenant's open subscription. On the main org every user may pay and there is no
      // owner.
      if (tenant)
      {
        TenantAccess tenantInfo = resolveTenantAccess(dbConn, subRepository);
        result.put("istenantadmin", tenantInfo.getTenantAdmin());
        result.put("tenantpaymentallowed", tenantInfo.getPaymentAllowed());
        result.put("tenantpaymentsubowner", tenantInfo.getSubOwner());
      }
      else
      {
        result.put("istenantadmin", Boolean.FALSE);
        result.put("tenantpaymentallowed", Boolean.TRUE);
        result.put("tenantpaymentsubowner", "");
      }
    }
    catch (SecSignException e)
    {
      throw new WorkflowException("Can't get stripe sub", 500, e);
    }

    // Starts as true and becomes false if either count is positive. Both queries run even when the
    // first one already found something, so both counts get logged.
    result.put("noopenworkflows", true);
    // Built as Long values so the set matches the Set<Long> that the signer query takes.
    Set<Long> excludedStates = Arrays.stream(new int[]{1, 2, 6, 7}).mapToObj(Long::valueOf)
      .collect(Collectors.toSet());
    try
    {
      // Counts active signer entries for this user only, passed as a one-element id set.
      long activeSigners = ServiceLocator.getInstance().getWflPfStepSignerQueries()
        .findActiveByUserIdsAndPortfolioStates(Collections.singleton(session.getSecSignId().getUserId()), excludedStates).size();
      if (activeSigners > 0)
      {
        result.put("noopenworkflows", false);
        Logger.info("There are " + activeSigners + " active Workflows/Signers for this user");
      }
      // Counts active portfolios started by the user, separately from those where the user is a
      // signer.
      long activeStarted = DaoFactory.getDao(WorkflowPortfolioService2.class).countActiveByUserId(session.getSecSignId().getUserId(), dbConn);
      if (activeStarted > 0)
      {
        result.put("noopenworkflows", false);
        Logger.info("There are " + activeStarted + " active PFs started by this user");
      }
    }
    catch (SecSignException | ValidationException e)
    {
      throw new WorkflowException("Can't get active workflows", e);
    }

    return result;
  }

  /**
   * Returns an empty map when Stripe reports no pending action, so the client can test for the
   * key. The null invoice id makes buildCacheKey use "latest", and the lookup asks for the user's
   * most recent action rather than one invoice's.
   */
  @NotNull
  private final Map<String, Object> getPaymentActionMap() throws WorkflowException
  {
    Map<String, Object> result = new HashMap<>();
    String url = getPaymentActionUrl((String) null);
    if (url != null)
    {
      result.put("paymentactionurl", url);
    }
    return result;
  }

  /**
   * Decides who may pay on a tenant. The caller must belong to the tenant admin group. If the
   * tenant already has a subscription that is not canceled, only that subscription's owner may
   * pay. Example: admin A with no open subscription gets paymentAllowed true, while admin B gets
   * false, with subOwner set to A's user name, while A owns an active one. When several open
   * subscriptions exist, the first one in listByOrgId order decides.
   */
  private final TenantAccess resolveTenantAccess(@NotNull Connection dbConn, @NotNull StripeSubRepository stripeSubRepository) throws ServiceException, SQLException, SecSignException
  {
    Objects.requireNonNull(dbConn, "dbConn is null");
    Objects.requireNonNull(stripeSubRepository, "stripeSubRepository is null");

    Long tenantOrgId = getOrgId();
    Long currentUserId = session.getSecSignId().getUserId();
    Long tenantAdminGroupId = DaoFactory.getDao(UserGroupDao.class).getTenantAdminGroupId(tenantOrgId, dbConn);
    // A tenant without an admin group yields false without a membership lookup.
    boolean tenantAdmin = tenantAdminGroupId != null && DaoFactory.getDao(UserGroupDao.class).hasUserStepAccess(currentUserId, tenantAdminGroupId, dbConn);
    StripeSub tenantStripeSub = stripeSubRepository.listByOrgId(tenantOrgId).stream()
      .filter(stripeSub -> !"canceled".equals(stripeSub.getStatus()))
      .findFirst()
      .orElse(null);
    boolean hasAccess = tenantAdmin && (tenantStripeSub == null || currentUserId.equals(tenantStripeSub.getUserId()));
    // Defaults to an empty string so subOwner is never null, as the TenantAccess constructor
    // requires.
    String subUser = "";
    if (tenantStripeSub != null && tenantStripeSub.getUserName() != null)
    {
      subUser = tenantStripeSub.getUserName();
    }
    return new TenantAccess(tenantAdmin, hasAccess, subUser);
  }

  /**
   * Lists user types for the org, or for the parent org when called on a tenant. For each user
   * type it looks for the single active template that is monthly-paid with a monthly runtime. It
   * relabels that template with the type's name and titles and adds API, bought and tenant-admin
   * flags. A type with zero or several matching templates is only logged and left out, so the page
   * offers only unambiguous choices.
   */
  private final Map<String, Object> getUserTemplates(Connection dbConn) throws ServiceException, WorkflowException
  {
    Objects.requireNonNull(dbConn, "dbConn is null");
    Long orgId = getOrgId();
    boolean tenant;
    if (OrgManager.isTenant(orgId, dbConn))
    {
      // Tenants read user types and templates from their parent org. buildTemplateAttributes below
      // still receives the tenant's own getOrgId.
      orgId = OrgManager.getParentOrgId(orgId, dbConn);
      tenant = true;
    }
    else
    {
      tenant = false;
    }
    List<ContingentUserType> userTypes;
    List<CntngntTemplate> allTemplates;
    try
    {
      userTypes = ServiceLocator.getInstance().getUserTypeService().findByOrgId(orgId);
      allTemplates = ServiceLocator.getInstance().getContingentTemplateService().findAll(orgId);
    }
    catch (SecSignException e)
    {
      throw new WorkflowException("Can't get data from db to render templates", e);
    }
    Set<Long> boughtUserTypeIds;
    try
    {
      // Used only to set the isbought flag on each template; a SQL failure is reported as a 500.
      boughtUserTypeIds = getBoughtUserTypeIds(dbConn);
    }
    catch (SQLException e)
    {
      throw new WorkflowException("Can't get bought user types for current contingent", 500, e);
    }
    List<Map<String, Object>> result = new LinkedList<>();
    for (ContingentUserType userType : userTypes)
    {
      // On a tenant, templates restricted to the parent org are dropped as well. Deactivation, pay
      // type and runtime must all match for a template to count.
      List<CntngntTemplate> templates = allTemplates.stream()
        .filter(cntngntTemplate -> userType.getContingentId().equals(cntngntTemplate.getCntngntUserTypeId()))
        .filter(cntngntTemplate -> cntngntTemplate.getDeactivated().equals(Boolean.FALSE))
        .filter(cntngntTemplate -> cntngntTemplate.getCntngntPayTypeId().equals(PayType.MONTHLY))
        .filter(cntngntTemplate -> cntngntTemplate.getRuntime().equals(RuntimeType.MONTHLY))
        .filter(cntngntTemplate -> !tenant || !Objects.equals(cntngntTemplate.getVisibility(), TenantVisibilityBL.VISIBLE_ONLY_ON_PARENT))
        .collect(Collectors.toList());
      // The setters change the template object that the service returned. findTemplate applies the
      // same relabelling, so the name shown here is the cart key that a POST must send back.
      if (templates.size() == 1)
      {
        templates.get(0).setName(userType.getName());
        templates.get(0).setTitleEnglish(userType.getTitleEnglish());
        templates.get(0).setTitleGerman(userType.getTitleGerman());
        Map<String, Object> attributeMap = ServiceLocator.getInstance().getUserContingentManager().buildTemplateAttributes(templates.get(0), getLanguage(), getOrgId());
        // A null API flag is reported as false, so the page always gets a Boolean.
        attributeMap.put("isapiuser", Boolean.TRUE.equals(userType.getApiUser()) ? Boolean.TRUE : Boolean.FALSE);
        attributeMap.put("isbought", boughtUserTypeIds.contains(userType.getContingentId()));
        if (userType.getApiUser())
        {
          List<String> apiGroups;
          try
          {
            apiGroups = ServiceLocator.getInstance().getUserTypeGroupService()
              .findGroupNames(userType.getContingentId(), false);
          }
          catch (SecSignException e)
          {
            throw new WorkflowException("Can't get user groups for API user type " + userType.getName(), 500, e);
          }
          List<ApiBindingRegistry.ResolvedApiBinding> apiBindings = ServiceLocator.getInstance().getUserContingentManager()
            .getApiDefaultUserGroups(userType.getName(), apiGroups);
          // Requires getApiDefaultUserGroups to return at least one binding. The first binding
          // supplies the single openApiSpecUrl.
          ApiBindingRegistry.ResolvedApiBinding firstBinding = apiBindings.get(0);
          attributeMap.put("packageKey", ServiceLocator.getInstance().getUserContingentManager().buildCompositePackageKey(apiBindings));

          List<String> specUrls = new ArrayList<>();
          // Collects one spec URL per binding whose spec exists, looked up by the binding's first
          // user group name or by its package key. openApiSpecUrls lists only those bindings.
          for (ApiBindingRegistry.ResolvedApiBinding binding : apiBindings)
          {
            String packageKey = binding.getPackageKey();
            if (isOpenApiSpecAvailable(Objects.requireNonNull(binding.getFirstUserGroup()), packageKey))
            {
              specUrls.add("/rest/v2/UserContingentApiPackage/spec/" + packageKey);
            }
          }
          boolean openApiAvailable = !specUrls.isEmpty();
          attributeMap.put("openApiSpecAvailable", openApiAvailable);
          if (openApiAvailable)
          {
            attributeMap.put("openApiSpecUrl", "/rest/v2/UserContingentApiPackage/spec/" + firstBinding.getPackageKey());
            attributeMap.put("openApiSpecUrls", specUrls);
          }
        }
        result.add(attributeMap);
        try
        {
          // The tenant-admin flag goes on the map just appended, so every listed template gets it,
          // API type or not.
          result.get(result.size() - 1).put("isTenantAdmin", ServiceLocator.getInstance().getUserTypeService().isTenantAdmin(userType.getContingentId()));
        }
        catch (SecSignException e)
        {
          throw new WorkflowException("Can't get if templates is for a tenant admin", e);
        }
      }
      else if (templates.size() > 1)
      {
        Logger.warn("There are " + templates.size() + " monthly Stripe Sub Templates for User Type " + userType.getName());
      }
      else
      {
        Logger.info("There are no monthly Stripe Sub Templates for User Type " + userType.getName());
      }
    }
    Map<String, Object> singleMap = new HashMap<>();
    singleMap.put("templates", result);
    return singleMap;
  }

  /**
   * Collects the user-type ids that the user's managed contingent already holds through valid
   * packages. Demo packages, packages without a user type and packages with a null or non-positive
   * quantity are ignored. Without a managed contingent the set is empty, so every isbought flag is
   * false.
   */
  private final @NotNull Set<Long> getBoughtUserTypeIds(@NotNull Connection dbConn) throws SQLException
  {
    Objects.requireNonNull(dbConn, "dbConn is null");
    UserContingent userContingent = DaoFactory.getDao(UserContingentBl.class).getManagedContingent(session.getSecSignId(), dbConn);
    if (userContingent == null)
    {
      return Collections.emptySet();
    }
    return DaoFactory.getDao(UserContingentPackageDao.class).findValidPackages(userContingent.getId(), dbConn).stream()
      .filter(usrCntngntPckg -> usrCntngntPckg.getCntngntUserTypeId() != null)
      .filter(usrCntngntPckg -> !PayType.DEMO.equals(usrCntngntPckg.getCntngntPayTypeId()))
      .filter(usrCntngntPckg -> usrCntngntPckg.getUserTypeQuantity() != null)
      .filter(usrCntngntPckg -> usrCntngntPckg.getUserTypeQuantity().longValue() > 0)
      .map(UsrCntngntPckg::getCntngntUserTypeId)
      .collect(Collectors.toSet());
  }

  /**
   * Lists active one-time templates that belong to no user type, read from the parent org on a
   * tenant. Unlike getUserTemplates, it does not filter by tenant visibility;
   * checkTemplatePurchasable enforces visibility only when a purchase is made.
   */
  private final Map<String, Object> getOneTimeTemplates(Connection dbConn) throws ServiceException, WorkflowException
  {
    Objects.requireNonNull(dbConn, "dbConn is null");
    Long orgId = getOrgId();
    if (OrgManager.isTenant(orgId, dbConn))
    {
      orgId = OrgManager.getParentOrgId(orgId, dbConn);
    }
    List<CntngntTemplate> allTemplates;
    try
    {
      allTemplates = ServiceLocator.getInstance().getContingentTemplateService().findAll(orgId);
    }
    catch (SecSignException e)
    {
      throw new WorkflowException("Can't get data from db to render templates", e);
    }
    List<Map<String, Object>> result = new LinkedList<>();
    List<CntngntTemplate> templates = allTemplates.stream()
      .filter(cntngntTemplate -> cntngntTemplate.getCntngntUserTypeId() == null)
      .filter(cntngntTemplate -> cntngntTemplate.getDeactivated().equals(Boolean.FALSE))
      .filter(cntngntTemplate -> cntngntTemplate.getCntngntPayTypeId().equals(PayType.ONE_TIME))
      .sorted((template1, template2) ->
      {
        Long orderby1 = template1.getOrderby();
        Long orderby2 = template2.getOrderby();
        // A null orderby sorts as 0. Example: orderby values 3, null and 1 come out in the order
        // null, 1, 3.
        return (orderby1 != null ? orderby1.intValue() : 0) - (orderby2 != null ? orderby2.intValue() : 0);
      })
      .collect(Collectors.toList());
    if (!templates.isEmpty())
    {
      for (CntngntTemplate template : templates)
      {
        result.add(ServiceLocator.getInstance().getUserContingentManager().buildTemplateAttributes(template, getLanguage(), getOrgId()));
      }
    }
    Map<String, Object> singleMap = new HashMap<>();
    singleMap.put("templates", result);
    return singleMap;
  }

  /**
   * True when the resolver has a spec file named after the user group, or a spec for the package
   * key. The package lookup only runs when the file lookup returns false.
   */
  static boolean isOpenApiSpecAvailable(@NotNull String yamlFileName, @NotNull String packageKey) throws WorkflowException
  {
    Objects.requireNonNull(yamlFileName, "yamlFileName is null");
    Objects.requireNonNull(packageKey, "packageKey is null");
    return ServiceLocator.getInstance().getApiSpecResolver().hasSpecFile(yamlFileName) || ServiceLocator.getInstance().getApiSpecResolver().hasSpecForPackage(packageKey);
  }

  /**
   * customerportal is handled before the licence check and before the lock. It needs only an
   * existing Stripe customer id and answers 403 when the user has none. Every other POST requires
   * both licence flags and user contingents enabled in the Stripe config, then holds the
   * orgId:userId lock while the demo or purchase runs.
   */
  @Override
  protected void doPost(RequestContext secService, Connection dbConn) throws SQLException, ServiceException, WorkflowException
  {
    if (getPathSegmentCount() == 1 && "customerportal".equals(getPathSegment(0)))
    {
      String stripeCustomerId;
      try
      {
        stripeCustomerId = ServiceLocator.getInstance().getPaymentUserInfoService().getStripeCustomerId(session.getSecSignId().getUserId(), getOrgId());
      }
      catch (SecSignException e)
      {
        throw new WorkflowException("Can't get stripeCustomerId for user", 500, e);
      }
      if (stripeCustomerId == null)
      {
        throw new WorkflowException("You didn't buy anything on Stripe yet.", 403);
      }

      Logger.info("Generating Stripe Customer Portal URL for SecSign ID " + session.getLoggedInSecSignId() + " with StripeCustomerId " + stripeCustomerId);
      // The portal's return URL points back to this endpoint on the same org.
      responseData.put("customerportalurl", StripeApi.createCustomerPortalUrl(stripeCustomerId, UrlBuilder.buildUrl(getOrgId(), "/rest/v2/UserContingentPayment"), getOrgId()));

      return;
    }

    if (secService.getLicence().hasPayment() && secService.getLicence().hasPaymentUsercontingents())
    {
      if (!ServiceLocator.getInstance().getStripeConfigService().isUserContingentsEnabled(getOrgId()))
      {
        throw new WorkflowException("user contingents use case is disabled in the stripe config", 400);
      }

      // The lock is scoped to one org and one user, so the same user on two orgs, or two users on
      // one org, can pay at the same time.
      String paymentLockKey = getOrgId() + ":" + session.getSecSignId().getUserId();
      // add returns false when the key is already present, which makes check-and-claim one atomic
      // step on the concurrent set.
      if (!paymentsInProgress.add(paymentLockKey))
      {
        throw new WorkflowException("There is already a payment in progress for this user.", 409);
      }

      try
      {
        if (getPathSegmentCount() == 1 && "Demo".equalsIgnoreCase(getPathSegment(0)))
        {
          // Get active Demo or register for one and note the time how long it'll be active
          UsrCntngntPckg demoPackage = ServiceLocator.getInstance().getUserContingentManager().getActiveDemoPackage(session.getSecSignId(), getOrgId());
          // The demo log uses the literal "demo" as cart and carries no Stripe ids or flags.
          storePaymentLog("demo", null, null, null, null, null, null, null);
          responseData.put("demoactive", Boolean.TRUE);
          // Reports when the active or newly registered demo package stops being valid.
          responseData.put("demoexpiresat", demoPackage.getNotValidAfter());
          finish();
        }
        else
        {
          purchasePackages(secService, dbConn);
        }
      }
      finally
      {
        // Released in finally, so an exception from any check or Stripe call does not leave the
        // user locked out of further purchases.
        paymentsInProgress.remove(paymentLockKey);
      }
    }
    else
    {
      throw new WorkflowException("Payment is disabled in the licence", 400);
    }
  }

  /**
   * Turns the cart into a Stripe charge. It parses the cart, checks tenant rights and the Stripe
   * config, resolves each template and tallies the quantities. It then applies the invoice,
   * migration and API rules, builds line items, picks a reusable subscription and gets or creates
   * the Stripe customer. Only after that does it call Stripe. A rejection before the Stripe call
   * leaves Stripe untouched. After the call, StripeTA rows, fulfillment queue entries and a
   * UcPayLog row record the result, and responseData gets a sendredirect URL.
   */
  private final void purchasePackages(@NotNull RequestContext secService, @NotNull Connection dbConn) throws SQLException, ServiceException, WorkflowException
  {
    Objects.requireNonNull(secService, "secService is null");
    Objects.requireNonNull(dbConn, "dbConn is null");
    if (hasPathSegments())
    {
      throw new WorkflowException("no path parameters are expected", 400);
    }
    Map<String, Object> requestValues = getParameters();
    // An empty body fails here before parseCart reports a missing cart.
    if (requestValues.isEmpty())
    {
      throw new WorkflowException("no user types or one times packages given to buy", 400);
    }

    // Entries come back in request order with Long quantities; an invalid cart fails before any
    // tenant or Stripe check.
    Map<String, Object> paramMap = parseCart(requestValues);

    boolean tenant = OrgManager.isTenant(getOrgId(), dbConn);

    StripeSubRepository stripeSubRepository = ServiceLocator.getInstance().getStripeSubRepository();

    if (tenant)
    {
      TenantAccess tenantInfo;
      try
      {
        tenantInfo = resolveTenantAccess(dbConn, stripeSubRepository);
      }
      catch (SecSignException e)
      {
        throw new WorkflowException("Can't check tenant payment access", 500, e);
      }
      if (!tenantInfo.getTenantAdmin())
      {
        throw new WorkflowException("Only tenant admins can buy packages on a tenant", 403);
      }
      if (!tenantInfo.getPaymentAllowed())
      {
        throw new WorkflowException("Can't create a new Stripe Subscription as the user " + tenantInfo.getSubOwner() + " already has one on this tenant", 400);
      }
    }

    // A null liveEnv value means Stripe is off. Otherwise the value is recorded as the
    // live-environment flag on every StripeTA created here.
    StripeConfig stripeConfig = ServiceLocator.getInstance().getStripeConfigService().getStripeConfig(getOrgId());
    if (stripeConfig == null)
    {
      throw new WorkflowException("Stripe is not configured", 400);
    }
    Boolean liveEnv = stripeConfig.getLiveEnv();
    if (liveEnv == null)
    {
      throw new WorkflowException("Stripe is disabled", 400);
    }

    // Optional. When present it must be 1 to 120 characters drawn from letters, digits, dot,
    // underscore, colon and hyphen. It is passed to createDirectInvoice and addSubscriptionItems,
    // but not to createCheckoutSession.
    String idempotencyKey = getParameter("_purchaseidempotencykey");
    if (idempotencyKey != null && !idempotencyKey.matches("[A-Za-z0-9._:-]{1,120}"))
    {
      throw new WorkflowException("Invalid purchase idempotency key", 400);
    }

    // Drops this user's cached "latest" payment action, so the next paymentaction GET asks Stripe
    // again instead of returning a URL from before this purchase.
    paymentActionCache.remove(buildCacheKey(null));

    String jsonCart = JsonUtil.toJson(paramMap, false);
    Logger.info("User wants to buy: " + jsonCart);
    List<Pair<CntngntTemplate, Long>> selectedTemplates = new LinkedList<>();
    // Tallies across the cart. userTypeQuantity counts non-API seats, apiUserTypeQuantity counts
    // API seats and oneTimeQuantity counts one-time packages. tenantOnlyUserTypeQuantity and
    // apiUserTypeSelected are used as 0/1 flags.
    int userTypeQuantity = 0;
    int apiUserTypeQuantity = 0;
    int tenantOnlyUserTypeQuantity = 0;
    int apiUserTypeSelected = 0;
    boolean isTenantsAdmin = false;
    int oneTimeQuantity = 0;
    Set<Long> apiUserTypeIdsInCart = new java.util.HashSet<>();

    UserTypeService userTypeService = ServiceLocator.getInstance().getUserTypeService();
    for (Map.Entry<String, Object> entry : paramMap.entrySet())
    {
      String templateName = entry.getKey();
      int buyCount = ((Long) entry.getValue()).intValue();
      // A zero or negative count rejects the whole cart rather than skipping that entry.
      if (buyCount > 0)
      {
        CntngntTemplate template = findTemplate(getOrgId(), templateName);
        // A template without a user type is a one-time package, so only it goes through the
        // starter-contingent and tenant-visibility checks.
        if (template.getCntngntUserTypeId() == null)
        {
          checkTemplatePurchasable(templateName, dbConn);
          oneTimeQuantity += buyCount;
        }
        else
        {
          ContingentUserType userType;
          try
          {
            userType = userTypeService.getUserType(template.getCntngntUserTypeId());
          }
          catch (SecSignException e)
          {
            throw new WorkflowException("Can't get user type for template", 500, e);
          }
          // Sticky flag: it becomes 1 at the first API user type and stays 1 for the rest of the
          // cart. It remains 0 only while no API type has been seen.
          apiUserTypeSelected = apiUserTypeSelected == 0 && !Boolean.TRUE.equals(userType.getApiUser()) ? 0 : 1;
          if (Boolean.TRUE.equals(userType.getApiUser()))
          {
            // An API user type may be bought only once per cart; a quantity of 2 fails with a
            // localized 400.
            if (buyCount != 1)
            {
              throw new WorkflowException(localize("71000777"), 400);
            }
            apiUserTypeIdsInCart.add(userType.getContingentId());
            apiUserTypeQuantity += buyCount;
          }
          else
          {
            userTypeQuantity += buyCount;
          }
          // The tenant-admin lookup stops once any selected user type has returned true.
          if (!isTenantsAdmin)
          {
            try
            {
              isTenantsAdmin = userTypeService.isTenantAdmin(template.getCntngntUserTypeId());
            }
            catch (SecSignException e)
            {
              throw new WorkflowException("Can't check tenantAdmin status", 500, e);
            }
          }
          // A tenant-only template sets the flag that forces migration when buying on the main
          // org.
          if (Objects.equals(template.getVisibility(), TenantVisibilityBL.VISIBLE_ONLY_ON_TENANTS))
          {
            tenantOnlyUserTypeQuantity = 1;
          }
        }
        selectedTemplates.add(new Pair<>(template, Long.valueOf(buyCount)));
      }
      else
      {
        Logger.error("User tried to buy " + templateName + " with count " + buyCount);
        throw new WorkflowException("You can only buy items with a count > 0");
      }
    }
    // Check that the total quantity is > 0
    if (oneTimeQuantity + userTypeQuantity + apiUserTypeQuantity == 0)
    {
      throw new WorkflowException("No packages selected to buy", 400);
    }

    // A subscription is needed whenever any user type is bought; carts of only one-time packages
    // need none.
    boolean usesSub = userTypeQuantity + apiUserTypeQuantity > 0;

    // If quantity of UserTypes > 0 check if existing Invoice subs as we can't do Stripe Subs if user has invoice subs
    if (usesSub && hasInvoiceUserTypes(session.getSecSignId(), dbConn))
    {
      Logger.warn("User already has invoice subscription packages assigned and the user can't therefore buy anything on stripe.");
      throw new WorkflowException("You can't buy something over Stripe as you already have invoice subscriptions for user types. Please contact the support for more information.", 400);
    }

    boolean migrateToTenant = false;
    // On the main org, more than one seat in total, or any tenant-only type, means the user will
    // be moved to a new tenant. Example: 5 ordinary seats on the main org set migrateToTenant; a
    // single seat of an ordinary type does not.
    if (userTypeQuantity + apiUserTypeQuantity > 1 && !tenant)
    {
      Logger.info("The user is on the main org and buying more than one user type. He will be migrated to a new tenant after it's created");
      migrateToTenant = true;
    }
    else if (tenantOnlyUserTypeQuantity != 0 && !tenant)
    {
      Logger.info("The user is on the main org and buying a TenantOnly user type. He will be migrated to a new tenant after it's created");
      migrateToTenant = true;
    }
    // On the main org an API user type can only be bought as part of a migration.
    if (!tenant && !migrateToTenant && apiUserTypeSelected != 0)
    {
      throw new WorkflowException("You can't buy an API user type on the main org", 400);
    }
    if (migrateToTenant)
    {
      // Migration needs at least 5 non-API seats, and API seats do not count toward them. Example:
      // 4 ordinary seats plus 1 API seat make 5 in total but still fail.
      if (userTypeQuantity < 5)
      {
        throw new WorkflowException("Can't buy tenant users because you only selected " + userTypeQuantity + " users but 5 are needed at least", 400);
      }
      if (!isTenantsAdmin)
      {
        throw new WorkflowException("Can't buy tenant admin users because you must selected at least one tenant admin", 400);
      }
      if (DaoFactory.getDao(UserIdDao.class).isSysAdmin(session.getUserId().getId(), dbConn))
      {
        throw new WorkflowException("The SysAdmin can't migrate to a tenant.", 400);
      }
    }

    ServiceLocator.getInstance().getUserContingentManager();

    // Build up items to charge
    Logger.info("Templates to buy:");
    // Each template gives one line at its price and cart quantity. Lines for user types are set to
    // monthly recurring, and one-time lines are not. A positive setup fee adds a non-recurring
    // second line with the same quantity and the TEMPLATE metadata SETUPFEE. Example: 5 seats with
    // a setup fee give two lines, both with quantity 5. The list is only sent to Stripe when a new
    // Checkout session is created.
    List<CheckoutLineItem> lineItems = new LinkedList<>();
    for (Pair<CntngntTemplate, Long> pair : selectedTemplates)
    {
      CntngntTemplate template = pair.getFirst();
      // The German title is used when getLanguage is "de", in any case; otherwise the other title
      // is used.
      CheckoutLineItem checkoutLineItem = new CheckoutLineItem(UserContingentManager.getTitle(template, "de".equalsIgnoreCase(getLanguage())))
        .setUnitAmount(template.getPriceAmount().intValue())
        .setCurrency(template.getPriceCurrency())
        .addMetadata("TEMPLATE", template.getName())
        .setQuantity(pair.getSecond().intValue());
      if (template.getCntngntUserTypeId() != null)
      {
        checkoutLineItem.setMonthlyRecurring();
      }
      lineItems.add(checkoutLineItem);

      if (template.getSetupFeeAmount() != null && template.getSetupFeeAmount().intValue() > 0)
      {
        lineItems.add(new CheckoutLineItem(UserContingentManager.getTitle(template, "de".equalsIgnoreCase(getLanguage())) + ' ' + ' ' + "Setup Fee")
          .setUnitAmount(template.getSetupFeeAmount().intValue())
          .setCurrency(template.getPriceCurrency())
          .addMetadata("TEMPLATE", "SETUPFEE")
          .setQuantity(pair.getSecond().intValue()));
      }
      Logger.info("Template: " + template.getName() + " Quantity: " + pair.getSecond().intValue());
    }

    // Check if a stripe sub already exists on a tenant/user
    StripeSub stripeSub = null;
    // Picks the subscription to extend. On a tenant with no subscriptions, or only canceled ones,
    // a new one will be created. Otherwise the user's own subscription is reused. If the user has
    // none while another open one exists, the purchase fails and names that subscription's owner.
    // On the main org the user's own subscription is reused unless it is canceled.
    try
    {
      StripeSub existingSubForUser = stripeSubRepository.getByUserId(session.getSecSignId().getUserId());
      if (tenant)
      {
        List<StripeSub> allSubForOrg = stripeSubRepository.listByOrgId(getOrgId());
        if (!allSubForOrg.isEmpty())
        {
          // Check that sub is ended/there is no sub
          if (allSubForOrg.stream().allMatch(sub -> "canceled".equals(sub.getStatus())))
          {
            Logger.info("There is already a StripeSub with status canceled and id " + allSubForOrg.get(0).getSubscriptionId() + ". Allowing to create a new one");
          }
          else if (existingSubForUser != null)
          {
            Logger.info("There is already a StripeSub with status " + existingSubForUser.getStatus() + " and id " + existingSubForUser.getSubscriptionId() + ". Will use this sub for the payment.");
            stripeSub = existingSubForUser;
          }
          else
          {
            // If there is a sub not ended on the org but from another user: Cancel operation
            List<StripeSub> notEndedSubs = allSubForOrg.stream().filter(sub -> !"canceled".equals(sub.getStatus())).collect(Collectors.toList());
            if (!notEndedSubs.isEmpty())
            {
              throw new WorkflowException("Can't create a new Stripe Subscription as the user " + notEndedSubs.get(0).getUserName() + " already has one on this tenant", 400);
            }
          }
        }
      }
      else
      {
        if (existingSubForUser != null)
        {
          // Check that the sub either doesn't exist or is ended
          if ("canceled".equals(existingSubForUser.getStatus()))
          {
            Logger.info("There is already a StripeSub with status canceled and id " + existingSubForUser.getSubscriptionId() + ". Allowing to create a new one");
          }
          else
          {
            Logger.info("There is already a StripeSub with status " + existingSubForUser.getStatus() + " and id " + existingSubForUser.getSubscriptionId() + ". Will use this sub for the payment.");
            stripeSub = existingSubForUser;
          }
        }
      }
    }
    catch (SecSignException e)
    {
      throw new WorkflowException("Can't check sub", 500, e);
    }

    // Check if the user already has an active api sub
    if (stripeSub != null && !apiUserTypeIdsInCart.isEmpty())
    {
      StripeSubUsrTypeRepository stripeSubUsrTypeRepository = ServiceLocator.getInstance().getStripeSubUsrTypeRepository();
      Map<Long, Integer> userTypesOnSub;
      try
      {
        userTypesOnSub = stripeSubUsrTypeRepository.getUserTypeCounts(stripeSub.getId());
      }
      catch (SecSignException e)
      {
        throw new WorkflowException("Can't check existing user types of stripe sub", 500, e);
      }
      if (userTypesOnSub.entrySet().stream().anyMatch(entry -> apiUserTypeIdsInCart.contains(entry.getKey()) && entry.getValue() > 0))
      {
        throw new WorkflowException(localize("71000778"), 400);
      }
    }

    String userEmail;
    String customerId;
    try
    {
      // The customer id is stored per user and org. The first purchase creates the Stripe
      // customer, and later purchases and the customer portal reuse that id.
      IdProfileTO person = ServiceLocator.getInstance().getIdProfileService2().getIdProfileTo(session.getSecSignId().getUserId());
      userEmail = TenantMigration.getUserEmail(person, session.getSecSignId().getSecSignId());
      customerId = ServiceLocator.getInstance().getPaymentUserInfoService().getStripeCustomerId(session.getSecSignId().getUserId(), getOrgId());
      if (customerId == null)
      {
        customerId = StripeApi.createCustomer(getOrgId(), userEmail);
        Logger.debug("Created Stripe Customer " + customerId);
        ServiceLocator.getInstance().getPaymentUserInfoService().setStripeCustomerId(customerId, session.getSecSignId().getUserId(), getOrgId());
      }
      else
      {
        Logger.debug("Using existing Stripe Customer " + customerId);
      }
    }
    catch (SecSignException e)
    {
      throw new WorkflowException("Can't get or set the Stripe Customer Id", 500, e);
    }

    // Split by whether the template has a user type: subscription items on one side, one-time
    // packages on the other.
    List<Pair<CntngntTemplate, Long>> subTemplates = selectedTemplates.stream().filter(item -> item.getFirst().getCntngntUserTypeId() != null).collect(Collectors.toList());
    List<Pair<CntngntTemplate, Long>> oneTimeTemplates = selectedTemplates.stream().filter(item -> item.getFirst().getCntngntUserTypeId() == null).collect(Collectors.toList());

    // There are three outcomes. With an existing subscription, a cart of only one-time packages is
    // charged through a direct invoice. With an existing subscription, a cart with user types gets
    // its items added to that subscription. Without a reusable subscription, the purchase goes
    // through a new Checkout session.
    if (stripeSub != null)
    {
      // There is already an active stripe sub
      if (!usesSub)
      {
        Logger.info("There is already a stripe sub. Charging one time packages directly.");
        // The invoice is stored as a StripeTA with its contingents before the log is written. The
        // redirect carries the invoice id so the ItemsChanged page can look up its payment action.
        JsonObject invoice = StripeApi.createDirectInvoice(stripeSub, oneTimeTemplates, customerId, "de".equalsIgnoreCase(getLanguage()), idempotencyKey);
        storeInvoiceTransaction(invoice, oneTimeTemplates, liveEnv, dbConn);
        storePaymentLog(jsonCart, customerId, userEmail, migrateToTenant, invoice.getString("id"), stripeSub.getSubscriptionId(), false, false);
        responseData.put("sendredirect", "/rest/v2/UserContingentPayment/ItemsChanged?stripeinvoiceid=" + invoice.getString("id"));
      }
      else
      {
        Logger.info("There is already a stripe sub. Adding items to it: " + stripeSub);
        JsonObject subUpdateInvoice;
        if (tenant)
        {
          Logger.info("Adding items to tenant sub.");
          // Add items
          subUpdateInvoice = StripeApi.addSubscriptionItems(stripeSub, selectedTemplates, customerId, "de".equalsIgnoreCase(getLanguage()), true, idempotencyKey);
        }
        else
        {
          if (migrateToTenant)
          {
            Logger.info("Changing subscription from single user on main org to tenant");
          }
          else
          {
            //Check if type stayed the same (only for this case)
            PaymentUserInfoService paymentUserInfoService = ServiceLocator.getInstance().getPaymentUserInfoService();
            Long userType;
            try
            {
              userType = paymentUserInfoService.getUserTypeId(session.getSecSignId().getUserId(), getOrgId());
            }
            catch (SecSignException e)
            {
              throw new WorkflowException("Can't get user type", 500, e);
            }
            // On the main org without migration, buying the user type already assigned is refused.
            // Only the first subscription template is compared with it.
            if (userType != null && !subTemplates.isEmpty() && userType.equals(subTemplates.get(0).getFirst().getCntngntUserTypeId()))
            {
              throw new WorkflowException("Can't change the user type to the current one", 400);
            }
            Logger.info("Changing subscription user type.");
          }
          subUpdateInvoice = StripeApi.addSubscriptionItems(stripeSub, selectedTemplates, customerId, "de".equalsIgnoreCase(getLanguage()), false, idempotencyKey);
        }
        // Queue the subscription for fulfillment
        StripeFulfillmentQueue.offerFulfillment(stripeSub.getSubscriptionId(), true, dbConn);
        JsonObject oneTimeTemplateInvoice;
        try
        {
          // One-time items bought together with a subscription change are billed on the update's
          // latest_invoice. A missing invoice is an error only when one-time packages were in the
          // cart.
          oneTimeTemplateInvoice = subUpdateInvoice.getObject("latest_invoice");
        }
        catch (JsonParseException e)
        {
          throw new WorkflowException("Can't get latest_invoice for the one time packages.", 500, e);
        }
        if (!oneTimeTemplates.isEmpty() && oneTimeTemplateInvoice != null)
        {
          storeInvoiceTransaction(oneTimeTemplateInvoice, oneTimeTemplates, liveEnv, dbConn);
        }
        else if (!oneTimeTemplates.isEmpty())
        {
          throw new WorkflowException("Stripe did not return an invoice for the one time packages.", 500);
        }
        // doGet matches ItemsChanged with any number of further segments, so the /migrate suffix
        // still reaches the same branch. The invoice id is appended only for one-time items,
        // because that branch reads stripeinvoiceid.
        String redirectUrlSuffix = "/rest/v2/UserContingentPayment/ItemsChanged" + (migrateToTenant ? "/migrate" : "");
        if (!oneTimeTemplates.isEmpty())
        {
          redirectUrlSuffix += "?stripeinvoiceid=" + oneTimeTemplateInvoice.getString("id");
        }
        // invoiceSent is logged as false when an invoice came back and as null when none did.
        storePaymentLog(jsonCart, customerId, userEmail, migrateToTenant,
          oneTimeTemplateInvoice != null ? oneTimeTemplateInvoice.getString("id") : null,
          stripeSub.getSubscriptionId(),
          false,
          oneTimeTemplateInvoice != null ? false : null);
        responseData.put("sendredirect", redirectUrlSuffix);
      }
    }
    else
    {
      if (oneTimeQuantity > 0 && !usesSub)
      {
        Logger.info("Buying a one time package");
      }
      else if (migrateToTenant)
      {
        Logger.info("Creating a new Stripe subscription to buy user types and a new tenant");
      }
      else if (tenant)
      {
        // A new subscription on an existing tenant needs the same 5-seat and tenant-admin
        // conditions as a migration. Carts of only one-time packages and single purchases on the
        // main org skip these checks.
        if (userTypeQuantity < 5)
        {
          throw new WorkflowException("Can't buy tenant users because you only selected " + userTypeQuantity + " non-API users but 5 are needed at least", 400);
        }
        if (!isTenantsAdmin)
        {
          throw new WorkflowException("Can't buy tenant admin users because you must selected at least one tenant admin", 400);
        }
        Logger.info("Creating a new Stripe subscription to buy a user types on a tenant");
      }
      else
      {
        Logger.info("Creating a new Stripe subscription to buy a user type on the main org");
      }

      // No relevant stripe sub found
      JsonObject checkoutSession = StripeApi.createCheckoutSession(usesSub, customerId, lineItems,
        "/rest/v2/UserContingentPayment/Success/{CHECKOUT_SESSION_ID}" + (migrateToTenant ? "/migrate" : ""),
        "/rest/v2/UserContingentPayment/Failure/{CHECKOUT_SESSION_ID}", getOrgId());

      // The recorded type is 2 for carts with user types and 1 for one-time carts;
      // storeInvoiceTransaction also records 1.
      int type = usesSub ? 2 : 1;
      // Stores the checkout session id together with org and user; getCheckoutResult later matches
      // on all three.
      Long stripeTaId = ServiceLocator.getInstance().resolve(StripeTaDao.class).createStripeTa(getOrgId(), checkoutSession.getString("id"), session.getSecSignId().getUserId(), session.getSecSignId().getSecSignId(), type, liveEnv, checkoutSession.getString("payment_status"), checkoutSession.getString("status"));
      if (!oneTimeTemplates.isEmpty())
      {
        StripeTaContingentDao contingentDao = ServiceLocator.getInstance().resolve(StripeTaContingentDao.class);
        for (Pair<CntngntTemplate, Long> pair : oneTimeTemplates)
        {
          // One contingent row per unit: a one-time template bought 3 times creates 3 rows on the
          // same StripeTA.
          for (int i = 0; i < pair.getSecond().intValue(); i++)
          {
            contingentDao.createContingent(pair.getFirst(), stripeTaId, getOrgId());
          }
        }
      }
      storePaymentLog(jsonCart, customerId, userEmail, migrateToTenant, checkoutSession.getString("id"), null, true, false);
      // Sends the browser to Stripe's hosted checkout page.
      responseData.put("sendredirect", checkoutSession.getString("url"));
    }
  }

  /**
   * Validates and converts the purchase request into a stable package-count map.
   *
   * @param requestValues request values from the request body
   * @return ordered package names with quantities
   * @throws WorkflowException if the cart format is invalid
   */
  private static @NotNull Map<String, Object> parseCart(@NotNull Map<String, Object> requestValues) throws WorkflowException
  {
    Objects.requireNonNull(requestValues, "requestValues is null");

    // Every top-level name must be in allowedParameters, so a typo or an extra field fails the
    // request before the cart is read.
    for (String fieldName : requestValues.keySet())
    {
      if (!allowedParameters.contains(fieldName))
      {
        throw new WorkflowException("Unexpected parameter " + fieldName + " in payment request", 400);
      }
    }

    // An agreement flag may be absent; only a present value that is not a Boolean is rejected.
    validateBooleanParam(requestValues, "_agbagreed");
    validateBooleanParam(requestValues, "_avvagreed");
    validateBooleanParam(requestValues, "_withdrawalstartagreed");
    validateBooleanParam(requestValues, "_withdrawallossagreed");

    Object cartValue = requestValues.get("cart");
    if (!(cartValue instanceof Map))
    {
      throw new WorkflowException("Missing or invalid cart in payment request", 400);
    }
    Map<?, ?> cart = (Map<?, ?>) cartValue;
    if (cart.isEmpty())
    {
      throw new WorkflowException("Cart must contain at least one package", 400);
    }
    // LinkedHashMap keeps the cart's iteration order, so templates are resolved and line items
    // built in that order.
    Map<String, Object> parsed = new LinkedHashMap<>();
    for (Map.Entry<?, ?> entry : cart.entrySet())
    {
      Object key = entry.getKey();
      if (!(key instanceof String) || StringUtils.isEmpty((String) key))
      {
        throw new WorkflowException("Cart contains an invalid package name", 400);
      }
      Object value = entry.getValue();
      // Quantities must arrive as Long, so an Integer, Double or String quantity is rejected here.
      // The sign is checked later in purchasePackages.
      if (!(value instanceof Long))
      {
        throw new WorkflowException("Cart contains an invalid quantity for package " + key, 400);
      }
      parsed.put((String) key, value);
    }
    return parsed;
  }

  private static void validateBooleanParam(@NotNull Map<String, Object> requestValues, @NotNull String fieldName) throws WorkflowException
  {
    Objects.requireNonNull(requestValues, "requestValues is null");
    Objects.requireNonNull(fieldName, "fieldName is null");
    // A null value means the flag was not sent, and it passes.
    Object value = requestValues.get(fieldName);
    if (value != null && !(value instanceof Boolean))
    {
      throw new WorkflowException("Parameter " + fieldName + " must be a boolean", 400);
    }
  }

  /**
   * Stores a payment log entry for the current payment request.
   *
   * @param jsonCart cart snapshot that was attempted to buy
   * @param stripeCustomerId Stripe customer involved in the attempt
   * @param userEmail current user email address
   * @param migrateToTenant {@link Boolean#TRUE} when the user will be migrated to a tenant
   * @param stripeInvoiceId Stripe invoice or checkout session id when available
   * @param stripeSubscriptionId Stripe subscription id when available
   * @param newSubscription {@link Boolean#TRUE} when a new checkout session was created
   * @param invoiceSent invoice flag stored with the entry
   * @return id of the inserted log entry
   * @throws WorkflowException if the log entry cannot be stored
   */
  private final @NotNull Long storePaymentLog(@NotNull String jsonCart, @Nullable String stripeCustomerId,
                                              @Nullable String userEmail, @Nullable Boolean migrateToTenant,
                                              @Nullable String stripeInvoiceId, @Nullable String stripeSubscriptionId,
                                              @Nullable Boolean newSubscription, @Nullable Boolean invoiceSent)
    throws WorkflowException
  {
    Objects.requireNonNull(jsonCart, "cart is null");

    UcPayLog ucPayLog = new UcPayLog();
    ucPayLog.setCreatedAt(new Date());
    ucPayLog.setUserId(session.getSecSignId().getUserId());
    ucPayLog.setLoginName(session.getSecSignId().getSecSignId());
    ucPayLog.setOrgId(getOrgId());
    // Carts longer than 3500 characters are stored cut to that length.
    ucPayLog.setCart(StringUtils.truncate(jsonCart, 3500));
    // The agreement flags are read from the current request rather than passed in, so every log
    // entry of one request carries the same consent values.
    ucPayLog.setAgbAgreed(getParameter("_agbagreed"));
    ucPayLog.setAvvAgreed(getParameter("_avvagreed"));
    ucPayLog.setWithdrawalStartAgreed(getParameter("_withdrawalstartagreed"));
    ucPayLog.setWithdrawalLossAgreed(getParameter("_withdrawallossagreed"));
    ucPayLog.setStripeCustomerId(stripeCustomerId);
    ucPayLog.setEmail(userEmail);
    ucPayLog.setMigrate(migrateToTenant);
    ucPayLog.setStripeInvoiceId(stripeInvoiceId);
    ucPayLog.setStripeSubscriptionId(stripeSubscriptionId);
    ucPayLog.setNewSubscription(newSubscription);
    ucPayLog.setInvoiceSent(invoiceSent);

    try
    {
      UcPayLogRepository repository = ServiceLocator.getInstance().resolve(UcPayLogRepository.class);
      Long id = repository.addPaymentLog(ucPayLog);
      Logger.info("Stored user contingent payment log " + id + " for user " + ucPayLog.getUserId() + " on org " + ucPayLog.getOrgId());
      return id;
    }
    catch (SecSignException e)
    {
      throw new WorkflowException("Can't insert user contingent payment log", 500, e);
    }
  }

  @Override
  protected void doPut(RequestContext secService, Connection dbConn) throws SQLException, ServiceException, WorkflowException
  {
    // PUT is rejected for every path.
    throw methodNotAllowed();
  }

  /**
   * Records a Stripe invoice for one-time packages as a StripeTA of type 1 with one contingent row
   * per unit, then queues the invoice for fulfillment. It does nothing for an empty list. A second
   * call for the same invoice id finds the existing StripeTA and stops before creating rows or a
   * queue entry. A missing invoice status defaults to open and is stored as both the payment and
   * the checkout status.
   */
  private final void storeInvoiceTransaction(@NotNull JsonObject invoice, @NotNull List<Pair<CntngntTemplate, Long>> oneTimeTemplates, @NotNull Boolean liveEnv, @NotNull Connection dbConn) throws WorkflowException
  {
    Objects.requireNonNull(invoice, "Can't store invoice StripeTA because invoice is null");
    Objects.requireNonNull(oneTimeTemplates, "Can't store invoice StripeTA because oneTimeTemplates is null");
    Objects.requireNonNull(liveEnv, "Can't store invoice StripeTA because liveEnv is null");
    Objects.requireNonNull(dbConn, "Can't store invoice StripeTA because dbConn is null");
    if (oneTimeTemplates.isEmpty())
    {
      return;
    }
    String invoiceId = invoice.getString("id");
    StripeTaDao stripeTaDao = ServiceLocator.getInstance().resolve(StripeTaDao.class);
    StripeTA existingTa = stripeTaDao.findByStripeObjectId(invoiceId);
    if (existingTa != null)
    {
      Logger.info("StripeTA for Invoice " + invoiceId + " already exists.");
      return;
    }
    String invoiceStatus = invoice.getString("status");
    if (invoiceStatus == null)
    {
      invoiceStatus = "open";
    }
    Long stripeTaId = stripeTaDao.createStripeTa(getOrgId(), invoiceId, session.getSecSignId().getUserId(), session.getSecSignId().getSecSignId(), 1, liveEnv, invoiceStatus, invoiceStatus);
    StripeTaContingentDao contingentDao = ServiceLocator.getInstance().resolve(StripeTaContingentDao.class);
    for (Pair<CntngntTemplate, Long> pair : oneTimeTemplates)
    {
      for (int i = 0; i < pair.getSecond().intValue(); i++)
      {
        contingentDao.createContingent(pair.getFirst(), stripeTaId, getOrgId());
      }
    }
    Logger.info("Adding Invoice " + invoiceId + " to fulfillment queue after local StripeTA commit.");
    StripeFulfillmentQueue.offerFulfillment(invoiceId, false, dbConn);
  }

  /**
   * Returns Stripe's payment-action URL for an invoice, or for the user's latest action when
   * invoiceId is null. A cached answer is served for up to 30 seconds. Null results are cached
   * too, so repeated polls inside that window skip Stripe even when there is no action. Example: a
   * lookup at t=1000 ms is valid until 31000; a call at 30999 hits the cache, and one at 31000
   * reloads.
   */
  private final @Nullable String getPaymentActionUrl(@Nullable String invoiceId) throws WorkflowException
  {
    String cacheKey = buildCacheKey(invoiceId);
    long now = System.currentTimeMillis();
    CacheEntry cacheEntry = paymentActionCache.get(cacheKey);
    if (cacheEntry != null && cacheEntry.isValidAt(now))
    {
      return cacheEntry.getUrl();
    }

    String paymentActionUrl = StripeApi.loadPaymentActionUrl(invoiceId, getOrgId(), session.getSecSignId().getUserId());
    cachePaymentActionUrl(cacheKey, paymentActionUrl, now);
    return paymentActionUrl;
  }

  private final @NotNull String buildCacheKey(@Nullable String invoiceId)
  {
    // Example: org 7 and user 42 without an invoice give "7:42:latest", the exact key that
    // purchasePackages removes before a purchase.
    return getOrgId() + ":" + session.getSecSignId().getUserId() + ":" + (invoiceId != null ? invoiceId : "latest");
  }

  private static void cachePaymentActionUrl(@NotNull String cacheKey, @Nullable String paymentActionUrl, long now)
  {
    Objects.requireNonNull(cacheKey, "Can't cache payment action URL because cacheKey is null");
    paymentActionCache.put(cacheKey, new CacheEntry(paymentActionUrl, now + 30000L));
    // Cleanup runs only after an insert takes the size past 1000, and it removes only expired
    // entries. The map can therefore stay above 1000 while all its entries are fresh.
    if (paymentActionCache.size() > 1000)
    {
      paymentActionCache.entrySet().removeIf(entry -> !entry.getValue().isValidAt(now));
    }
  }

  @Override
  public StringBuilder render()
  {
    // Chooses the page by the same path tests as doGet and fills tokens from responseData through
    // toPlaceholderMap. Paths that match none of these, including the JSON-only endpoints, return
    // null.
    if (!hasPathSegments())
    {
      return loadPattern("apps/user-contingents/usercontingentpaymentoverview.html");
    }
    else if ("Success".equalsIgnoreCase(getPathSegment(0)) && getPathSegmentCount() >= 2)
    {
      StringBuilder result = loadPattern("pattern/pattern_usercontingentpayment_success.html");
      StringUtils.replaceTokens(result, toPlaceholderMap(responseData));
      return result;
    }
    else if ("ItemsChanged".equalsIgnoreCase(getPathSegment(0)) && getPathSegmentCount() >= 1)
    {
      StringBuilder result = loadPattern("pattern/pattern_usercontingentpayment_itemschanged.html");
      Map<String, String> placeholders = toPlaceholderMap(responseData);
      // Ensures the token is replaced even when getPaymentActionUrl found nothing, so no raw
      // placeholder reaches the page.
      placeholders.putIfAbsent("%paymentactionurl%", "");
      StringUtils.replaceTokens(result, placeholders);
      return result;
    }
    else if ("Failure".equalsIgnoreCase(getPathSegment(0)))
    {
      StringBuilder result = loadPattern("pattern/pattern_usercontingentpayment_failure.html");
      StringUtils.replaceTokens(result, toPlaceholderMap(responseData));
      return result;
    }
    else
    {
      return null;
    }
  }

  /**
   * Rules for one-time packages, applied to each such cart entry. Users whose user type uses the
   * starter contingent cannot buy them. A parent-only template cannot be bought on a tenant, and a
   * tenant-only one cannot be bought on the parent. A template without visibility passes both
   * visibility checks. These failures use the WorkflowException constructor without a status code.
   */
  private final void checkTemplatePurchasable(@NotNull String name, @NotNull Connection dbConn) throws WorkflowException
  {
    CntngntTemplate template = findTemplate(getOrgId(), name);
    if (ServiceLocator.getInstance().getUserContingentManager().usesStarterContingent(getUserId().getId(), getOrgId()) && template.getCntngntUserTypeId() == null)
    {
      throw new WorkflowException("You can't buy a one time package because your user type uses the contingent of the workflow starter");
    }
    Long visibleOn = template.getVisibility();
    if (visibleOn != null)
    {
      if (OrgManager.isTenant(getOrgId(), dbConn))
      {
        if (visibleOn.equals(TenantVisibilityBL.VISIBLE_ONLY_ON_PARENT))
        {
          throw new WorkflowException("You can't buy this template on a tenant");
        }
      }
      else
      {
        if (visibleOn.equals(TenantVisibilityBL.VISIBLE_ONLY_ON_TENANTS))
        {
          throw new WorkflowException("You can't buy this template on a parent");
        }
      }
    }
  }

  /**
   * Resolves a cart name. If it matches a user type name on the org, the first active monthly
   * template of that type is returned, relabelled with the type's name and titles. Otherwise the
   * name is looked up as a template name. Example: a cart key that names a user type yields its
   * monthly template under that name, while a one-time package name goes through findByName. A
   * name found nowhere gives a 400 Unknown Item.
   */
  private static @NotNull CntngntTemplate findTemplate(@NotNull Long orgId, @NotNull String name) throws WorkflowException
  {
    Objects.requireNonNull(orgId, "Can't get the template for a name as the orgId is null");
    Objects.requireNonNull(name, "Can't get the template for a name as the name is null");
    CntngntTemplate template;
    try
    {
      ContingentTemplateService templateService = ServiceLocator.getInstance().getContingentTemplateService();
      UserTypeService userTypeService = ServiceLocator.getInstance().getUserTypeService();
      List<String> templatesByOrg = userTypeService.findByOrgId(orgId).stream().map(ContingentUserType::getName).collect(Collectors.toList());
      if (templatesByOrg.contains(name))
      {
        // If its a user type then we want the ContingentTemplate for this type
        ContingentUserType userType = userTypeService.findByName(name, orgId);
        List<CntngntTemplate> templates = templateService.findTemplatesByUserType(userType.getContingentId(), orgId);
        if (templates.isEmpty())
        {
          throw new WorkflowException("Can't find templates for user type with name '" + name + "' on orgid " + orgId + " and userTypeId " + userType.getContingentId());
        }
        List<CntngntTemplate> monthlyTemplates = templates.stream()
          .filter(template1 -> template1.getDeactivated().equals(Boolean.FALSE))
          .filter(template1 -> template1.getCntngntPayTypeId().equals(PayType.MONTHLY))
          .filter(template1 -> template1.getRuntime().equals(RuntimeType.MONTHLY)).collect(Collectors.toList());

        if (monthlyTemplates.isEmpty())
        {
          Logger.error("There are no monthly stripe templates in the templates: " + templates.stream().map(CntngntTemplate::toString).collect(Collectors.joining(", ")));
          throw new WorkflowException("Can't find filtered templates for user type with name '" + name + "' on orgid " + orgId + " and userTypeId " + userType.getContingentId());
        }
        // When several monthly templates match, the first in the service's order is used;
        // getUserTemplates, by contrast, hides such user types.
        template = monthlyTemplates.get(0);
        // Use the user type's name and titles for the template
        template.setName(userType.getName());
        template.setTitleEnglish(userType.getTitleEnglish());
        template.setTitleGerman(userType.getTitleGerman());
      }
      else
      {
        CntngntTemplate template1 = templateService.findByName(name, orgId);
        template = (template1);
      }
    }
    catch (SecSignException e)
    {
      throw new WorkflowException("Can't get data from db to render templates", e);
    }
    if (template == null)
    {
      throw new WorkflowException("Unknown Item", 400);
    }
    return template;
  }

  /**
   * Matches on org, checkout session id and the session's user id, so a user can only read their
   * own transaction. Zero matches and several matches both give a 400.
   */
  private final @NotNull Map<String, Object> getCheckoutResult(@NotNull String checkoutSessionId, @NotNull Connection dbConn) throws WorkflowException, SecSignException
  {
    Objects.requireNonNull(checkoutSessionId, "checkoutSessionId is null");
    Objects.requireNonNull(dbConn, "dbConn is null");
    StripeTA example = new StripeTA();
    example.setOrgId(getOrgId());
    example.setStripeObjectId(checkoutSessionId);
    example.setUserIdId(session.getUserId().getId());
    List<StripeTA> queryResult = ServiceLocator.getInstance().resolve(StripeTaDao.class).findMatching(example);
    if (queryResult.size() != 1)
    {
      throw new WorkflowException("Unknown Stripe Transaction " + checkoutSessionId, 400);
    }

    return buildCheckoutResult(queryResult.get(0));
  }

  /** @return the transaction's payment state under lower-case keys, "paymentintstatus" only when Stripe reported one */
  private static @NotNull Map<String, Object> buildCheckoutResult(@NotNull StripeTA stripeTa)
  {
    Map<String, Object> result = AbstractDao.toAttributeMap(stripeTa,
      new String[] { "stripeObjectId", "paymentStatus", "checkoutStatus", "pendingSync" }, true, true, false);
    if (stripeTa.getPaymentIntentStatus() != null)
    {
      result.put("paymentintstatus", stripeTa.getPaymentIntentStatus());
    }
    return result;
  }

  /**
   * True when the user's managed contingent has any valid invoice-paid package with a positive
   * user-type quantity. A user without a managed contingent has none. purchasePackages uses it to
   * block Stripe subscriptions, and getContingentInfo reports it.
   */
  private static boolean hasInvoiceUserTypes(@NotNull SecSignID secSignID, @NotNull Connection conn) throws SQLException
  {
    Objects.requireNonNull(secSignID, "Can't check if user already has an invoice user type subscription");
    Objects.requireNonNull(conn, "conn is null");
    UserContingent userContingent = DaoFactory.getDao(UserContingentBl.class).getManagedContingent(secSignID, conn);
    if (userContingent != null)
    {
      List<UsrCntngntPckg> validPackages = DaoFactory.getDao(UserContingentPackageDao.class).findValidPackages(userContingent.getId(), conn);
      // Check if user already has invoice packages assigned for user types
      if (validPackages.stream().anyMatch(usrCntngntPckg -> usrCntngntPckg.getCntngntPayTypeId().equals(PayType.INVOICE) && usrCntngntPckg.getUserTypeQuantity().intValue() > 0))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * When the user's current status matches the migrated status id, this finds the user's identity
   * on the new org. It requires that org to be a tenant and an onboarding OTP to exist for the
   * user's email. It then logs the current session out and sets a redirect to the new org with the
   * OTP as parameter. Returns true only in that case; otherwise nothing changes and the caller
   * continues.
   */
  private final boolean handleMigratedUser(RequestContext secService, Connection dbConn) throws WorkflowException, SQLException, ServiceException
  {
    UserStatusDao2 userStatusDao2 = DaoFactory.getDao(UserStatusDao2.class);
    UserStatus userStatus = userStatusDao2.findCurrentStatus(dbConn, session.getUserId().getId());
    if (userStatus.getUserStatusTypeId().equals(9L)) // This is the migrated result
    {
      SecSignIdLookup dao = DaoFactory.getDao(SecSignIdLookup.class);
      SecSignID newSecSignId = dao.findSecSignId(session.getLoggedInSecSignId(), getOrgId(), true, true, dbConn);
      if (!OrgManager.isTenant(newSecSignId.getOrgId(), dbConn))
      {
        Logger.error("User was migrated to tenant but the new user is not on a tenant but on org " + newSecSignId.getOrgId());
        throw new WorkflowException("User was migrated to tenant but the new user is not on a tenant");
      }
      Logger.info("User was migrated to the tenant with orgid " + newSecSignId.getOrgId());
      IdProfileTO person = ServiceLocator.getInstance().getIdProfileService2().getIdProfileTo(session.getUserId().getId());
      String onboardingEmail = TenantMigration.getUserEmail(person, newSecSignId.getSecSignId());
      String otp = DaoFactory.getDao(OnboardingOtpDao.class).findOnboardingOtp(onboardingEmail, 1L, newSecSignId.getOrgId(), dbConn);
      if (otp == null)
      {
        throw new WorkflowException("User was migrated to tenant but no onboarding otp was found");
      }
      String baseUrl = getBaseUrl();
      String redirectUrl = UrlBuilder.forOrg(newSecSignId.getOrgId()).withBaseUrl(baseUrl).addParameter("otp", otp).build();
      Logger.info("Logging the user out from the current session and redirecting to onboarding of new tenant");
      // Logout comes after the redirect URL is fully built, so a missing OTP or a non-tenant
      // target fails while the session is still intact.
      session.logout(secService, dbConn);
      responseData.put("sendredirect", redirectUrl);

      return true;
    }

    return false;
  }

  /**
   * Immutable URL with an absolute expiry in epoch milliseconds. The URL may be null, which caches
   * the answer that there is no action.
   */
  private static class CacheEntry
  {
    private final @Nullable String url;
    private final long expiresAt;

    CacheEntry(@Nullable String url, long expiresAt)
    {
      this.url = url;
      this.expiresAt = expiresAt;
    }

    final @Nullable String getUrl()
    {
      return url;
    }

    /**
     * Strict comparison: an entry is already invalid at the exact expiry millisecond.
     */
    final boolean isValidAt(long now)
    {
      return now < expiresAt;
    }
  }

  /**
   * Result of resolveTenantAccess: tenant admin membership, whether this user may start or extend
   * a payment, and the user name of the tenant's open subscription owner, or an empty string when
   * there is none.
   */
  private static final class TenantAccess
  {
    private final boolean tenantAdmin;
    private final boolean paymentAllowed;
    private final String subOwner;

    private TenantAccess(boolean tenantAdmin, boolean paymentAllowed, @NotNull String subOwner)
    {
      this.tenantAdmin = tenantAdmin;
      this.paymentAllowed = paymentAllowed;
      this.subOwner = subOwner;
    }

    private final boolean getTenantAdmin()
    {
      return tenantAdmin;
    }

    private final boolean getPaymentAllowed()
    {
      return paymentAllowed;
    }

    private final String getSubOwner()
    {
      return subOwner;
    }
  }
}
