package welroren.secsignerext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WflTmplSetting;

/**
 * The WflTmplSettingService provides read and write access to the workflow template settings.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WflTmplSettingService {

    @Injected
    private WflTmplSettingStore settingDao;

    // ----------------------------------------
    // general getter by setting name and workflow template id: support for string, boolean, numeric and date data types

    public enum StringSetting {

        /**
         * No constants are declared, so values() is empty and getAllSettings adds nothing of this
         * type.
         */
        ;

        private String defaultValue;
        private String label;

        public String getDefaultValue() {
            return defaultValue;
        }

        public String getLabel() {
            return label;
        }

        /**
         * This type name is what updateSetting matches, ignoring case, against
         * KeyValueTO.getName().
         */
        public static String getTypeName() {
            return "string";
        }
    }

    public enum BooleanSetting {

        /**
         * The constant name is the stored setting name. Because it is already lower case, it
         * matches the lower-cased lookup in readSetting. The default applies only when no row
         * exists.
         */
        use_template_bypass_workflow_editor(false, "80001123", "80001124")
        ;

        private final Boolean defaultValue;

        private final String codeId;
        private final String altCodeId;

        BooleanSetting(Boolean defaultValue, String codeId0, String codeId1) {
            this.defaultValue = defaultValue;
            this.codeId = codeId0;
            this.altCodeId = codeId1;
        }

        public Boolean getDefaultValue() {
            return this.defaultValue;
        }

        /**
         * @return the code id used to label the setting for the user
         */
        public String getCodeId() {
            return this.codeId;
        }

        public static String getTypeName() {
            return "boolean";
        }
    }

    /**
     * No constants are declared, so no numeric setting is ever read or listed.
     */
    public enum NumericSetting {

        ;

        private Long defaultValue;

        public Long getDefaultValue() {
            return defaultValue;
        }

        public static String getTypeName() {
            return "numeric";
        }
    }

    /**
     * No constants are declared. The String default is not used by getDateSetting and only appears
     * as the label in getAllSettings.
     */
    public enum DateSetting {

        ;

        private String defaultValue;

        public String getDefaultValue() {
            return defaultValue;
        }

        public static String getTypeName() {
            return "date";
        }
    }


    /**
     * <p>Returns the workflow template setting of type "string" determined by the passed setting name for the passed workflow template id. If the setting
     * is found multiple times or there is a mismatch between the setting and the config data type id in the DB, an exception is thrown.</p>
     * <p>Returns a default value if no workflow template setting for the given name and template id is found, so we do not need to distinguish the cases "no data for given name" and "data value is null".</p>
     *
     * @param setting            the setting name as {@link StringSetting}
     * @param workflowTemplateId the workflow template id to fetch the String setting for
     * @param values             0 or 1 values for changing the default value
     * @return the found String value
     * @throws WorkflowException is thrown if multiple settings are found, the data type does not match or reading fails
     */
    public String getStringSetting(@NotNull StringSetting setting, @NotNull Long workflowTemplateId, String... values) throws WorkflowException {

        Objects.requireNonNull(setting, "Cannot getStringSetting: setting is null");
        Objects.requireNonNull(workflowTemplateId, "Cannot getStringSetting: workflowTemplateId is null");

        // Only the first vararg is used. Passing an explicit null makes null the default instead
        // of the enum value.
        return readSetting(workflowTemplateId, setting.name(), "String", TemplateSetting.DATATYPE_STRING, WflTmplSetting::getStringValue, values.length > 0 ? values[0] : setting.getDefaultValue());
    }

    /**
     * <p>Returns the workflow template setting of type "boolean" determined by the passed setting name for the passed workflow template id. If the setting
     * is found multiple times or there is a mismatch between the setting and the config data type id in the DB, an exception is thrown.</p>
     * <p>Returns a default value if no workflow template setting for the given name and template id is found, so we do not need to distinguish the cases "no data for given name" and "data value is null".</p>
     *
     * @param setting            the setting name as {@link BooleanSetting}
     * @param workflowTemplateId the workflow template id to fetch the Boolean setting for
     * @param values             0 or 1 values for changing the default value
     * @return the found Boolean value
     * @throws WorkflowException is thrown if multiple settings are found, the data type does not match or reading fails
     */
    public Boolean getBooleanSetting(@NotNull BooleanSetting setting, @NotNull Long workflowTemplateId, Boolean... values) throws WorkflowException {

        Objects.requireNonNull(setting, "Cannot getBooleanSetting: setting is null");
        Objects.requireNonNull(workflowTemplateId, "Cannot getBooleanSetting: workflowTemplateId is null");

        return readSetting(workflowTemplateId, setting.name(), "Boolean", TemplateSetting.DATATYPE_BOOLEAN, WflTmplSetting::getBooleanValue, values.length > 0 ? values[0] : setting.getDefaultValue());
    }

    /**
     * <p>Returns the workflow template setting of type "numeric" determined by the passed setting name for the passed workflow template id. If the setting
     * is found multiple times or there is a mismatch between the setting and the config data type id in the DB, an exception is thrown.</p>
     * <p>Returns a default value if no workflow template setting for the given name and template id is found, so we do not need to distinguish the cases "no data for given name" and "data value is null".</p>
     *
     * @param setting            the setting name as {@link NumericSetting}
     * @param workflowTemplateId the workflow template id to fetch the Numeric setting for
     * @param values             0 or 1 values for changing the default value
     * @return the found Numeric value
     * @throws WorkflowException is thrown if multiple settings are found, the data type does not match or reading fails
     */
    public Long getNumericSetting(@NotNull NumericSetting setting, @NotNull Long workflowTemplateId, Long... values) throws WorkflowException {

        Objects.requireNonNull(setting, "Cannot getNumericSetting: setting is null");
        Objects.requireNonNull(workflowTemplateId, "Cannot getNumericSetting: workflowTemplateId is null");

        return readSetting(workflowTemplateId, setting.name(), "Numeric", TemplateSetting.DATATYPE_NUMERIC, WflTmplSetting::getNumericValue, values.length > 0 ? values[0] : setting.getDefaultValue());
    }

    /**
     * <p>Returns the workflow template setting of type "date" determined by the passed setting name for the passed workflow template id. If the setting
     * is found multiple times or there is a mismatch between the setting and the config data type id in the DB, an exception is thrown.</p>
     * <p>Returns a default value if no workflow template setting for the given name and template id is found, so we do not need to distinguish the cases "no data for given name" and "data value is null".</p>
     *
     * @param setting            the setting name as {@link DateSetting}
     * @param workflowTemplateId the workflow template id to fetch the Date setting for
     * @param dates              0 or 1 values for changing the default value (here java.util.Date)
     * @return the found Date value
     * @throws WorkflowException is thrown if multiple settings are found, the data type does not match or reading fails
     */
    public Date getDateSetting(@NotNull DateSetting setting, @NotNull Long workflowTemplateId, Date... dates) throws WorkflowException {

        Objects.requireNonNull(setting, "Cannot getDateSetting: setting is null");
        Objects.requireNonNull(workflowTemplateId, "Cannot getDateSetting: workflowTemplateId is null");

        // The enum's String default is not used. Without a passed date, the default is null.
        return readSetting(workflowTemplateId, setting.name(), "Date", TemplateSetting.DATATYPE_DATE, WflTmplSetting::getDateValue, dates.length > 0 ? dates[0] : null);
    }

    /**
     * Only the absence of a row yields the default. A found row with a null value returns null.
     * More than one row, or a data type other than the one expected, raises WorkflowException.
     */
    private <T> T readSetting(Long workflowTemplateId, String settingName, String type, Integer datatypeId, Function<WflTmplSetting, T> fetchFunction, T defaultValue) throws WorkflowException {

        WflTmplSetting example = new WflTmplSetting();
        example.setWorkflowTemplateId(workflowTemplateId);
        // Lookup is by lower-cased name, while updateSetting stores the description unchanged. The
        // two agree only for names that are already lower case.
        example.setName(settingName.toLowerCase());

        try {
            List<WflTmplSetting> matchingSettings = settingDao.findMatching(example);
            if (matchingSettings.size() > 1) {
                throw new WorkflowException("Error while reading " + type + " template setting " +
                        settingName + " for template " + workflowTemplateId + ". Reason: " +
                        "Expected to find exactly one result, but found " + matchingSettings.size());
            }
            if (matchingSettings.isEmpty()) {
                // return default value if no setting found
                return defaultValue;
            }

            // an entry in the database was found for the given parameters
            WflTmplSetting result = matchingSettings.get(0);
            // The Integer id is widened to a long so that it can equal the Long stored by
            // updateSetting. Objects.equals between an Integer and a Long is always false.
            if (!Objects.equals(result.getDataTypeId(), datatypeId.longValue())) {
                throw new WorkflowException("Error while reading " + type + " template setting " +
                        settingName + " for template " + workflowTemplateId + ". Reason: unexpected datatypeid " +
                        result.getDataTypeId());
            }

            return fetchFunction.apply(result);
        } catch (SecSignException e) {
            throw new WorkflowException("Error while reading " + type + " template setting " +
                    settingName + " for template " + workflowTemplateId + ". Reason: " +
                    e.getLocalizedMessage(), e);
        }
    }


    // ----------------------------------------
    // specialized settings related methods


    @NotNull
    public List<TemplateSettingTO> getAllSettings(@NotNull Long templateId) {

        Objects.requireNonNull(templateId, "getAllWflTmplSettings for null workflowTemplateId");
        List<TemplateSettingTO> result = new ArrayList<>();

        // String Settings
        for (StringSetting settingName : StringSetting.values()) {
            try {
                String value = getStringSetting(settingName, templateId);
                TemplateSettingTO setting = new TemplateSettingTO(StringSetting.getTypeName(), settingName.name(), settingName.getLabel(), value);
                result.add(setting);
            } catch (WorkflowException e) {
                Logger.error(e);
                Logger.error("Error while reading string template settings.");
            }
        }

        // Boolean settings
        for (BooleanSetting settingName : BooleanSetting.values()) {
            try {
                Boolean value = getBooleanSetting(settingName, templateId);
                TemplateSettingTO setting = new TemplateSettingTO(BooleanSetting.getTypeName(), settingName.name(),
                        settingName.getCodeId(), value);
                result.add(setting);
            } catch (WorkflowException e) {
                Logger.error(e);
                Logger.error("Error while reading boolean template settings.");
            }
        }

        // Int settings
        for (NumericSetting settingName : NumericSetting.values()) {
            try {
                Long value = getNumericSetting(settingName, templateId);
                TemplateSettingTO setting = new TemplateSettingTO(NumericSetting.getTypeName(), settingName.name(),
                        "", value);
                result.add(setting);
            } catch (WorkflowException e) {
                Logger.error(e);
                Logger.error("Error while reading numeric template settings.");
            }
        }


        // Date settings
        for (DateSetting settingName : DateSetting.values()) {
            try {
                Date value = getDateSetting(settingName, templateId);

                String dateString;
                if (value != null) {
                    // Day.month.four-digit year in the JVM default time zone. A new formatter is
                    // created each time because SimpleDateFormat is not thread-safe.
                    dateString = new SimpleDateFormat("dd.MM.yyyy").format(value);
                } else {
                    dateString = null;
                }
                TemplateSettingTO setting = new TemplateSettingTO(DateSetting.getTypeName(), settingName.name(),
                        settingName.getDefaultValue(), dateString);

                result.add(setting);
            } catch (WorkflowException e) {
                Logger.error(e);
                Logger.error("Error while reading date template settings.");
            }
        }

        return result;
    }


    /**
     * KeyValueTO name picks the type, description is the setting name and value is the new value.
     * An unknown type or a value of the wrong class throws before anything is written.
     */
    public void updateSetting(@NotNull KeyValueTO wflTmplSettingUpdateTO, @NotNull Long workflowTemplateId) throws WorkflowException {

        Objects.requireNonNull(wflTmplSettingUpdateTO, "Update WflTmplSetting with null wflTmplSettingUpdateTO");
        Objects.requireNonNull(workflowTemplateId, "Update WflTmplSetting with null workflowTemplateId");

        WflTmplSetting tmplSetting;
        try {
            // search if there is already a setting of that name for the workflow template id
            WflTmplSetting example = new WflTmplSetting();
            example.setWorkflowTemplateId(workflowTemplateId);
            example.setName(wflTmplSettingUpdateTO.getDescription());

            List<WflTmplSetting> existingSettings = settingDao.findMatching(example);

            tmplSetting = new WflTmplSetting();

            // check string, boolean, numeric types
            if (wflTmplSettingUpdateTO.getName().equalsIgnoreCase(StringSetting.getTypeName()) && wflTmplSettingUpdateTO.getValue() instanceof String) {

                tmplSetting.setStringValue((String) wflTmplSettingUpdateTO.getValue());
                tmplSetting.setDataTypeId(Long.valueOf(TemplateSetting.DATATYPE_STRING.longValue()));

            } else if (wflTmplSettingUpdateTO.getName().equalsIgnoreCase(BooleanSetting.getTypeName()) && wflTmplSettingUpdateTO.getValue() instanceof Boolean) {

                tmplSetting.setBooleanValue((Boolean) wflTmplSettingUpdateTO.getValue());
                tmplSetting.setDataTypeId(Long.valueOf(TemplateSetting.DATATYPE_BOOLEAN.longValue()));

            } else if (wflTmplSettingUpdateTO.getName().equalsIgnoreCase(NumericSetting.getTypeName()) && wflTmplSettingUpdateTO.getValue() instanceof Long) {

                tmplSetting.setNumericValue((Long) wflTmplSettingUpdateTO.getValue());
                tmplSetting.setDataTypeId(Long.valueOf(TemplateSetting.DATATYPE_NUMERIC.longValue()));

            } else if (wflTmplSettingUpdateTO.getName().equalsIgnoreCase(DateSetting.getTypeName())) {

                tmplSetting.setDataTypeId(Long.valueOf(TemplateSetting.DATATYPE_DATE.longValue()));
                // The date type accepts any value. A non-Date value stores a null date and marks
                // dateValue as invalid.
                if (wflTmplSettingUpdateTO.getValue() instanceof Date) {
                    tmplSetting.setDateValue((Date) wflTmplSettingUpdateTO.getValue());
                } else {
                    tmplSetting.setDateValue(null);
                    tmplSetting.setNullColumns("dateValue");
                }
            } else {
                throw new WorkflowException("Unexpected type " + wflTmplSettingUpdateTO.getName() +
                        " or value (type) when trying to update template setting " + wflTmplSettingUpdateTO.getDescription());
            }

            // No existing row inserts a new one, and exactly one row goes to the single-row
            // branch. With more than one matching row, nothing is written and no error is raised.
            if (existingSettings.isEmpty()) {

                tmplSetting.setWorkflowTemplateId(workflowTemplateId);
                tmplSetting.setName(wflTmplSettingUpdateTO.getDescription());
                // create
                Logger.debug("Creating WflTmplSetting for workflowTemplateId: " + workflowTemplateId +
                        " Key: " + wflTmplSettingUpdateTO.getDescription() + " Value: " + wflTmplSettingUpdateTO.getValue());
                this.settingDao.insert(tmplSetting);
            } else if (existingSettings.size() == 1) {

                Logger.debug("Updating WflTmplSetting for workflowTemplateId: " + workflowTemplateId +
                        " Key: " + wflTmplSettingUpdateTO.getDescription() + " Value: " + wflTmplSettingUpdateTO.getValue());
                this.settingDao.update(example, tmplSetting);
            }

        } catch (SecSignException e) {
            throw new WorkflowException("Error while storing template setting. Reason: " + e.getLocalizedMessage(), e);
        }
    }



    // ----------------------------------------

    public static KeyValueTO createBooleanUpdate(@NotNull BooleanSetting settingName, @Nullable Boolean value) {

        Objects.requireNonNull(settingName, "creating WflTmplSettingUpdateTO with null as BooleanSettings");

        KeyValueTO customUpdate = new KeyValueTO();
        customUpdate.setName(BooleanSetting.getTypeName());
        customUpdate.setDescription(settingName.name());
        customUpdate.setValue(value);

        return customUpdate;
    }
}
