/*
 * Builds a PDF choice field that shows as a list box. writeObjects converts the element bounds to
 * page coordinates and passes the field to the writer. createAnnotation fills the widget with the
 * options, the selected value and its index. createAppearance draws the background and the
 * selected option as one normal appearance. The options list is kept as given, without copying.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;

/**
 * A list box form field.
 */
public class ListBoxField extends AbstractFormField {

  private List<String> options;

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate() {
    // Font and text color are required in addition to name and size, because the appearance draws
    // the selected option as text.
    super.validate();
    if (getFieldName() == null || getFieldName().isEmpty()) {
      throw new IllegalStateException("fieldName cannot be null or length of 0");
    }
    if (getFont() == null) {
      throw new IllegalStateException("font cannot be null");
    }
    if (getTextColor() == null) {
      throw new IllegalStateException("fontColor cannot be null");
    }
    if (getWidth() <= 0) {
      throw new IllegalStateException("width cannot be equal or less than 0");
    }
    if (getHeight() <= 0) {
      throw new IllegalStateException("height cannot be equal or less than 0");
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void writeObjects(PdfDocumentBuilder document, PdfPage2 page, PdfWriter target)
      throws ParseException, SignerException {
    super.writeObjects(document, page, target);

    // The element bounds are converted to a page PDF rectangle before the field is registered with
    // the writer for this page's index.
    FloatRectangle bounds = FloatRectangle.fromAwtRectangle(page.toPdfRectangle(getBounds()));
    target.addFormField(this, page.getPageIndex(), bounds);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PdfDictionary createAnnotation(PdfWriter writer,
      int pageIndex,
      FloatRectangle pageBounds,
      Boolean onPage) throws ParseException {
    int fieldFlags = 67108864;

    PdfDictionary field = createWidget(PdfName.CHOICE, writer, pageIndex, pageBounds);

    field.put(PdfName.FIELD_FLAGS, PdfInteger.valueOf(fieldFlags));

    List<String> options = getOptions();
    PdfArray optionArray = PdfArray.fromStrings(options);
    field.put(PdfName.OPTIONS, optionArray);

    // A null default value is stored as an empty string value.
    String selectedOption = StringUtils.nullToEmpty(getDefaultValue());
    field.put(PdfName.VALUE, PdfStringObject.fromText(selectedOption));

    // The index is looked up by exact match, taking the first occurrence if an option repeats;
    // e.g. options [A, B, C] with default B store [1], while a default not in the list stores an
    // empty array, and null options store no index entry.
    if (options != null) {
      int selectedOptionIndex = options.indexOf(selectedOption);
      if (selectedOptionIndex < 0) {
        field.put(PdfName.INDICES, new PdfArray());
      } else {
        field.put(PdfName.INDICES, new PdfArray(new int[]{selectedOptionIndex}));
      }
    }

    writer.wrapObject(field);
    return field;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected List<PdfDictionary> createAppearance(PdfWriter writer,
      PdfDictionary field,
      FloatRectangle position) throws ParseException {

    PdfDictionary appearanceStream = createBaseAppearance(writer, position);
    StringBuilder stream = createBackground(position);

    // Only a non-empty default value adds text, drawn with 1-unit offsets over the background;
    // otherwise the appearance is the background alone.
    String selectedOption = getDefaultValue();
    if (StringUtils.isNotEmpty(selectedOption)) {
      stream.append(createTextStream(selectedOption, position, 1.0F, 1.0F, true));
    }
    appearanceStream.setEncodedStream(stream.toString().getBytes(StandardCharsets.UTF_8));
    writer.wrapObject(appearanceStream);

    PdfDictionary appearance = new PdfDictionary(writer.getDocument());
    // A single normal appearance is used, with no per-state entries, because the list box has no
    // on and off states.
    appearance.put(PdfName.NORMAL_APPEARANCE, appearanceStream.getReference());
    field.put(PdfName.APPEARANCE, appearance);
    return Collections.singletonList(appearanceStream);
  }

  /**
   * Getter for the options list.
   *
   * @return the options
   */
  public List<String> getOptions() {
    return options;
  }

  /**
   * Setter for the options list. The list contains the options for the listbox
   *
   * @param options Options List
   */
  public void setOptions(List<String> options) {
    this.options = options;
  }

}
