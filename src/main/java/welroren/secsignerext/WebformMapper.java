package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

import welroren.webforms.bo.WForm;

public class WebformMapper {


    /**
     * Convert WForm (business object) to WebformTO (transfer object).
     *
     * @param form the WForm entity to be converted
     * @return a WebformTO instance mapped from the given WForm
     */
    public static WebformTO toTransferObject(WForm form) {
        // A null form gives null here, while toMap gives an empty map for null.
        if (form == null) {
            return null;
        }

        WebformTO webformTO = new WebformTO();
        webformTO.setExternalId(form.getExternalId()); // Map external ID
        webformTO.setName(form.getName());
        webformTO.setDateCreated(form.getDateCreated()); // Map created timestamp
        webformTO.setDateChanged(form.getDateChanged()); // Map changed timestamp
        // orgId is carried on the transfer object, but toMap does not write it.
        webformTO.setOrgId(form.getOrgId());// Map organization ID

        return webformTO;
    }



    /**
     * Convert WebformTO to a Map.
     *
     * @param webformTO the transfer object to be converted
     * @return a Map representing the transfer object
     */
    public static Map<String, Object> toMap(WebformTO webformTO) {
        // A null input gives an empty, mutable map, never null.
        if (webformTO == null) {
            return new HashMap<>();
        }

        Map<String, Object> map = new HashMap<>();
        // The same external ID goes under both "id" and "externalid", the two aliases FieldAliases
        // lists for externalId.
        map.put("id", webformTO.getExternalId());                // External ID
        map.put("externalid", webformTO.getExternalId());        // External ID
        map.put("name", webformTO.getName());                   // Name

        if (webformTO.getDateCreated() != null) {
            // Dates are written as epoch milliseconds. A missing date leaves its key out of the
            // map rather than mapping it to null.
            map.put("datecreated", webformTO.getDateCreated().getTime()); // Date created
        }

        if (webformTO.getDateChanged() != null) {
            map.put("datechanged", webformTO.getDateChanged().getTime()); // Date changed
        }

        return map;
    }

}
