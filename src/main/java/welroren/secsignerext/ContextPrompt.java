package welroren.secsignerext;

import java.util.List;

/**
 * The part of a user prompt naming the document type and the active prompts of that type, each
 * with its name and description, returned by toString.
 */
public class ContextPrompt {

    private final String documentType;
    private final List<? extends Entity> classFields;

    public ContextPrompt(String documentType, List<? extends Entity> classFields) {
        this.documentType = documentType;
        this.classFields = classFields;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("\nThe document is of the type \"").append(documentType).append("\".\n");
        if (classFields != null && !classFields.isEmpty()) {
            sb.append("Documents of this type contain these fields:\n");
            for (Entity field : classFields) {
                sb.append("- ").append(field.getName());
                if (field.getDescription() != null) {
                    sb.append(": ").append(field.getDescription());
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }
}
