package welroren.secsignerext;

import java.util.Set;

/**
 * The user prompt with the form field labels and the text of the document to read them from,
 * returned by toString.
 */
public class DocumentTextPrompt {

    private final String documentText;
    private final Set<String> labels;

    public DocumentTextPrompt(String documentText, Set<String> labels) {
        this.documentText = documentText;
        this.labels = labels;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Form field labels:\n");
        for (String label : labels) {
            sb.append("- ").append(label).append('\n');
        }
        sb.append("\nDocument text:\n").append(documentText).append('\n');
        return sb.toString();
    }
}
