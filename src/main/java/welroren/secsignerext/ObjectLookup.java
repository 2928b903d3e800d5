package welroren.secsignerext;

import java.text.ParseException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * static utility class referencing to / dereferencing to / looking up PDF objects from other PDF
 * objects.
 */
public final class ObjectLookup {

  /**
   * find EntryName inside a PdfDictionary, seek upwards (parent) if not found.
   *
   * @return PdfObject from the value, or null if no value
   */
  @Nullable
  public static <T extends PdfObject> T findInheritedValue(
      PdfDictionary dictionary, @NotNull PdfName valueName, @NotNull Class<T> expectedValueClass)
      throws ParseException
  {

    while (dictionary != null) {
      T result = dictionary.getTyped(valueName, expectedValueClass);
      if (result != null) {
        return result;
      }
      dictionary = dictionary.getTyped(PdfName.PARENT, PdfDictionary.class);
    }
    return null;
  }
}
