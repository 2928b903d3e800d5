/*
 * Builds a PDF checkbox button field with an Off and an On appearance, plus an optional read-only
 * text annotation showing the field's value beside the box. createAnnotation calls createWidget,
 * which places a square widget whose side is the field height, fills in the widget entries, adds
 * the label annotation when a value is set, and then calls createAppearance. createAppearance
 * builds both state streams on top of createBaseAppearance and createBackground. The default value
 * picks which state the widget starts in.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

/**
 * A simple checkbox form field.
 */
public class CheckBoxField extends AbstractFormField {

  /**
   * Picks the mark drawn in the On appearance: true draws a tick, false (the default) draws a
   * diagonal cross.
   */
  private boolean bordered;

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate() {
    // Runs the inherited checks first, then requires a non-empty field name and a positive width
    // and height, throwing IllegalStateException otherwise.
    super.validate();
    if (getFieldName() == null || getFieldName().isEmpty()) {
      throw new IllegalStateException("fieldName cannot be null or length of 0");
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
  public PdfDictionary createAnnotation(PdfWriter document,
      int pageIndex,
      FloatRectangle pageBounds,
      Boolean onPage) throws ParseException {
    PdfDictionary field = createWidget(PdfName.BUTTON, document, pageIndex, pageBounds);
    // Boolean.parseBoolean yields true only for "true" in any letter case, so null, empty or any
    // other default value starts the box unchecked.
    boolean checked = Boolean.parseBoolean(getDefaultValue());
    // The same state name goes into both the appearance state and the value, so the shown state
    // and the field value agree.
    PdfName checkboxState = checked ? PdfName.ON : PdfName.OFF;
    field.put(PdfName.APPEARANCE_STATE, checkboxState);
    field.put(PdfName.VALUE, checkboxState);

    document.wrapObject(field);
    return field;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected PdfDictionary createWidget(PdfName fieldType,
      PdfWriter writer,
      int pageIndex,
      FloatRectangle position) throws ParseException {
    //noinspection DuplicatedCode
    PdfPage page = writer.getPageObject(pageIndex);
    // The page's rotated crop offsets shift the caller's position into page coordinates; every
    // rectangle below is shifted the same way.
    float xOffset = page.getRotatedCropX();
    float yOffset = page.getRotatedCropY();
    // Both rectangle sides use the height, so the widget is a square, e.g. origin (100, 200),
    // height 12 and zero offsets give [100 200 112 212].
    PdfArray rect = new PdfArray(new float[]{
        position.originX + xOffset,
        position.originY + yOffset,
        position.originX + xOffset + position.height,
        position.originY + yOffset + position.height});

    String defaultAppearance = getDefaultAppearance();
    PdfDictionary pageObject = writer.getPageDictionary(pageIndex);
    Date now = new Date();
    PdfDictionary field = new PdfDictionary(writer.getDocument());
    field.put(PdfName.TYPE, PdfName.ANNOT);
    field.put(PdfName.SUBTYPE, PdfName.WIDGET);
    field.put(PdfName.PARENT_PAGE, pageObject.getReference());
    field.put(PdfName.DEFAULT_APPEARANCE, PdfStringObject.fromEncryptedBytes(
        defaultAppearance.getBytes(),
        PdfString.StringForm.LITERAL));
    field.put(PdfName.RECT, rect);
    field.put(PdfName.FIELD_NAME, PdfStringObject.fromText(getFieldName()));

    field.put(PdfName.DATE, new PdfDateString(now));
    // Joins this object's hash code, the writer's hash code and the current time in milliseconds
    // to form the annotation name.
    field.put(PdfName.ANNOTATION_NAME,
        PdfStringObject.fromText(hashCode() + "-" + writer.hashCode() + "-" + now.getTime()));
    if (StringUtils.isNotEmpty(getValue())) {
      field.put(PdfName.DESCRIPTION, PdfStringObject.fromText(getValue()));
    }
    field.put(PdfName.FIELD_TYPE, fieldType);
    field.put(PdfName.FIELD_FLAGS, PdfInteger.valueOf(0L));
    field.put(PdfName.ANNOTATION_FLAGS, PdfInteger.valueOf(AnnotationFlags.PRINT.getFlag()));

    // The label area starts right of the square and gets the width left over, e.g. width 120 and
    // height 12 give a label 108 wide starting 12 units to the right.
    FloatRectangle pos = new FloatRectangle(
        position.originX + xOffset + position.height,
        position.originY + yOffset,
        position.width - position.height,
        position.height);

    // The label annotation is added for any non-null value, including an empty one, while the
    // description entry above needs a non-empty value.
    if (getValue() != null) {
      addAppearance(writer, pageObject, pos);
    }

    createAppearance(writer, field,
        new FloatRectangle(position.originX + xOffset, position.originY + yOffset,
            position.height, position.height));

    return field;
  }

  /**
   * Adds a printable, read-only annotation showing the field value next to the checkbox.
   */
  private final void addAppearance(PdfWriter writer,
      PdfDictionary pageDictionary,
      FloatRectangle position) throws ParseException {

    // The page's annotation array is created, registered as an indirect object and referenced from
    // the page only when the page has none yet.
    PdfArray array = pageDictionary.getTyped(PdfName.ANNOTS, PdfArray.class);
    if (array == null) {
      array = new PdfArray();
      IndirectObject indirectObject = new IndirectObject(array);
      writer.registerObject(indirectObject);
      pageDictionary.put(PdfName.ANNOTS, indirectObject.getReference());
    }

    PdfDictionary font = new PdfDictionary();
    writer.addFont(font, getFont());
    PdfDictionary resourceDict = new PdfDictionary();
    resourceDict.put(PdfName.FONT, font);

    // Lays the value text out in the label rectangle with zero offsets and turns it into the bytes
    // of a form XObject sized to that rectangle.
    StringBuilder text = createTextStream(getValue(), position, 0.0F, 0.0F, true);
    byte[] imageData = text.toString().getBytes();

    PdfDictionary appearance = new PdfDictionary();
    appearance.setEncodedStream(imageData);
    appearance.put(PdfName.RESOURCES, resourceDict);
    appearance.put(PdfName.TYPE, PdfName.XOBJECT);
    appearance.put(PdfName.SUBTYPE, PdfName.FORM);
    appearance.put(PdfName.BBOX,
        new PdfArray(new float[]{0.0F, 0.0F, position.width, position.height}));

    IndirectObject indirectObject = new IndirectObject(appearance);
    writer.registerObject(indirectObject);
    PdfDictionary n = new PdfDictionary();
    n.put(PdfName.NORMAL_APPEARANCE, indirectObject.getReference());

    Date now = new Date();
    // The free-text annotation gets the print and read-only flags, so the label is printed but
    // cannot be edited.
    PdfDictionary annotation = new PdfFreeTextAnnotation.PdfFreeTextAnnotationBuilder(
        getDefaultAppearance().getBytes(), position)
        .setModificationDate(now)
        .setModificationDate(now)
        .withAction(pageDictionary.getReference())
        .withPopup(n)
        .withFlags(EnumSet
            .of(AnnotationFlags.PRINT, AnnotationFlags.READ_ONLY))
        .build()
        .toDictionary();

    writer.wrapObject(annotation);
    // The annotation is wrapped, then given its own indirect object, whose reference is appended
    // to the page's annotation array before the object is registered with the writer.
    IndirectObject indirectAnnotation = new IndirectObject(annotation);
    array.add(new PdfObject[]{indirectAnnotation.getReference()});
    writer.registerObject(indirectAnnotation);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected List<PdfDictionary> createAppearance(PdfWriter writer,
      PdfDictionary field,
      FloatRectangle position) throws ParseException {

    // The first stream holds only the background and serves as the Off appearance.
    PdfDictionary appearanceStream = createBaseAppearance(writer, position);
    List<PdfDictionary> pdfDictionaries = new ArrayList<>(2);

    StringBuilder stream = createBackground(position);

    appearanceStream.setEncodedStream(stream.toString().getBytes(StandardCharsets.UTF_8));
    writer.wrapObject(appearanceStream);
    pdfDictionaries.add(appearanceStream);

    // A fresh base dictionary is built, but the StringBuilder still holds the background, so the
    // On appearance draws the background and then the mark.
    appearanceStream = createBaseAppearance(writer, position);

    if (bordered) {
      // The tick runs from (b+5, h/2) to (h/3, b+5) to (h-b-5, h-b-5), where b is the border width
      // and h the height; with h = 20 and b = 1 that is (6, 10), (6.67, 6), (14, 14), stroked 2
      // units wide in the text color.
      int extra = 5;
      int borderSize = getBorderWidth();
      stream.append("\n").append("\n")
          .append("q\n")
          .append(PdfColorFormatter.format(getTextColor())).append(" RG\n")
          .append("2 w")
          .append("\n")
          .append(borderSize + extra).append(" ").append(position.height / 2.0F)
          .append(" m").append("\n")
          .append(position.height / 3.0F).append(" ").append(borderSize + extra)
          .append(" l").append("\n")
          .append(position.height - borderSize - extra).append(" ")
          .append(position.height - borderSize - extra).append(" l").append("\n")
          .append("S Q").append("\n");
    } else {
      // The cross is made of two diagonals inset by one unit, e.g. with height 20, (1,1) to
      // (19,19) and (1,19) to (19,1).
      stream.append("\n").append("\n")
          .append("q\n")
          .append(PdfColorFormatter.format(getTextColor())).append(" RG\n")
          .append("1 1 m")
          .append("\n")
          .append(position.height - 1.0F)
          .append(" ")
          .append(position.height - 1.0F)
          .append(" l")
          .append("\n")
          .append("1 ")
          .append(position.height - 1.0F)
          .append(" m").append("\n")
          .append(position.height - 1.0F)
          .append(" 1 l").append("\n")
          .append("S Q").append("\n");
    }
    appearanceStream
        .setEncodedStream(stream.toString().getBytes(StandardCharsets.UTF_8));
    writer.wrapObject(appearanceStream);
    pdfDictionaries.add(appearanceStream);

    // The On state points at the second stream and the Off state at the first; these two entries
    // are the states named by the value set in createAnnotation.
    PdfDictionary appearance = createAppearanceDict(writer, appearanceStream.getReference(),
        pdfDictionaries.get(0).getReference());
    field.put(PdfName.APPEARANCE, appearance);
    return pdfDictionaries;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected PdfDictionary createBaseAppearance(PdfWriter document, FloatRectangle position) {
    // The bounding box is a square of the field height at the origin, matching the widget
    // rectangle, with an identity matrix.
    PdfArray bbox = new PdfArray(new float[]{0.0F, 0.0F, position.height, position.height});
    PdfArray matrix = new PdfArray(new int[]{1, 0, 0, 1, 0, 0});

    PdfDictionary appearance = new PdfDictionary(document.getDocument());
    appearance.put(PdfName.TYPE, PdfName.XOBJECT);
    appearance.put(PdfName.BBOX, bbox);
    appearance.put(PdfName.MATRIX, matrix);
    appearance.put(PdfName.FORM_TYPE, PdfInteger.valueOf(1L));
    appearance.put(PdfName.SUBTYPE, PdfName.FORM);

    PdfDictionary alphaGsDict = new PdfDictionary(document.getDocument());

    // The field's font is registered into this dictionary, which then becomes the Font entry of
    // the resources.
    document.addFont(alphaGsDict, this.getFont(), true);

    PdfDictionary fontsDict = new PdfDictionary(document.getDocument());
    fontsDict.put(PdfName.FONT, alphaGsDict);

    appearance.put(PdfName.RESOURCES, fontsDict);
    return appearance;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected StringBuilder createBackground(FloatRectangle position) {
    StringBuilder stream = new StringBuilder();
    // With the border hidden, the stream is only an empty save/restore pair and nothing else is
    // drawn.
    if (!borderVisible) {
      stream.append("q Q\n");
      return stream;
    }
    int borderWidth = getBorderWidth();
    // A border width of zero or less leaves the stream empty, so neither background nor border is
    // drawn.
    if (borderWidth > 0) {
      stream.append("q\n")
          .append(PdfColorFormatter.format(getBackgroundColor())).append(" rg\n")
          .append("0 0 ").append(position.height).append(" ").append(position.height)
          .append(" re f\n")
          .append("Q")
          .append("\n");
      // The border is the outer square minus an inner square inset by the border width, filled
      // with the even-odd rule; with height 20 and width 2 the inner square is 2 2 16 16, leaving
      // a 2-unit frame.
      stream.append("q").append("\n")
          .append(PdfColorFormatter.format(getBorderColor())).append(" rg").append("\n")
          .append("0 0 ").append(position.height).append(" ").append(position.height)
          .append(" re")
          .append("\n")
          .append(borderWidth).append(" ").append(borderWidth)
          .append(" ").append(position.height - 2 * borderWidth)
          .append(" ").append(position.height - 2 * borderWidth).append(" re")
          .append("\n")
          .append("f*").append("\n")
          .append("Q")
          .append("\n");
    }
    return stream;
  }

  /**
   * Create an appearance sub-Dictionary.
   *
   * @param on  on-state appearance.
   * @param off off-state appearance.
   * @return the created appearance dictionary.
   */
  private static PdfDictionary createAppearanceDict(PdfWriter writer,
      PdfReference on, PdfReference off) {
    // Builds the normal appearance subdictionary that maps the On and Off state names to their
    // streams.
    PdfDictionary n = new PdfDictionary(writer.getDocument());
    n.put(PdfName.ON, on);
    n.put(PdfName.OFF, off);
    PdfDictionary ap = new PdfDictionary(writer.getDocument());
    ap.put(PdfName.NORMAL_APPEARANCE, n);
    return ap;
  }

  public void setBordered(boolean bordered) {
    this.bordered = bordered;
  }
}
