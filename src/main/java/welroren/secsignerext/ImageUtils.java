package welroren.secsignerext;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

import org.jetbrains.annotations.NotNull;

public class ImageUtils
{
  /**
   * Reads the size of an image from raw data
   *
   * @param imageData raw data
   * @return size
   */
  @NotNull
  public static FloatSize getImageSize(byte[] imageData)
  {
    try {
      BufferedImage image = ImageDecoder.decode(imageData);
      if (image != null) {
        return new FloatSize(image.getWidth(), image.getHeight());
      }
    } catch (Exception e) {
      Logger.error(e, "Cannot parse PDF image data");
    }
    return FloatSize.EMPTY;
  }

  /** @return whether the image has an alpha channel */
  public static boolean hasAlpha(@NotNull RenderedImage image)
  {
    return image.getColorModel() != null && image.getColorModel().hasAlpha();
  }

  public static Pair<byte[], Boolean> decodeImageWithFlag(byte[] compressedBytes, float[] decode, int bitsPerComponent)
  {
    return ImageCodec.decodeWithFlag(compressedBytes, decode, bitsPerComponent);
  }


  public static byte[] decodeImageBytes(byte[] compressedBytes, float[] decode, boolean hasSMask)
  {
    return ImageCodec.decode(compressedBytes, decode, hasSMask);
  }



  /**
   * Picks the color space name from the number of color components of the image.
   *
   * @param imageBytes raw image data
   * @return Name of color space
   */
  @NotNull
  public static PdfName getColorSpaceName(byte[] imageBytes)
  {
    int colors = ImageDecoder.getComponentCount(imageBytes);
    if (colors == 1) {
      return PdfName.DEVICE_GRAY;
    } else if (colors == 3) {
      return PdfName.DEVICE_RGB;
    } else {
      return PdfName.DEVICE_CMYK;
    }
  }
}
