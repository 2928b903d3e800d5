package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntngntTemplate;

/** Service for contingent templates: the packages an org offers, stored in the table CntngntTemplate. */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ContingentTemplateService extends BaseDao<CntngntTemplate> {

	@Injected
	private Connection connection;

	@Override
	protected AbstractDao<CntngntTemplate> getDao() {
		return new EntityTypeDao<>(CntngntTemplate::new);
	}

	@Override
	protected CntngntTemplate newEntity() {
		return new CntngntTemplate();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}

	/** Updates the template with its id; a template without an id is stored, and gets its new id. */
	@Override
	public CntngntTemplate update(CntngntTemplate template) throws SecSignException {
		if (template.getId() == null) {
			insert(template);
			return template;
		}
		return super.update(template);
	}

	/** @return all templates of the org */
	@NotNull
	public List<CntngntTemplate> findAll(@NotNull Long orgId) throws SecSignException {
		Objects.requireNonNull(orgId, "Can't find templates because orgId is null");
		CntngntTemplate filter = new CntngntTemplate();
		filter.setOrgId(orgId);
		return findMatching(filter);
	}

	/** @return the template of the org with the id, null if there is none */
	@Nullable
	public CntngntTemplate findById(@NotNull Long templateId, @NotNull Long orgId) throws SecSignException {
		Objects.requireNonNull(templateId, "Can't find template because templateId is null");
		CntngntTemplate filter = new CntngntTemplate();
		filter.setId(templateId);
		filter.setOrgId(orgId);
		List<CntngntTemplate> found = findMatching(filter);
		return found.isEmpty() ? null : found.get(0);
	}

	/** @return the template of the org with the name, null if there is none */
	@Nullable
	public CntngntTemplate findByName(@NotNull String name, @NotNull Long orgId) throws SecSignException {
		Objects.requireNonNull(name, "Can't find template because name is null");
		CntngntTemplate filter = new CntngntTemplate();
		filter.setName(name);
		filter.setOrgId(orgId);
		List<CntngntTemplate> found = findMatching(filter);
		return found.isEmpty() ? null : found.get(0);
	}

	/** @return the templates of the org that belong to the user type */
	@NotNull
	public List<CntngntTemplate> findTemplatesByUserType(@NotNull Long userTypeId, @NotNull Long orgId) throws SecSignException {
		Objects.requireNonNull(userTypeId, "Can't find templates because userTypeId is null");
		CntngntTemplate filter = new CntngntTemplate();
		filter.setCntngntUserTypeId(userTypeId);
		filter.setOrgId(orgId);
		return findMatching(filter);
	}

	/** @return the demo templates of the org that are not deactivated */
	@NotNull
	public List<CntngntTemplate> getActiveDemoTemplates(@NotNull Long orgId) throws SecSignException {
		Objects.requireNonNull(orgId, "Can't find demo templates because orgId is null");
		CntngntTemplate filter = new CntngntTemplate();
		filter.setOrgId(orgId);
		filter.setCntngntPayTypeId(PayType.DEMO);
		return findMatching(filter).stream()
			.filter(t -> !Boolean.TRUE.equals(t.getDeactivated()))
			.collect(Collectors.toList());
	}

	/** Deletes the template of the org with the id. */
	public void deleteById(@NotNull Long templateId, @NotNull Long orgId) throws SecSignException {
		Objects.requireNonNull(templateId, "Can't delete template because templateId is null");
		Objects.requireNonNull(orgId, "Can't delete template because orgId is null");
		CntngntTemplate filter = new CntngntTemplate();
		filter.setId(templateId);
		filter.setOrgId(orgId);
		delete(filter);
	}

	/** @return the number of deleted templates of the org */
	public long deleteByOrgId(@NotNull Long orgId) throws SQLException, ServiceException {
		Objects.requireNonNull(orgId, "Can't delete templates because orgId is null");
		CntngntTemplate filter = new CntngntTemplate();
		filter.setOrgId(orgId);
		return getDao().delete(filter, connection);
	}
}
