package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The data types of configurable attributes and form fields, stored as their number; the name is
 * the lower-case word the pages and templates use.
 */
public final class AttributeDatatype {

    public static final Integer TEXT = 1;
    public static final Integer PASSWORD = 2;
    public static final Integer STRING = 3;
    public static final Integer DEPARTMENT = 4;
    public static final Integer MULTILINE = 5;
    public static final Integer CHECKBOX = 6;

    /** The type of attributes that name none. */
    public static final Integer DEFAULT = TEXT;

    /** The names, at index number - 1. */
    private static final List<String> NAMES = List.of("text", "password", "string", "department", "multiline", "checkbox");

    private AttributeDatatype() {
    }

    /**
     * @return the name of the type
     * @throws ServiceException for an unknown number
     */
    @NotNull
    public static String nameOf(Integer datatype) throws ServiceException {
        if (datatype == null || datatype < 1 || datatype > NAMES.size()) {
            throw new ServiceException("Unknown attribute datatype " + datatype);
        }
        return NAMES.get(datatype - 1);
    }

    /**
     * @return the number of the type with this name (case-insensitive)
     * @throws ServiceException for an unknown name
     */
    @NotNull
    public static Integer fromName(String name) throws ServiceException {
        int i = name == null ? -1 : NAMES.indexOf(name.toLowerCase());
        if (i < 0) {
            throw new ServiceException("Unknown attribute datatype " + name);
        }
        return i + 1;
    }

    /** Loads the information on a user as a map. */
    @FunctionalInterface
    public interface UserInfoSource {
        Map<String, Object> load(Long userId) throws WorkflowException;
    }

    /**
     * Checks a value entered for an attribute of the given type: checkboxes take "true" or "false",
     * and only multi-line types take line breaks. A null value passes.
     *
     * @throws WorkflowException with status 400 for an unknown type or a value the type does not take
     */
    public void validateValue(String value, int datatype, Long orgId, UserInfoSource userInfo, Connection con) throws WorkflowException {
        try {
            nameOf(datatype);
        } catch (ServiceException e) {
            throw new WorkflowException(e.getMessage(), 400, e);
        }
        if (value == null) {
            return;
        }
        if (CHECKBOX == datatype && !"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
            throw new WorkflowException("The value '" + value + "' is no checkbox value.", 400);
        }
        if (MULTILINE != datatype && (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0)) {
            throw new WorkflowException("A value of type '" + NAMES.get(datatype - 1) + "' must be a single line.", 400);
        }
    }
}
