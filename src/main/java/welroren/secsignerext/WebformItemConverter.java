/*
 * Builds a new WFormTempItem from a form item, stamped with the current time. The type text
 * becomes a numeric id, and unknown text gives the short-answer id through fromValue's fallback.
 */
package welroren.secsignerext;

import java.util.Date;

import welroren.webforms.bo.WFormTempItem;

public class WebformItemConverter {
    public static WFormTempItem toTempItem(FormItemData item) {
        WFormTempItem tempItem = new WFormTempItem();
        tempItem.setExternalId(item.getExternalId());
        tempItem.setTitle(item.getLabel());
        tempItem.setWFormItemTypeId(WebformItemType.fromValue(item.getType()).getId());
        tempItem.setConfig(item.getConfig());
        tempItem.setOptions(item.getOptions());
        tempItem.setDateCreated(new Date()); // Ensure creation timestamp is set
        return tempItem;
    }
}
