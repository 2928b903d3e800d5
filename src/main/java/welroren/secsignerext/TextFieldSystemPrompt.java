package welroren.secsignerext;

/**
 * The system prompt for reading the values of text form fields from a document, returned by
 * toString.
 */
public class TextFieldSystemPrompt {

    private final String serviceName;

    /**
     * @param serviceName the name of the service the assistant works for
     */
    public TextFieldSystemPrompt(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public String toString() {
        return "You are an assistant of " + serviceName + " that fills in forms.\n"
                + "You receive the text of a document and the labels of form fields.\n"
                + "For each label, find the value the document gives for it.\n"
                + "Answer with one JSON object only: each key is a label exactly as given, each value is the text found.\n"
                + "Leave out labels for which the document gives no value. Do not invent values.";
    }
}
