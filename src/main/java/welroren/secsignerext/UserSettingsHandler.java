/*
 * Reads and writes the per-user settings of a dashboard session and renders the settings page. A
 * GET either answers a delegate lookup, when both the delegatelookup and name parameters are
 * present, or lists the user's stored settings keyed by name. The listing adds the org's absence
 * options and, when absence dates are allowed and automatic delegation is enabled, the
 * rights-check flag and the portfolios the service reports as not delegateable to the chosen
 * delegate. POST turns each request parameter named like a SettingKeys enum key into a typed entry
 * and saves all entries in one call, while DELETE blanks a single string setting. render uses the
 * flags that GET leaves in responseData to drop page sections, then fills the tokens.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.secsignerext.SettingKeys.BooleanKey;
import welroren.secsignerext.SettingKeys.DateKey;
import welroren.secsignerext.SettingKeys.NumericKey;
import welroren.secsignerext.SettingKeys.StringKey;
import welroren.user.bo.UserConfig;
import welroren.workflow.bo.WorkflPortfolio;

public class UserSettingsHandler extends LoginStepBase
{
   @Override
   protected Set<Integer> getAllowedSessionTypes()
   {
      return DASHBOARD_SESSION_TYPES;
   }

   @Override
   protected void doGet(final RequestContext requestContext, final Connection con)
         throws WorkflowException, SQLException, ServiceException
   {
      final List<UserSettingEntry> settings = ServiceLocator.getInstance().getSettingsService().getSettings(getUserId().getId());
      
      // A delegate lookup returns early with only the lookup result, without settings or absence
      // data; sortByColumn is passed on as read.
      if (hasParameter("delegatelookup") && hasParameter("name")) 
      {
        final String name = getParameter("name");
        final String sortByColumn = getParameter("sortByColumn");
        final Map<String, ?> lookup = ServiceLocator.getInstance().getAuthIdUserLookupService().lookupSecSignIdUsersWithoutOwnUser(
              getOrgId(), getUserId().getId(), name, sortByColumn);
        // The lookup entries are added to the existing responseData.
        responseData.putAll(lookup);
        return;
      }

      // Fill result
      final Map<String, Object> res = new LinkedHashMap<>();
      // The LinkedHashMap keeps the service's order of settings. Each setting name maps to a small
      // map of type, name, display name and value, which addSettingsPlaceholders later reduces to
      // its value.
      for (UserSettingEntry s : settings)
      {
         Map<String, Object> m = toSettingMap(s);
         res.put(s.getName(), m);
      }
      // responseData is replaced by this map, so the absence entries below go into the same
      // answer.
      responseData = res;

      // Retrieve user config items
      final UserConfig userConfig = ServiceLocator.getInstance().getContactDirectoryChecker().getUserConfig(getOrgId());
      // Set alwaysAbsence on date time
      responseData.put("alwabsencedate", userConfig.getAlwAbsenceDate());
      responseData.put("alwabsencedelegate", userConfig.getAlwAbsenceDelegate());

      // Boolean.TRUE.equals treats a null flag as false, so the delegation part is skipped.
      if (Boolean.TRUE.equals(userConfig.getAlwAbsenceDate())) 
      {
         boolean delegateEnabled = ServiceLocator.getInstance().getSignaturePortalAutomaticDelegationService().isFeatureEnabled(getOrgId());
         responseData.put("absence_delegate_enabled", delegateEnabled);
         
         // Without the delegation feature, the rights-check flag and the warning list are left
         // out; render reads absence_delegate_enabled to decide whether the delegation section
         // stays.
         if (!delegateEnabled) 
         {
            return;
         }
         
         boolean hasDelegateRights = ServiceLocator.getInstance().getWorkflowConfigService().isPermissionCheckEnabled(getOrgId());
         responseData.put("absence_delegate_rights_check_warning", hasDelegateRights);
         
         // The stored delegate_secsignid setting names the chosen delegate. The warning list is
         // computed only when that setting is not blank.
         final String warningSetting = ServiceLocator.getInstance().getSettingsService().getSettingValue(
               SettingKeys.StringKey.delegate_secsignid, getUserId().getId());
         
         if (StringUtils.isNotBlank(warningSetting)) 
         {
            final List<WorkflPortfolio> warningList = ServiceLocator.getInstance().getSignaturePortalAutomaticDelegationService()
                  .getAllNonDelegateablePortfolioDueToProcessRights(getOrgId(), getUserId().getId(), warningSetting);
            // Only the portfolio names are sent, collected into a set, so a duplicate name appears
            // once and the order is not kept.
            responseData.put("absence_delegate_warning_list_items",
                  warningList.stream().map(WorkflPortfolio::getName).collect(Collectors.toSet()));
         }
         
      }
   }

   /**
    * Builds one setting's entry for the GET answer; the display name is the message found under
    * the setting's label key.
    */
   private final Map<String, Object> toSettingMap(UserSettingEntry s)
   {
      final Map<String, Object> m = new HashMap<>();
      m.put("type", s.getType());
      m.put("name", s.getName());
      m.put("displayname", Messages.lookup(s.getLabelKey()));
      m.put("value", s.getValue());
      return m;
   }

   @Override
   protected void doPost(final RequestContext requestContext, final Connection con)
         throws SQLException, ServiceException, WorkflowException
   {
      final Map<String, Object> reqParams = getParameters();
      final List<NameValueTO> settings = new ArrayList<>();

      // Each parameter is checked against all four key enums, and parameters matching no key are
      // ignored. In every entry, the name field carries the type (string, boolean, numeric or
      // date) and the description carries the setting key.
      for (final String paramName : reqParams.keySet())
      {
         for (final StringKey stringKey : StringKey.values())
         {
            if (Objects.equals(stringKey.name(), paramName))
            {
               // String and boolean values are passed on as they came in, without conversion.
               final Object value = reqParams.get(paramName);
               final NameValueTO entry = new NameValueTO();
               entry.setDescription(paramName);
               entry.setName("string");
               entry.setValue(value);
               settings.add(entry);
            }
         }
         for (final BooleanKey booleanKey : BooleanKey.values())
         {
            if (Objects.equals(booleanKey.name(), paramName))
            {
               final Object value = reqParams.get(paramName);
               final NameValueTO entry = new NameValueTO();
               entry.setDescription(paramName);
               entry.setName("boolean");
               entry.setValue(value);
               settings.add(entry);
            }
         }
         for (final NumericKey numericKey : NumericKey.values())
         {
            if (Objects.equals(numericKey.name(), paramName))
            {
               // Numeric values are read through MapUtil.getLong rather than taken raw.
               final Long value = MapUtil.getLong(reqParams, paramName);
               final NameValueTO entry = new NameValueTO();
               entry.setDescription(paramName);
               entry.setName("numeric");
               entry.setValue(value);
               settings.add(entry);
            }
         }
         for (final DateKey dateKey : DateKey.values())
         {
            if (Objects.equals(dateKey.name(), paramName))
            {
               Date dateValue;
               try
               {
                  // A date that can't be parsed aborts the whole request before the save, so none
                  // of its settings are stored.
                  dateValue = MapUtil.getDate(reqParams, paramName);
               }
               catch (final ParseException e)
               {
                  throw newException("Could not parse date " + getParameter(paramName), e);
               }
               final NameValueTO entry = new NameValueTO();
               entry.setDescription(dateKey.name());
               entry.setName("date");
               entry.setValue(dateValue);
               settings.add(entry);
            }
         }
      }

      // All collected entries are saved in one call after the loop; if no parameter matched, the
      // list passed is empty.
      ServiceLocator.getInstance().getSettingsService().saveSettings(getUserId().getId(), settings);
   }

   @Override
   protected void doDelete(final RequestContext requestContext, final Connection con)
         throws WorkflowException
   {
      // Without a key parameter, DELETE does nothing.
      if (hasParameter("key"))
      {
         final String settingToDelete = getParameter("key");

         final List<NameValueTO> settings = new ArrayList<>();

         // Only string keys can be deleted, which is done by saving an empty string; any other key
         // leaves the list empty, and the save call gets no entries.
         for (final StringKey stringKey : StringKey.values())
         {
            if (Objects.equals(stringKey.name(), settingToDelete))
            {
               final NameValueTO entry = new NameValueTO();
               entry.setDescription(settingToDelete);
               entry.setName("string");
               entry.setValue("");
               settings.add(entry);
            }
         }

         ServiceLocator.getInstance().getSettingsService().saveSettings(getUserId().getId(), settings);
      }
   }

   @Override
   public StringBuilder render()
   {
      return buildSettingsPage();
   }

   private final StringBuilder buildSettingsPage()
   {
      final String fileName = "pattern/pattern_usersetting_config.html";
      final StringBuilder sb = loadPattern(fileName);

      Map<String, String> att = new HashMap<>();
      // Placeholders are built from all of responseData, so flags such as absence_delegate_enabled
      // become tokens too.
      addSettingsPlaceholders(att, responseData);

      // With the delegation feature on, the rights-check warning section stays only when that flag
      // is set; with it off, the whole delegation section is removed. Sections are removed before
      // the tokens are replaced.
      if (MapUtil.hasFlag(responseData, "absence_delegate_enabled")) 
      {
         if (!MapUtil.hasFlag(responseData, "absence_delegate_rights_check_warning")) 
         {
            StringUtils.removeSection(sb, "absence_delegate_rights_check_warning");
         }
      } else 
      {
         StringUtils.removeSection(sb, "absence_delegate_enabled");
      }
      StringUtils.replaceTokens(sb, att);

      return sb;
   }

   /**
    * Puts the placeholders of the settings page: each setting's stored value under "%name%" (a
    * date as yyyy-MM-dd, the form's format; none as ""), and each other entry under its key.
    */
   private static void addSettingsPlaceholders(final Map<String, String> att, final Map<String, Object> result)
   {
      for (final Map.Entry<String, Object> entry : result.entrySet())
      {
         // Setting entries are maps from toSettingMap and give their value; plain entries such as
         // the absence flags are used directly.
         Object value = entry.getValue() instanceof Map ? ((Map<?, ?>) entry.getValue()).get("value") : entry.getValue();
         if (value instanceof Date)
         {
            value = new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
         }
         att.put("%" + entry.getKey() + "%", value == null ? "" : value.toString());
      }
   }

}
