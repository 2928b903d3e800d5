/*
 * Holds an accept choice and a reject choice for a notification as final fields set once by the
 * constructor, with one getter returning each part as it was given.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * A decision a notification offers its reader: an accept and a reject choice, each posted to its URL
 * with its request body, labelled by a translation key and carried out by its callback.
 */
public class DecisionAction implements HelpLink {

    private final String acceptUrl;
    private final String acceptBody;
    private final String acceptLabelKey;
    /**
     * Stored only; this class never calls the callback, so whoever takes it from the getter
     * decides when it runs.
     */
    private final ActionCallback acceptAction;
    private final String rejectUrl;
    private final String rejectBody;
    private final String rejectLabelKey;
    private final ActionCallback rejectAction;

    /**
     * Parameters come in the same order as the fields, all accept parts then all reject parts; as
     * six of them are Strings, a swapped pair still compiles and silently mixes the two choices.
     */
    public DecisionAction(@NotNull String acceptUrl, @NotNull String acceptBody, @NotNull String acceptLabelKey, @NotNull ActionCallback acceptAction,
            @NotNull String rejectUrl, @NotNull String rejectBody, @NotNull String rejectLabelKey, @NotNull ActionCallback rejectAction) {
        this.acceptUrl = acceptUrl;
        this.acceptBody = acceptBody;
        this.acceptLabelKey = acceptLabelKey;
        this.acceptAction = acceptAction;
        this.rejectUrl = rejectUrl;
        this.rejectBody = rejectBody;
        this.rejectLabelKey = rejectLabelKey;
        this.rejectAction = rejectAction;
    }

    @NotNull
    public String getAcceptUrl() {
        return acceptUrl;
    }

    @NotNull
    public String getAcceptBody() {
        return acceptBody;
    }

    @NotNull
    public String getAcceptLabelKey() {
        return acceptLabelKey;
    }

    @NotNull
    public ActionCallback getAcceptAction() {
        return acceptAction;
    }

    @NotNull
    public String getRejectUrl() {
        return rejectUrl;
    }

    @NotNull
    public String getRejectBody() {
        return rejectBody;
    }

    @NotNull
    public String getRejectLabelKey() {
        return rejectLabelKey;
    }

    @NotNull
    public ActionCallback getRejectAction() {
        return rejectAction;
    }
}
