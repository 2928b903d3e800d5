package welroren.secsignerext;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * One step of a portfolio's history: the history entries sharing a group key, shown by their
 * latest entry (user, signer type, status, note, time) and the statuses of all of them.
 */
public class HistoryGroup {

    private final Long userId;
    private final SignerType2 signerType;
    private final String status;
    private final String note;
    private final List<String> statusLabels;
    private final Instant date;

    /**
     * @param status       the title code of the group's status
     * @param statusLabels the title codes of the statuses of all entries, in date order
     */
    public HistoryGroup(Long userId, SignerType2 signerType, String status, String note, List<String> statusLabels, Instant date) {
        this.userId = userId;
        this.signerType = signerType;
        this.status = status;
        this.note = note;
        this.statusLabels = statusLabels;
        this.date = date;
    }

    /**
     * @return the step as map: userid, signertype (its name), status and statuses (translated),
     *         note and date (ISO-8601)
     */
    @NotNull
    public Map<String, Object> render(@NotNull Locale locale, @NotNull OrgTheme orgTheme) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("userid", userId);
        map.put("signertype", SignerType2.getTypeName(signerType.getSignerType()));
        map.put("status", status == null ? null : orgTheme.translate(status, locale));
        map.put("statuses", statusLabels.stream()
                .map(label -> label == null ? null : orgTheme.translate(label, locale))
                .collect(Collectors.toList()));
        map.put("note", note);
        map.put("date", date == null ? null : date.toString());
        return map;
    }
}
