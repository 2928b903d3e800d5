/*
 * Reads and writes portfolio view settings per organization, converting between PFViewSettings
 * rows and ViewSettingsConfig objects through PortfolioViewSettingsMapper. findTemplate searches
 * by view type, org ID and settings type "TEMPLATE". findOrCreate returns that template, or saves
 * and returns a new default built from the org ID and view type. save writes a config back through
 * an update on the caller's connection.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.PFViewSettings;

public class PortfolioViewSettingsDao extends AbstractDao<PFViewSettings> {

	public PortfolioViewSettingsDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}


	@Override
	protected PFViewSettings newEntity() {
		return new PFViewSettings();
	}
	

	public Optional<ViewSettingsConfig> findTemplate(@NotNull PortfolioSettingViewType viewType, @NotNull Long orgId, @NotNull Connection con) throws SQLException {

		Objects.requireNonNull(orgId, "OrgId is required and cannot be null.");
		Objects.requireNonNull(viewType, "PortfolioSettingViewType is required and cannot be null.");

		PFViewSettings template = new PFViewSettings();
		template.setViewType(viewType.getValue());
		template.setSettingsType("TEMPLATE");
		template.setOrgId(orgId);
		
		// If several templates match, the first row returned by findByExample is used, and no
		// match yields an empty Optional.
		return findByExample(template, con).stream()
				.findFirst()
				.map(PortfolioViewSettingsMapper::toConfig);
	}


	public ViewSettingsConfig findOrCreate(@NotNull PortfolioSettingViewType viewType, @NotNull Long orgId, @NotNull Connection conn) 
			throws SQLException, ValidationException, ServiceException {

		Objects.requireNonNull(orgId, "OrgId is required and cannot be null.");
		Objects.requireNonNull(viewType, "PortfolioSettingViewType is required and cannot be null.");

		// return existing  template
		Optional<ViewSettingsConfig> optTemplate = findTemplate(viewType, orgId, conn);
		if(optTemplate.isPresent()) {
			return optTemplate.get();
		}

		// otherwise create new and return
		PFViewSettings viewSettings = PortfolioViewSettingsMapper.toEntity(
				new ViewSettingsConfig(orgId, viewType)
		);
		// This resolves to the inherited save for PFViewSettings, not to the ViewSettingsConfig
		// overload below, because the argument is the mapped entity.
		save(viewSettings, conn);
		
		return PortfolioViewSettingsMapper.toConfig(viewSettings);
	}


	public void save(@NotNull ViewSettingsConfig inputConfig, @NotNull final Connection con) 
			throws ValidationException, SQLException, ServiceException {

		Objects.requireNonNull(inputConfig, "ViewSettingsConfig is required and cannot be null.");
		Objects.requireNonNull(inputConfig.getOrgId(), "OrgId is required and cannot be null.");

		final PFViewSettings entity = PortfolioViewSettingsMapper.toEntity(inputConfig);

		// The same entity is passed as both the values and the filter (values come first), so rows
		// are matched on the entity's set fields and those same fields are written back.
		update(entity, entity, con);
		Logger.info("Successfully updated PortfolioViewSettings " + inputConfig);
	}

}
