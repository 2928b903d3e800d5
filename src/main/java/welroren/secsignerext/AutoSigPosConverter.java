/*
 * Converts AutoSigPos entities into plain maps keyed by parameter name, one HashMap per entity, in
 * input order. toMaps copies each getter's value into the map and calls toPages to turn the stored
 * page index string into a list of numbers. The class has no state and cannot be instantiated.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.AutoSigPos;

/**
 * Turns stored automatic signature positions into the parameter maps that AutoSigPosResolver
 * reads.
 */
public final class AutoSigPosConverter {

    private AutoSigPosConverter() {
    }

    /**
     * @return one map per position, in list order. Keys are lower case, except the anchor keys
     *         ("anchorPage" … "templatePageHeight", "isTemplateKeyword") and "signerFirstName" /
     *         "signerLastName". The page indices ("1,3") become the list "pages".
     */
    @NotNull
    public static List<Map<String, Object>> toMaps(@NotNull List<AutoSigPos> autoSigPositions) {
        List<Map<String, Object>> maps = new ArrayList<>(autoSigPositions.size());
        for (AutoSigPos autoSigPos : autoSigPositions) {
            // A null flag counts as false, so both template-keyword keys hold a non-null Boolean.
            // The other values are put as the getters return them and may be null.
            boolean templateKeyword = Boolean.TRUE.equals(autoSigPos.getIsTemplateKeyword());
            Map<String, Object> map = new HashMap<>();
            map.put("autosigposid", autoSigPos.getId());
            map.put("shortname", autoSigPos.getShortName());
            map.put("searchphrase", autoSigPos.getSearchPhrase());
            map.put("pagemode", autoSigPos.getPageMode());
            // The "pages" value is never null: a missing or empty index string gives an empty
            // list.
            map.put("pages", toPages(autoSigPos.getPageIndices()));
            map.put("xalignment", autoSigPos.getXAlignment());
            map.put("yalignment", autoSigPos.getYAlignment());
            map.put("isautoseal", autoSigPos.getIsAutoSeal());
            map.put("wflactiontypeid", autoSigPos.getWflActionTypeId());
            map.put("teasertext", autoSigPos.getTeaserText());
            map.put("templateid", autoSigPos.getTemplateId());
            // The flag is stored under both a lower-case and a camel-case key, so readers using
            // either spelling see the same value.
            map.put("istemplatekeyword", templateKeyword);
            map.put("isTemplateKeyword", templateKeyword);
            map.put("anchorPage", autoSigPos.getAnchorPage());
            map.put("anchorTop", autoSigPos.getAnchorTop());
            map.put("anchorLeft", autoSigPos.getAnchorLeft());
            map.put("anchorWidth", autoSigPos.getAnchorWidth());
            map.put("anchorHeight", autoSigPos.getAnchorHeight());
            map.put("templatePageWidth", autoSigPos.getTemplatePageWidth());
            map.put("templatePageHeight", autoSigPos.getTemplatePageHeight());
            map.put("signername", autoSigPos.getSignerName());
            map.put("signerFirstName", autoSigPos.getSignerFirstname());
            map.put("signerLastName", autoSigPos.getSignerLastname());
            map.put("workflowstepid", autoSigPos.getWorkflowStepId());
            map.put("isautocompletion", autoSigPos.getIsAutoCompletion());
            map.put("iscoordautosigpos", autoSigPos.getIsCoordAutoSigPos());
            map.put("topcoord", autoSigPos.getTopCoord());
            map.put("leftcoord", autoSigPos.getLeftCoord());
            map.put("pagenum", autoSigPos.getPageNum());
            map.put("useasdefaultpos", autoSigPos.getUseAsDefaultPos());
            maps.add(map);
        }
        return maps;
    }

    @NotNull
    private static List<Long> toPages(@Nullable String pageIndices) {
        List<Long> pages = new ArrayList<>();
        if (pageIndices != null) {
            // Any run of commas, semicolons or whitespace separates entries, so "1, 3;5" gives [1,
            // 3, 5]. A leading separator, as in " 1,3", yields an empty first token, which is
            // skipped. A non-numeric token makes Long.valueOf throw NumberFormatException.
            for (String page : pageIndices.split("[,;\\s]+")) {
                if (!page.isEmpty()) {
                    pages.add(Long.valueOf(page));
                }
            }
        }
        return pages;
    }
}
