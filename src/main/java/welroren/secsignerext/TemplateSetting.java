package welroren.secsignerext;

/**
 * The data type ids of workflow template settings, stored in WflTmplSetting.dataTypeId and telling
 * which of its value columns holds the value.
 */
public final class TemplateSetting {

    public static final Integer DATATYPE_STRING = 1;
    public static final Integer DATATYPE_BOOLEAN = 2;
    public static final Integer DATATYPE_NUMERIC = 3;
    public static final Integer DATATYPE_DATE = 4;

    private TemplateSetting() {
    }
}
