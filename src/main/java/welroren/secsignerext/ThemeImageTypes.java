package welroren.secsignerext;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgThemeImage;

/**
 * Stores the images (logos, favicons) of an organisation's theme.
 */
public class ThemeImageTypes {

	/** The logos an image can serve as. */
	private static final java.util.Set<String> TYPES = java.util.Set.of("servicelogo", "loginlogo", "extsiglogo", "favicon", "secsignapplogo");

	/** @return whether the type names a logo of the theme */
	public static boolean isValid(String type) {
		return type != null && TYPES.contains(type);
	}

	/** Stores a new image of the org. @return its image ID */
	@NotNull
	public Long createImage(String name, String description, byte[] data, @NotNull Long orgId) throws SQLException, ServiceException {
		OrgThemeImage image = new OrgThemeImage();
		image.setName(name);
		image.setDescription(description);
		image.setImageData(data);
		image.setOrgId(orgId);
		return ThemeDao.transact(con -> {
			new EntityTypeDao<>(OrgThemeImage::new).insert(image, con);
			return image.getImageId();
		});
	}
}
