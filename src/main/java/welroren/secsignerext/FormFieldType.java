package welroren.secsignerext;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The type of a form template field: its data type name (see AttributeDatatype) and its label.
 */
public class FormFieldType {

    private final String datatype;
    private final Label label;

    public FormFieldType(String datatype, @Nullable Label label) {
        this.datatype = datatype;
        this.label = label;
    }

    public String getDatatype() {
        return datatype;
    }

    @Nullable
    public Label getLabel() {
        return label;
    }

    /**
     * A label in several languages.
     */
    public static class Label {

        private final Map<String, String> texts;

        /**
         * @param texts the label by language code ("de", "en")
         */
        public Label(Map<String, String> texts) {
            this.texts = texts;
        }

        /**
         * @return the label in the language, else in English, else any one
         */
        public String render(String language) {
            String text = texts.get(language);
            if (text == null) {
                text = texts.get("en");
            }
            return text != null || texts.isEmpty() ? text : texts.values().iterator().next();
        }
    }
}
