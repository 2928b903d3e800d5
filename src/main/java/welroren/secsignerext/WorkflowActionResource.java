/*
 * Answers GET requests for the workflow action types a portal session may use, and refuses POST
 * and DELETE. doGet picks one of three listing methods by path shape, session type and the
 * 'Template' parameter. Each method filters the types from SignaturePortalBase.getActionTypes
 * against the organisation's WorkflowConf flags and its own rules, writes 'allowed' and 'visible'
 * into each kept type map, and may add the shared SecSigner entry. The string-keyed result then
 * passes through orderActions and is returned under the single key '_list'.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflowConf;

public class WorkflowActionResource extends AbstractWorkflowPortfolioPreparer {

  /**
   * A fixed entry for action type 10000 named 'SecSigner'. It is built once and made unmodifiable
   * because the same map object goes into every response that offers it, unlike the per-type maps
   * that get flags written into them.
   */
  private final static Map<String, Object> secSignerAction;

  static {
    Map<String, Object> m = new HashMap<>();
    m.put("wflactiontypeid", 10000);
    m.put("available", Boolean.TRUE);
    m.put("enabled", Boolean.TRUE);
    m.put("visible", Boolean.TRUE);
    m.put("description", ActionCodeUtil.getActionTypeName(10000));
    m.put("wflactiontypename", "SecSigner");
    secSignerAction = Collections.unmodifiableMap(m);
  }

  @Override
  protected Set<Integer> getAllowedSessionTypes() {
    return PORTAL_SESSION_TYPES;
  }

  @Override
  protected void doGet(RequestContext requestContext, Connection conn) throws SQLException, ServiceException, WorkflowException {
    // 'Template' is read as a portfolio ID and only changes the two-segment case. With it, two
    // segments are treated like the plain listing; without it, segment 1 goes to
    // listActionsWithPermissions. For example, segments [x, 42] with no Template parameter call
    // listActionsWithPermissions(42).
    final  Long portfolioId = getLongParameter("Template");
    if(getPathSegmentCount() == 0 || (getPathSegmentCount() == 2 && null != portfolioId)) {
        // External signer sessions get the reduced portfolio listing; other sessions get every
        // allowed type, with no availability or visibility filter.
        if(session instanceof ExternalSignerSession) {
            responseData = listActionsForPortfolio(portfolioId, requestContext, conn);
        }
        else {
            responseData = listAvailableActions(portfolioId, false, false, requestContext, conn);
        }
    } else if(getPathSegmentCount() == 2) {
        Long pid = getPathSegmentAsLong(1);
        responseData = listActionsWithPermissions(pid, requestContext, conn);
    } else if(getPathSegmentCount() == 1) {
      // 'Available' and 'Visible' are matched case-insensitively, and 'Visible' applies the
      // availability filter as well; any other word is answered with not found, and three or more
      // segments with bad request.
      if ("Available".equalsIgnoreCase(getPathSegment(0))) {
        responseData = listAvailableActions(null, true, false, requestContext, conn);
      } else if ("Visible".equalsIgnoreCase(getPathSegment(0))) {
        responseData = listAvailableActions(null, true, true, requestContext, conn);
      } else {
        throw notFound("WorkflowAction", getPathSegment(0));
      }
    }
    else {
      throw badRequest();
    }
  }


  @Override
  protected void doPost(RequestContext requestContext, Connection conn) throws WorkflowException {
    throw methodNotAllowed();
  }

  @Override
  protected void doDelete(RequestContext requestContext, Connection conn) throws WorkflowException {
    throw methodNotAllowed();
  }

  /**
   * Lists the allowed actions, optionally only the available or visible ones.
   * @param availableOnly
   * @param visibleOnly
   */
  private final Map<String, Object> listAvailableActions(Long portfolioId, boolean availableOnly, boolean visibleOnly, RequestContext requestContext, Connection conn) throws SQLException, ServiceException, WorkflowException {
    // Rights are checked against the given ID and the request's 'portfolioid' and 'workflowstepid'
    // parameters before any configuration is read; the ID is null on the Available and Visible
    // routes.
    ServiceLocator.getInstance().getWorkflowAccessChecker().checkWorkflowRights(portfolioId, getLongParameter("portfolioid"), getLongParameter("workflowstepid"),
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowAction.getWorkflowActionsList");

    final WorkflowConf conf = ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(getOrgId());
    final Map<Integer, Map<String, Object>> types = SignaturePortalBase.getActionTypes(this, requestContext, conn);
    final Map<String, Map<String, Object>> values = new LinkedHashMap<>();
    // isFlagEnabledFromSecond decides whether a code is allowed at all, and isFlagEnabled decides
    // whether it is visible. Disallowed codes are dropped untouched, while kept maps get both
    // flags written even if a later filter drops them.
    for(int code: types.keySet()) {
      boolean visible = conf.isFlagEnabled(code);
      boolean allowed = conf.isFlagEnabledFromSecond(code);
      if (!allowed) {
        // not allowed
        continue;
      }
      Map<String, Object> m = types.get(code);
      boolean available = BooleanUtil.isTrue(MapUtil.getBoolean(m, "available"));
      m.put("allowed", allowed);
      m.put("visible", visible);
      if (availableOnly && !available) {
        // not available
        continue;
      }
      if (visibleOnly && !visible) {
        // not visible
        continue;
      }
      // Keys are the code as a string, so 3 becomes "3" and can match an ID in the configured
      // order string; the LinkedHashMap keeps getActionTypes' order for the unordered tail.
      values.put(String.valueOf(code), m);
    }
    final List<Map<String, Object>> order = orderActions(conf, values);
    final Map<String, Object> map = new HashMap<>();
    map.put("_list", order);
    return map;
  }

  /**
   * The portfolioId argument is used as a user ID: it is compared to the session user and loaded
   * through UserIdDao. When it names the session user, data permissions come from the session's
   * own hasPermission; otherwise each permission is checked for that user's name in the current
   * organisation.
   */
  private final Map<String, Object> listActionsWithPermissions(Long portfolioId, RequestContext requestContext, Connection conn) throws WorkflowException, SQLException, ServiceException {
    requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowAction.getWorkflowActionsList");
    final boolean isThisUser = getUserId().getId().equals(portfolioId);
    final UserId user = DaoFactory.getDao(UserIdDao.class).findById(portfolioId, conn);
    final WorkflowConf conf = ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(getOrgId());
    final Map<Integer, Map<String, Object>> types = SignaturePortalBase.getActionTypes(this, requestContext, conn);
    final Map<String, Map<String, Object>> values = new LinkedHashMap<>();
    final UserIdDao dao = new UserIdDao(requestContext, getDatabase());
    for(int code: types.keySet()) {
      boolean visible = conf.isFlagEnabled(code);
      boolean allowed = conf.isFlagEnabledFromSecond(code);
      if (!allowed) {
        // not allowed
        continue;
      }
      // Besides being allowed, a type must not be hidden and must be available; visibility is
      // recorded but never filters here.
      if(ActionCodeUtil.isHidden(code)) {
        continue;
      }
      Map<String, Object> m = types.get(code);
      boolean available = BooleanUtil.isTrue(MapUtil.getBoolean(m, "available"));
      m.put("allowed", allowed);
      m.put("visible", visible);
      if(!available) {
        continue;
      }

      final String datapermission = ActionCodeUtil.getDataPermissionName(code);
      try {
        // A type with no data permission name is never listed. A ServiceException from any check
        // aborts the whole listing.
        if (datapermission != null) {
          boolean isPermitted;
          if (isThisUser) {
            isPermitted = hasPermission(datapermission);
          } else {
            isPermitted = ServiceLocator.getInstance().getPermissionChecker().hasUserDataAccess(datapermission, dao.getUserName(user.getId(), conn), getOrgId());
          }
          if (isPermitted) {
            values.put(String.valueOf(code), m);
          }

        }
      } catch(ServiceException ve) {
        throw newException("Cannot check datapermission for workflow action type " + code, ve);
      }
    }

    // SecSigner is offered only when the server setting enables it and the data permission for
    // type 10000 passes the same self-or-other check; it is keyed 'SecSigner', not by its code.
    if(requestContext.getServerSettings().isSecSignerEnabled()) {
      final int code = 10000;
      final String datapermission = ActionCodeUtil.getDataPermissionName(code);
      try {
        if (datapermission != null) {
          boolean isPermitted;
          if (isThisUser) {
            isPermitted = hasPermission(datapermission);
          } else {
            isPermitted = ServiceLocator.getInstance().getPermissionChecker().hasUserDataAccess(datapermission, dao.getUserName(user.getId(), conn), getOrgId());
          }
          if (isPermitted) {
            values.put("SecSigner", secSignerAction);
          }

        }
      } catch(ServiceException ve) {
        throw newException("Cannot check datapermission for secsigner workflow action type", ve);
      }
    }
    final List<Map<String, Object>> order = orderActions(conf, values);
    final Map<String, Object> map = new HashMap<>();
    map.put("_list", order);
    return map;
  }

  /**
   * Lists the actions offered to an external signer session.
   */
  private final Map<String, Object> listActionsForPortfolio(Long portfolioId, RequestContext requestContext, Connection conn) throws SQLException, ServiceException, WorkflowException {
    // Uses the isFlagEnabledFromThird flag for 'allowed', then drops hidden, unavailable and
    // unsupported types. A remote action type stays only if some provider in remoteSigProvList
    // supports its code. For example, an available, supported, non-remote type 5 is dropped here.
    ServiceLocator.getInstance().getWorkflowAccessChecker().checkWorkflowRights(portfolioId, getLongParameter("portfolioid"), getLongParameter("workflowstepid"),
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowAction.getWorkflowActionsList");

    final WorkflowConf conf = ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(getOrgId());
    List remoteSigProvList = ServiceLocator.getInstance().getRemoteSigProvService2().list(true, getOrgId());
    final Map<Integer, Map<String, Object>> types = SignaturePortalBase.getActionTypes(this, requestContext, conn);
    final Map<String, Map<String, Object>> values = new LinkedHashMap<>();
    for (int code : types.keySet()) {
      boolean visible = conf.isFlagEnabled(code);

      boolean allowed = conf.isFlagEnabledFromThird(code);
      if (!allowed) {
        // not allowed
        continue;
      }
      if(ActionCodeUtil.isHidden(code)) {
        continue;
      }
      Map<String, Object> m = types.get(code);
      boolean available = BooleanUtil.isTrue(MapUtil.getBoolean(m, "available"));
      m.put("allowed", allowed);
      m.put("visible", visible);

      if (!available) {
        // not available
        continue;
      }
      if (!ActionCodeUtil.isSupported(code)) {
        // not supported
        continue;
      }

      if (ActionCodeUtil.isRemoteAction(code)) {
        if (RemoteSigProvService2.anySupports(remoteSigProvList, code)) {
          values.put(String.valueOf(code), m);
        }
        continue;
      }

      // of the remaining action types only type 2 is listed
      if (code == 2) {
        values.put(String.valueOf(code), m);
      }
    }

    // External users get SecSigner only when both the server setting and the workflow
    // configuration allow it; no data permission is checked on this path.
    if (requestContext.getServerSettings().isSecSignerEnabled() && conf.isExternalUserSecSignerAllowed()) {
      values.put("SecSigner", secSignerAction);
    }
    return Collections.singletonMap("_list", orderActions(conf, values));
  }

  /**
   * Orders the actions by the comma-separated IDs configured in the workflow configuration;
   * actions not named there are appended.
   */
  private static List<Map<String, Object>> orderActions(WorkflowConf conf, Map<String, Map<String, Object>> actionsList) {
    // Example: an order of '3,SecSigner,9' with actions keyed 1, 3 and SecSigner gives [3,
    // SecSigner, 1], and the unknown 9 is skipped. Each match is removed from actionsList, so a
    // repeated ID adds its action only once and the leftovers are exactly the unnamed actions.
    List<Map<String, Object>> result = new LinkedList<>();
    // The ordering string comes from getArchiveSignatures; when it is empty, the map's own
    // iteration order is used.
    String order = conf.getArchiveSignatures();
    if (!StringUtils.isEmpty(order)) {
      String[] ids = StringUtils.split(order, ',');
      Map<String, Object> m;
      for (String id : ids) {
        m = actionsList.remove(id);
        if (m != null) {
          result.add(m);
        }
      }
      if(!actionsList.isEmpty()) {
        // append the actions not named in the configured order
        result.addAll(actionsList.values());
      }
    } else {
      result.addAll(actionsList.values());
    }
    return result;
  }



}
