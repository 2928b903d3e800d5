package welroren.secsignerext;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgThemeFont;
import welroren.bo.OrgThemeImage;
import welroren.bo.OrgThemeText;

/** Service for the themes of an organisation. */
public class OrgThemeService {

	/** Sets the values of the font (name, description) on the org's font with the ID. */
	public void updateFont(@NotNull Long fontId, @NotNull OrgThemeFont values, @NotNull Long orgId) throws WorkflowException {
		OrgThemeFont filter = new OrgThemeFont();
		filter.setId(fontId);
		filter.setOrgId(orgId);
		update(values, filter, OrgThemeFont::new);
	}

	public void deleteFont(@NotNull Long fontId, @NotNull Long orgId) throws SQLException, ServiceException {
		OrgThemeFont filter = new OrgThemeFont();
		filter.setId(fontId);
		filter.setOrgId(orgId);
		ThemeDao.transact(con -> new ThemeDao.Rows<>(OrgThemeFont::new).delete(filter, con));
	}

	/** Sets the values of the image (name, description) on the org's image with the ID. */
	public void updateImage(@NotNull Long imageId, @NotNull OrgThemeImage values, @NotNull Long orgId) throws WorkflowException {
		OrgThemeImage filter = new OrgThemeImage();
		filter.setImageId(imageId);
		filter.setOrgId(orgId);
		update(values, filter, OrgThemeImage::new);
	}

	public void deleteImage(@NotNull Long imageId, @NotNull Long orgId) throws SQLException, ServiceException {
		OrgThemeImage filter = new OrgThemeImage();
		filter.setImageId(imageId);
		filter.setOrgId(orgId);
		ThemeDao.transact(con -> new ThemeDao.Rows<>(OrgThemeImage::new).delete(filter, con));
	}

	/** Stores an image of the org. @return its image ID */
	@NotNull
	public Long addImage(String name, String description, byte[] data, @NotNull Long orgId) throws SQLException, ServiceException {
		return new ThemeImageTypes().createImage(name, description, data, orgId);
	}

	/** Makes the image the org's logo of the type ("servicelogo", "favicon", ...). */
	public void setImageType(@NotNull Long imageId, @NotNull String type, @NotNull Long orgId) throws SQLException, WorkflowException {
		new DashboardSettingsService().setLogoId(imageId, type, orgId);
	}

	/**
	 * Stores a font of the org.
	 *
	 * @param style the CSS font style of the font ("normal", "italic"), or null
	 * @return its font ID
	 */
	@NotNull
	public Long addFont(String name, String description, byte[] data, String style, @NotNull Long orgId) throws SQLException, ServiceException {
		OrgThemeFont font = new OrgThemeFont();
		font.setName(name);
		font.setDescription(description);
		font.setFontData(data);
		font.setStyle(style);
		font.setOrgId(orgId);
		return ThemeDao.transact(con -> {
			new ThemeDao.Rows<>(OrgThemeFont::new).insert(font, con);
			return font.getFontId();
		});
	}

	/** Deletes the org's texts and their translations, so the default texts apply again. */
	public void resetTexts(@NotNull Long orgId) throws SQLException, ServiceException {
		ThemeDao.transact(con -> {
			OrgThemeTextRemover translations = DaoFactory.getDao(OrgThemeTextRemover.class);
			ThemeDao.Rows<OrgThemeText> dao = new ThemeDao.Rows<>(OrgThemeText::new);
			OrgThemeText filter = new OrgThemeText();
			filter.setOrgId(orgId);
			for (OrgThemeText text : dao.findByExample(filter, con)) {
				for (Long id : new Long[] { text.getTextId(), text.getMailId(), text.getLinkId() }) {
					if (id != null) {
						welroren.bo.SecTranslation t = new welroren.bo.SecTranslation();
						t.setTextId(id);
						translations.delete(t, con);
					}
				}
			}
			return dao.delete(filter, con);
		});
	}

	private static <T extends Entity> void update(@NotNull T values, @NotNull T filter, @NotNull java.util.function.Supplier<T> type) throws WorkflowException {
		long changed;
		try {
			changed = ThemeDao.transact(con -> new ThemeDao.Rows<>(type).update(values, filter, con));
		} catch (SQLException | ServiceException e) {
			throw new WorkflowException("The " + filter.getTableName() + " could not be updated: " + e.getMessage(), 500, e);
		}
		if (changed == 0) {
			throw new WorkflowException("No " + filter.getTableName() + " with ID " + filter.getId() + " in the organisation.", 404);
		}
	}
}
