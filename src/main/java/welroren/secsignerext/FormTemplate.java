package welroren.secsignerext;

import java.util.List;

/**
 * A form laid over the pages of a PDF: its fields, each with type, page and place.
 */
public class FormTemplate {

    private final List<Field> fields;

    public FormTemplate(List<Field> fields) {
        this.fields = fields;
    }

    public List<Field> getFields() {
        return fields;
    }

    /**
     * One field of the form: its name, its index in the field data, its type, its zero-based page
     * and its place in page units measured from the page's top-left corner.
     */
    public static class Field {

        private final String name;
        private final Integer index;
        private final FormFieldType formFieldType;
        private final Integer pageNumber;
        private final Integer x;
        private final Integer top;
        private final Integer width;
        private final Integer height;

        public Field(String name, Integer index, FormFieldType formFieldType, Integer pageNumber, Integer x, Integer top,
                     Integer width, Integer height) {
            this.name = name;
            this.index = index;
            this.formFieldType = formFieldType;
            this.pageNumber = pageNumber;
            this.x = x;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        public String getName() {
            return name;
        }

        public Integer getIndex() {
            return index;
        }

        public FormFieldType getFormFieldType() {
            return formFieldType;
        }

        public Integer getPageNumber() {
            return pageNumber;
        }

        public Integer getX() {
            return x;
        }

        public Integer getTop() {
            return top;
        }

        public Integer getWidth() {
            return width;
        }

        public Integer getHeight() {
            return height;
        }
    }
}
