package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailGroup;
import welroren.bo.EMailPattern;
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
		ThemeDao.transact(con -> OrgConfigService.repositoryOf(OrgThemeFont.class).delete(filter, con));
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
		ThemeDao.transact(con -> new EntityTypeDao<>(OrgThemeImage::new).delete(filter, con));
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
			OrgConfigService.repositoryOf(OrgThemeFont.class).insert(font, con);
			return font.getFontId();
		});
	}

	/** Deletes the org's texts and their translations, so the default texts apply again. */
	public void resetTexts(@NotNull Long orgId) throws SQLException, ServiceException {
		ThemeDao.transact(con -> {
			OrgThemeTextRemover translations = DaoFactory.getDao(OrgThemeTextRemover.class);
			AbstractDao<OrgThemeText> dao = OrgConfigService.repositoryOf(OrgThemeText.class);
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

	// ----- mail groups and their patterns (mail templates) -----

	/** @return the id of the org's default mail group of the type */
	@NotNull
	public Long getDefaultEMailGroupId(@NotNull Long typeId, @NotNull Long orgId) throws WorkflowException {
		EMailGroup group = getEMailGroupByType(typeId.intValue(), orgId);
		if (group == null) {
			throw new WorkflowException("The organisation " + orgId + " has no default mail group of type " + typeId + ".", 404);
		}
		return group.getId();
	}

	/** @return the org's default (system) mail group of the type, or null if it has none */
	public EMailGroup getEMailGroupByType(int typeId, @NotNull Long orgId) throws WorkflowException {
		EMailGroup filter = new EMailGroup();
		filter.setOrgId(orgId);
		filter.setTypeId((long) typeId);
		filter.setSystemGroup(Boolean.TRUE);
		List<EMailGroup> groups = mail(con -> new EMailGroupDao(RequestContext.getCurrent(), null).findByExample(filter, con));
		return groups.isEmpty() ? null : groups.get(0);
	}

	/** @return the org's mail groups of the type, of every type if it is null */
	@NotNull
	public List<EMailGroup> getEMailGroups(@NotNull Long orgId, Integer typeId) throws WorkflowException {
		EMailGroup filter = new EMailGroup();
		filter.setOrgId(orgId);
		if (typeId != null) {
			filter.setTypeId(typeId.longValue());
		}
		return mail(con -> new EMailGroupDao(RequestContext.getCurrent(), null).findByExample(filter, con));
	}

	/** Stores the mail group as a new group of the org. */
	public void saveEMailGroup(@NotNull EMailGroup group, @NotNull Long orgId) throws WorkflowException {
		group.setOrgId(orgId);
		mail(con -> {
			new EMailGroupDao(RequestContext.getCurrent(), null).insert(group, con);
			return null;
		});
	}

	/** @return the org's patterns of the kind, in any group */
	@NotNull
	public List<EMailPattern> getEMailPatternsByOrg(@NotNull EMailPatternKind kind, @NotNull Long orgId) throws WorkflowException {
		EMailPattern filter = new EMailPattern();
		filter.setOrgId(orgId);
		filter.setPatternKind(kind);
		return mail(con -> DaoFactory.getDao(EMailPatternDao.class).findByExample(filter, con));
	}

	/** @return the org's patterns of the kind in the mail group */
	@NotNull
	public List<EMailPattern> getEMailPatterns(@NotNull EMailPatternKind kind, @NotNull Long emailGroupId, @NotNull Long orgId)
			throws WorkflowException {
		EMailPattern filter = new EMailPattern();
		filter.setOrgId(orgId);
		filter.setPatternKind(kind);
		filter.setEmailGroupId(emailGroupId);
		return mail(con -> DaoFactory.getDao(EMailPatternDao.class).findByExample(filter, con));
	}

	/** Moves the pattern into the mail group. */
	public void assignEMailGroup(@NotNull Long patternId, @NotNull Long emailGroupId) throws WorkflowException {
		EMailPattern filter = new EMailPattern();
		filter.setId(patternId);
		EMailPattern values = new EMailPattern();
		values.setEmailGroupId(emailGroupId);
		mail(con -> DaoFactory.getDao(EMailPatternDao.class).update(values, filter, con));
	}

	/** Stores a copy of each pattern in the mail group. */
	public void addEMailPatterns(@NotNull Long emailGroupId, @NotNull List<EMailPattern> patterns) throws WorkflowException {
		addMissingEMailPatterns(emailGroupId, patterns, Set.of());
	}

	/**
	 * Stores a copy of each pattern in the mail group whose language is not among the used ones,
	 * through {@link EMailPatternDao}, which saves every pattern active.
	 */
	public void addMissingEMailPatterns(@NotNull Long emailGroupId, @NotNull List<EMailPattern> patterns, @NotNull Set<Integer> usedLanguageIds)
			throws WorkflowException {
		mail(con -> {
			EMailPatternDao dao = new EMailPatternDao(RequestContext.getCurrent(), null);
			for (EMailPattern pattern : patterns) {
				if (!usedLanguageIds.contains(pattern.getLanguageId())) {
					EMailPattern copy = AbstractDao.copyFields(pattern, new EMailPattern(), false);
					copy.setId(null);
					copy.setEmailGroupId(emailGroupId);
					EMailPattern sameKind = new EMailPattern();
					sameKind.setEmailGroupId(emailGroupId);
					sameKind.setPatternKind(copy.getPatternKind());
					sameKind.setLanguageId(copy.getLanguageId());
					dao.saveWithActiveFlag(copy, sameKind, con);
				}
			}
			return null;
		});
	}

	/** @return the org's mail group with the ID; 404 if there is none */
	@NotNull
	public EMailGroup getEMailGroup(@NotNull Long groupId, @NotNull Long orgId) throws WorkflowException {
		EMailGroup filter = new EMailGroup();
		filter.setId(groupId);
		filter.setOrgId(orgId);
		List<EMailGroup> groups = mail(con -> new EMailGroupDao(RequestContext.getCurrent(), null).findByExample(filter, con));
		if (groups.isEmpty()) {
			throw new WorkflowException("No email group with ID " + groupId + " in the organisation.", 404);
		}
		return groups.get(0);
	}

	/** @return the org's patterns in the mail group, of the kind unless it is null, only active ones if asked */
	@NotNull
	public List<EMailPattern> findPatterns(@NotNull Long groupId, EMailPatternKind kind, boolean activeOnly, @NotNull Long orgId) throws WorkflowException {
		return findPatterns(patternFilter(groupId, kind, activeOnly, orgId));
	}

	/** @return like {@link #findPatterns(Long, EMailPatternKind, boolean, Long)}, in the language only */
	@NotNull
	public List<EMailPattern> findPatternsByLanguage(@NotNull Long groupId, EMailPatternKind kind, int languageId, boolean activeOnly,
			@NotNull Long orgId) throws WorkflowException {
		EMailPattern filter = patternFilter(groupId, kind, activeOnly, orgId);
		filter.setLanguageId(languageId);
		return findPatterns(filter);
	}

	@NotNull
	private static EMailPattern patternFilter(Long groupId, EMailPatternKind kind, boolean activeOnly, Long orgId) {
		EMailPattern filter = new EMailPattern();
		filter.setEmailGroupId(groupId);
		filter.setPatternKind(kind);
		filter.setOrgId(orgId);
		if (activeOnly) {
			filter.setActive(true);
		}
		return filter;
	}

	@NotNull
	private static List<EMailPattern> findPatterns(@NotNull EMailPattern filter) throws WorkflowException {
		return mail(con -> DaoFactory.getDao(EMailPatternDao.class).findByExample(filter, con));
	}

	/**
	 * @return the mail templates of the group in the language: per pattern kind name, its "subject"
	 *         and "body"; and the group's "supportemail", "supportlink" and "emaildownloadlink"; a read failure is thrown as a RestException
	 */
	@NotNull
	public Map<String, Object> getEmailSettings(@NotNull EMailGroup group, String language) {
		Map<String, Object> settings = new LinkedHashMap<>();
		try {
			for (EMailPattern pattern : findPatternsByLanguage(group.getId(), null, EmailAddressUtil.getLanguageId(language), false, group.getOrgId())) {
				Map<String, Object> template = new LinkedHashMap<>();
				template.put("subject", pattern.getSubject());
				template.put("body", pattern.getMessage() == null ? null : new String(pattern.getMessage(), StandardCharsets.UTF_8));
				settings.put(String.valueOf(pattern.getPatternKind()), template);
			}
			settings.put("supportemail", group.getSupportEmail());
			settings.put("supportlink", group.getSupportLink());
			settings.put("emaildownloadlink", group.getDownloadLink());
		} catch (WorkflowException e) {
			throw new RestException(e.getMessage(), 500, e);
		}
		return settings;
	}

	/**
	 * Sets "subject" and "body" of each template of the group in the language from the map the
	 * settings hold under its pattern kind name, as getEmailSettings gives them out, and the group's
	 * support e-mail, support link and download link from "supportemail", "supportlink" and
	 * "emaildownloadlink".
	 */
	public void updateEmailSettings(@NotNull Long emailGroupId, String language, @NotNull Map<String, Object> settings, @NotNull Long orgId)
			throws WorkflowException, SQLException, ServiceException {
		for (EMailPattern pattern : findPatternsByLanguage(emailGroupId, null, EmailAddressUtil.getLanguageId(language), false, orgId)) {
			if (settings.get(String.valueOf(pattern.getPatternKind())) instanceof Map) {
				Map<?, ?> template = (Map<?, ?>) settings.get(String.valueOf(pattern.getPatternKind()));
				EMailPattern values = new EMailPattern();
				if (template.containsKey("subject")) {
					values.setSubject((String) template.get("subject"));
				}
				if (template.containsKey("body")) {
					values.setMessage(template.get("body") == null ? null : String.valueOf(template.get("body")).getBytes(StandardCharsets.UTF_8));
				}
				updatePattern(pattern.getId(), values, orgId);
			}
		}
		EMailGroup group = new EMailGroup();
		group.setSupportEmail((String) settings.get("supportemail"));
		group.setSupportLink((String) settings.get("supportlink"));
		group.setDownloadLink((String) settings.get("emaildownloadlink"));
		EMailGroup filter = new EMailGroup();
		filter.setId(emailGroupId);
		filter.setOrgId(orgId);
		mail(con -> new EMailGroupDao(RequestContext.getCurrent(), null).update(group, filter, con));
	}

	/** @return the org's pattern with the ID, or null */
	public EMailPattern getPattern(@NotNull Long id, @NotNull Long orgId) throws WorkflowException {
		EMailPattern filter = new EMailPattern();
		filter.setId(id);
		filter.setOrgId(orgId);
		List<EMailPattern> patterns = findPatterns(filter);
		return patterns.isEmpty() ? null : patterns.get(0);
	}

	/** Sets the values on the org's pattern with the ID. */
	public void updatePattern(@NotNull Long id, @NotNull EMailPattern values, @NotNull Long orgId) throws SQLException, ServiceException {
		EMailPattern filter = new EMailPattern();
		filter.setId(id);
		filter.setOrgId(orgId);
		ThemeDao.transact(con -> DaoFactory.getDao(EMailPatternDao.class).update(values, filter, con));
	}

	/** Sets the values on the org's patterns of the kind in the mail group. @return how many were changed */
	public long updatePatternsOfType(@NotNull Long groupId, @NotNull EMailPatternKind kind, @NotNull EMailPattern values, @NotNull Long orgId)
			throws WorkflowException {
		EMailPattern filter = patternFilter(groupId, kind, false, orgId);
		return mail(con -> DaoFactory.getDao(EMailPatternDao.class).update(values, filter, con));
	}

	private static <R> R mail(@NotNull ThemeDao.Work<R> work) throws WorkflowException {
		try {
			return ThemeDao.transact(work);
		} catch (SQLException | ServiceException e) {
			throw new WorkflowException("The mail groups could not be read or written: " + e.getMessage(), 500, e);
		}
	}

	private static <T extends Entity> void update(@NotNull T values, @NotNull T filter, @NotNull java.util.function.Supplier<T> type) throws WorkflowException {
		long changed;
		try {
			changed = ThemeDao.transact(con -> new EntityTypeDao<>(type).update(values, filter, con));
		} catch (SQLException | ServiceException e) {
			throw new WorkflowException("The " + filter.getTableName() + " could not be updated: " + e.getMessage(), 500, e);
		}
		if (changed == 0) {
			throw new WorkflowException("No " + filter.getTableName() + " with ID " + filter.getId() + " in the organisation.", 404);
		}
	}

	/**
	 * The mail theme of the e-mail group for the language: the group's organisation, the language, and
	 * its support e-mail and support link;
	 * texts and styles it leaves unset fall back to the organisation theme.
	 */
	@NotNull
	public static SupportInfo loadTheme(@NotNull EMailGroup group, String language, java.sql.Connection connection) {
		SupportInfo info = new SupportInfo();
		info.setOrgId(group.getOrgId());
		info.setLanguage(language);
		info.setSupportEmail(group.getSupportEmail());
		info.setSupportLinkUrl(group.getSupportLink());
		return info;
	}
}
