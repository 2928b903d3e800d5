package welroren.secsignerext;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.PortalDocument;

/**
 * Makes the previews of portal documents: a PNG of the image content, at most 200 pixels wide.
 */
@ScopedBinding(module = ModuleType.PORTAL, scope = ScopeType.STATELESS)
public class DocumentPreviewer {

	private static final int PREVIEW_WIDTH = 200;

	/**
	 * Sets the preview of the document; a document without content, or whose content is no image
	 * ImageIO reads, gets none.
	 */
	public void createPreview(@NotNull PortalDocument document) {
		byte[] content = document.getContent();
		if (content == null) {
			return;
		}
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(content));
			if (image == null) {
				return;
			}
			int width = Math.min(PREVIEW_WIDTH, image.getWidth());
			int height = Math.max(1, image.getHeight() * width / image.getWidth());
			BufferedImage preview = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = preview.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, width, height, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(preview, "png", out);
			document.setPreview(out.toByteArray());
		} catch (IOException e) {
			Logger.warn(e, "No preview of portal document " + document.getId());
		}
	}
}
