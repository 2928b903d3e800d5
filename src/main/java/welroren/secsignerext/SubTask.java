package welroren.secsignerext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Represents a subtask on workflow page.
 */
public class SubTask {

    /**
     * Allowed subtask names mapped to their position in the sequence.
     */
    static final Map<String,Integer> allowedSubtaskOrder;

    /**
     * Initialize {@link SubTask#allowedSubtaskOrder}
     */
    static {
        AtomicInteger index = new AtomicInteger(0);
        allowedSubtaskOrder = Stream.of(
                "Info",
                "PermalinkSignUp",
                "PermalinkStartWorkflow",
                "AlternativeAccessOptions",
                "OtpAccess",
                "EidAccess",
                "AlternativeActions",
                "Delegate",
                "Preview",
                "Ident",
                "",
                "",
                "CheckDocument",
                "Form",
                "Download",
                "Upload",
                "Sign",
                "Done",
                "Error",
                "Verify").collect(Collectors.toMap(Function.identity(), v-> index.getAndIncrement(), (first, second) -> first));
    }

    /**
     * Returns true if name is a allowed sub-task name.
     * @param name sub-task name.
     * @return true if allowed. false otherwise.
     */
    public static boolean isAllowedName(String name) {
        if(name == null) {
            return false;
        }
        return allowedSubtaskOrder.containsKey(name);
    }


    /**
     * Compare two subtasks by sequence. The sequence is based on the position of the subtask name
     * in {@link SubTask#allowedSubtaskOrder}
     * @param a1 subtask 1
     * @param a2 subtask 2
     * @return -1, 0 or 1 as subtask 1 is less than, equal to, or greater than subtask 2.
     */
    public static int compareBySequence(SubTask a1, SubTask a2) {
        return allowedSubtaskOrder.get(a1.getName()).compareTo(allowedSubtaskOrder.get(a2.getName()));
    }


    private final String name;
    private Long stepId;
    private boolean required;
    private boolean optional;
    private String title;
    private String description;
    private String label;
    private String url;
    private String redirect;
    private Integer order;
    private String target;
    private boolean hidden;
    private boolean visible;
    private Long ownerId;
    private String message;
    private String caption;
    private String hint;
    private String footer;
    private String header;
    private Boolean enabledFlag;
    private List<Long> dependencyIds;
    private boolean ready;
    private boolean done;
    private String note;
    private Integer countryCode;

    /**
     * Construct a new {@link SubTask} instance.
     * @param name name of subtask.
     * @throws WorkflowException if the name is empty or not allowed.
     */
    public SubTask(String name) throws WorkflowException {

        if(StringUtils.isEmpty(name)) {
            throw new WorkflowException("Cannot create workflow action subtask. Subtask name is null or empty.");
        }
        if(!isAllowedName(name)) {
            throw new WorkflowException("Cannot create workflow action subtask. Subtask name is not in the list of allowed subtask names: "+name);
        }
        this.name = name;
    }

    /**
     * Returns the hash code for this SubTask object
     * @return the hash code calculated from the name.
     */
    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "SubTask("+getName()+")";
    }

    /**
     * Gets name of subtask.
     * @return the name of the subtask.
     */
    public String getName() {
        return name;
    }
    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setStepId(Long stepId) {
        this.stepId = stepId;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setRedirect(String redirect) {
        this.redirect = redirect;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Integer getCountryCode() {
        return countryCode;
    }

    /** The country calling code of the signer's mobile number, set along with the number as target. */
    public void setCountryCode(int countryCode) {
        this.countryCode = countryCode;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setEnabledFlag(Boolean enabledFlag) {
        this.enabledFlag = enabledFlag;
    }

    public List<Long> getDependencyIds() {
        return dependencyIds;
    }

    public void setDependencyIds(List<Long> dependencyIds) {
        this.dependencyIds = dependencyIds;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /*
     * The properties the pages of the subtask show: its bean values are the page's placeholders
     * (ExternalSignaturePage.render, ExternalSignatureDownloadPage.renderDownloadPage).
     */

    /** The name of the one who sent the signature request (Info). */
    public String getCaption() {
        return caption;
    }

    /** The first name of the sender's identity profile (Info). */
    public String getHint() {
        return hint;
    }

    /** The last name of the sender's identity profile (Info). */
    public String getFooter() {
        return footer;
    }

    /** The note of the step or permalink template (Info). */
    public String getHeader() {
        return header;
    }

    public boolean isOptional() {
        return optional;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLabel() {
        return label;
    }

    /** The signer's e-mail address (access and identification steps). */
    public String getUrl() {
        return url;
    }

    /** The signer's masked mobile number (access and identification steps). */
    public String getRedirect() {
        return redirect;
    }

    /** The national part of the signer's mobile number. */
    public String getTarget() {
        return target;
    }

    /** The ids of the form instances to fill, comma-separated (Form). */
    public String getMessage() {
        return message;
    }

    /** Set for a step that only uploads documents (Upload). */
    public Boolean getEnabledFlag() {
        return enabledFlag;
    }
}
