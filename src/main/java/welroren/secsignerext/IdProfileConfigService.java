/*
 * Reads, rebuilds and deletes an organization's ID profile configuration, stored through
 * OrgConfigService under ConfigType.IDPROFILE_CONFIG, and applies it to ID profiles. updateConfig
 * builds a new config from a key/value map through reflective setters, starting from defaults. It
 * stores that config and then reads it back with getConfig, so the caller gets the stored form.
 * applyVisibilityDefaults reads the current config and replaces a profile's visibility value with
 * the configured default for each field whose edit flag is FALSE.
 */
package welroren.secsignerext;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileConf;

/**
 * Provides the ID profile configuration of an organization.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST, singleton = true)
public class IdProfileConfigService
{
	@Injected
	private Connection connection;

	@Injected
	private OrgConfigService profileConfigDao;


	/**
	 * Get the current ID profile configuration.
	 *
	 * @param orgId the organization id
	 * @return the entity
	 */
	public IdProfileConf getConfig(@NotNull Long orgId) throws SQLException, ServiceException
	{
		// The cast throws ClassCastException if the stored config is not an IdProfileConf.
		return (IdProfileConf) profileConfigDao.getConfigByOrg(orgId, ConfigType.IDPROFILE_CONFIG, connection);
	}

	/**
	 * Fetch the default ID profile configuration.
	 *
	 * @return the entity
	 */
	public IdProfileConf fetchConfig(@NotNull Long orgId)
	{
		// Unlike getConfig, this returns the default configuration and declares no checked
		// exceptions.
		return (IdProfileConf) profileConfigDao.getDefaultConfig(orgId, ConfigType.IDPROFILE_CONFIG, connection);
	}

	public IdProfileConf updateConfig(@NotNull Map<String, Object> map, @NotNull Long orgId, @NotNull Long modifiedBy) throws SQLException, ServiceException, WorkflowException
	{
		IdProfileConf idProfileConf = buildConfig(map, orgId, modifiedBy);

		profileConfigDao.updateOrgConfig(orgId, ConfigType.IDPROFILE_CONFIG, idProfileConf, connection);

		// The stored config is read back here, and the built object is never returned.
		return getConfig(orgId);
	}

	@NotNull
	private final IdProfileConf buildConfig(@NotNull Map<String, Object> map, @NotNull Long orgId, @NotNull Long modifiedBy)
	{
		IdProfileConf idProfileConf = new IdProfileConf();
		idProfileConf.setOrgId(orgId);
		idProfileConf.setDateChanged(new Date());
		idProfileConf.setModifiedBy(modifiedBy);
		// Defaults are set before the map is applied, so any field whose key is missing from the
		// map keeps its default.
		idProfileConf.setAllFieldsToDefaults();
		Map<String, Method> methodByName = AccessorUtils.getSetterMethods(idProfileConf);
		// use map to override accordingly
		for (String rawKey: map.keySet())
		{
			// Setters are looked up by the lowercased key, so "IndexX" and "indexx" reach the same
			// setter. A key with no matching setter is skipped without any log.
			String key = rawKey.toLowerCase();
			Method setter = methodByName.get(key);
			if (setter != null)
			{
				try
				{
					Object val = map.get(rawKey);
					// A null value fails at getClass; the catch below logs it and the field keeps
					// its default.
					if (val.getClass() == Long.class && key.startsWith("index"))
					{
						// Only a Long under a key that starts with "index" is converted here. An
						// Integer under such a key goes on to the suffix check or the plain
						// setter.
						setter.invoke(idProfileConf, ValueConverter.convertIndexValue(val));
						continue;
					}
					else if (key.endsWith("def") || key.endsWith("defaul") || key.endsWith("default"))
					{
						setter.invoke(idProfileConf, ValueConverter.convertDefaultValue(val));
						continue;
					}

					setter.invoke(idProfileConf, val);
				}
				catch (Exception ex)
				{
					// Any conversion or invocation error is logged and only that key is skipped,
					// so the build goes on with the other keys.
					Logger.error(ex);
				}
			}
		}
		// Normalization runs once, after all overrides are applied.
		AbstractDao.normalize(idProfileConf);
		return idProfileConf;
	}


	public long deleteAllForOrg(@NotNull Long orgId) throws ServiceException, SQLException
	{
		return profileConfigDao.deleteAllForOrg(orgId, ConfigType.IDPROFILE_CONFIG, connection);
	}

	public void applyVisibilityDefaults(@NotNull Long orgId, @NotNull IdProfile idProfile) throws SQLException, WorkflowException, ServiceException
	{
		// The @NotNull annotations do not enforce anything at runtime, so these checks throw
		// NullPointerException with a message.
		Objects.requireNonNull(orgId, "replaceIdProfileVisibiltyValuesWithConfigValues: orgId must not be null");
		Objects.requireNonNull(idProfile, "replaceIdProfileVisibiltyValuesWithConfigValues: idProfile must not be null");

		IdProfileConf idProfileConf = this.getConfig(orgId);

		// Each edit flag must be non-null, since equals is called on it. Only FALSE overwrites the
		// profile value, so a TRUE flag keeps whatever the user chose.
		if (idProfileConf.getTitleVisibEdit().equals(Boolean.FALSE))
		{
			idProfile.setTitleVisib(idProfileConf.getTitleVisibDefault());
		}
		if (idProfileConf.getNobiliTitVisibEdit().equals(Boolean.FALSE))
		{
			idProfile.setNobiliTitVisib(idProfileConf.getNobiliTitVisibDef());
		}
		if (idProfileConf.getLanguageVisibEdit().equals(Boolean.FALSE))
		{
			idProfile.setLanguageVisib(idProfileConf.getLanguageVisibDef());
		}
		if (idProfileConf.getFirstNameVisibEdit().equals(Boolean.FALSE))
		{
			idProfile.setFirstNameVisib(idProfileConf.getFirstNameVisibDef());
		}
		if (idProfileConf.getMiddleNameVisiEdit().equals(Boolean.FALSE))
		{
			idProfile.setMiddleNameVisi(idProfileConf.getMiddleNameVisiDef());
		}
		if (idProfileConf.getLastNameVisibEdit().equals(Boolean.FALSE))
		{
			idProfile.setLastNameVisib(idProfileConf.getLastNameVisibDef());
		}
		if (idProfileConf.getBirthDateVisibEdit().equals(Boolean.FALSE))
		{
			idProfile.setBirthDateVisib(idProfileConf.getBirthDateVisibDef());
		}
		if (idProfileConf.getBirthPlaceVisiEdit().equals(Boolean.FALSE))
		{
			idProfile.setBirthPlaceVisi(idProfileConf.getBirthPlaceVisiDef());
		}
		if (idProfileConf.getBirthCntryVisiEdit().equals(Boolean.FALSE))
		{
			idProfile.setBirthCntryVisi(idProfileConf.getBirthCntryVisiDef());
		}
		if (idProfileConf.getEmailAddrVisibEdit().equals(Boolean.FALSE))
		{
			idProfile.setEmailAddrVisib(idProfileConf.getEmailAddrVisibDef());
		}
		if (idProfileConf.getMbilPhnNrVisiEdit().equals(Boolean.FALSE))
		{
			idProfile.setMbilPhnNrVisi(idProfileConf.getMbilPhnNrVisiDef());
		}
		if (idProfileConf.getLandlineNrVisiEdit().equals(Boolean.FALSE))
		{
			idProfile.setLandlineNrVisi(idProfileConf.getLandlineNrVisiDef());
		}
		if (idProfileConf.getPositionVisibEdit().equals(Boolean.FALSE))
		{
			idProfile.setPositionVisib(idProfileConf.getPositionVisibDef());
		}
		if (idProfileConf.getDepartmentVisiEdit().equals(Boolean.FALSE))
		{
			idProfile.setDepartmentVisi(idProfileConf.getDepartmentVisiDef());
		}
		if (idProfileConf.getCompanyNamVisiEdit().equals(Boolean.FALSE))
		{
			idProfile.setCompanyNamVisi(idProfileConf.getCompanyNamVisiDef());
		}
		if (idProfileConf.getSalutationVisiEdit().equals(Boolean.FALSE))
		{
			idProfile.setSalutationVisi(idProfileConf.getSalutVisibDefault());
		}
		if (idProfileConf.getMailSalutVisibEdit().equals(Boolean.FALSE))
		{
			idProfile.setMailSalutVisib(idProfileConf.getMailSalutVisiDef());
		}

		//Address
		if (idProfileConf.getAddress1VisibEdit().equals(Boolean.FALSE))
		{
			idProfile.setAddress1Visib(idProfileConf.getAddress1VisibDef());
		}
		if (idProfileConf.getAddress2VisibEdit().equals(Boolean.FALSE))
		{
			idProfile.setAddress2Visib(idProfileConf.getAddress2VisibDef());
		}
		if (idProfileConf.getCoVisibilityEdit().equals(Boolean.FALSE))
		{
			idProfile.setCoVisibility(idProfileConf.getCoVisibDefault());
		}
		if (idProfileConf.getAttrAddt1VisiEdit().equals(Boolean.FALSE))
		{
			idProfile.setAttrAddt1Visi(idProfileConf.getAttrAddt1VisiDef());
		}
		if (idProfileConf.getAttrAddt2VisiEdit().equals(Boolean.FALSE))
		{
			idProfile.setAttrAddt2Visi(idProfileConf.getAttrAddt2VisiDef());
		}
		if (idProfileConf.getCityVisibilityEdit().equals(Boolean.FALSE))
		{
			idProfile.setCityVisibility(idProfileConf.getCityVisibDefault());
		}
		if (idProfileConf.getZipCodeVisibEdit().equals(Boolean.FALSE))
		{
			idProfile.setZipCodeVisib(idProfileConf.getZipCodeVisibDefaul());
		}
		if (idProfileConf.getStateVisibEdit().equals(Boolean.FALSE))
		{
			idProfile.setStateVisib(idProfileConf.getStateVisibDefault());
		}
		if (idProfileConf.getCountryVisibEdit().equals(Boolean.FALSE))
		{
			idProfile.setCountryVisib(idProfileConf.getCountryVisibDefaul());
		}

		if (idProfileConf.getUpnVisibilityEdit().equals(Boolean.FALSE))
		{
			idProfile.setUpnVisibility(idProfileConf.getUpnVisibDefault());
		}

		// The getter and setter names differ here: the config's AdGuid flag drives the profile's
		// AdObjectGUID field.
		if (idProfileConf.getAdGuidVisibEdit().equals(Boolean.FALSE))
		{
			idProfile.setAdObjectGUIDVisib(idProfileConf.getAdGuidVisibDefault());
		}

		if (idProfileConf.getAdSidVisibEdit().equals(Boolean.FALSE))
		{
			idProfile.setAdObjectSidVisib(idProfileConf.getAdSidVisibDefault());
		}

	}


}
