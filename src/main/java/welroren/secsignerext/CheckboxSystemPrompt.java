package welroren.secsignerext;

/**
 * The system prompt for deciding the states of check box form fields from a document, returned
 * by toString.
 */
public class CheckboxSystemPrompt {

    private final String serviceName;

    /**
     * @param serviceName the name of the service the assistant works for
     */
    public CheckboxSystemPrompt(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public String toString() {
        return "You are an assistant of " + serviceName + " that fills in forms.\n"
                + "You receive the text of a document and the labels of check boxes.\n"
                + "For each label, decide from the document whether the box is to be checked.\n"
                + "Answer with one JSON object only: each key is a label exactly as given, each value is true or false.\n"
                + "Leave out labels the document says nothing about. Do not guess.";
    }
}
