package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.SigAnnotType;
import welroren.bo.SigAnnotation;
import welroren.workflow.bo.WorkflowContext;

/**
 * The signature annotation settings (configuration SIGNATURE_ANNOTATION_CONFIG) by annotation
 * type: the organisation's own or inherited ones, else the built-in defaults. A workflow context
 * reads the settings of its own organisation.
 */
public class SignatureAnnotationService {

	/** The annotation type of initials. */
	private static final int INITIALS_TYPE = 24;

	@Injected
	private Connection connection;

	/** @return the settings of the annotation type as a map of its attributes */
	@NotNull
	public Map<String, Object> getSettings(int annotationType, @Nullable WorkflowContext context, @NotNull Long orgId) throws WorkflowException {
		return AbstractDao.toMap(findAnnotation(annotationType, context, orgId));
	}

	/**
	 * @return the settings of the annotation the action type signs with (a remote signature uses
	 *         the one of its local level, initials their own), without the signer icon unless asked
	 */
	@NotNull
	public Map<String, Object> getAnnotationDetails(@NotNull Long actionTypeId, @Nullable WorkflowContext context, boolean includeIcons,
			boolean initials, @NotNull Long orgId) throws WorkflowException {
		int type = initials ? INITIALS_TYPE : ActionCodeUtil.toActionCode(actionTypeId.intValue());
		return applyIconOption(AbstractDao.toMap(findAnnotation(type, context, orgId)), !includeIcons);
	}

	/** @return the settings of every default annotation type (and of initials if asked), keyed by type */
	@NotNull
	public Map<String, Object> getSigAnnotationList(@Nullable WorkflowContext context, boolean includeIcons, boolean initials,
			@NotNull Long orgId) throws WorkflowException {
		Map<String, Object> list = new LinkedHashMap<>();
		for (int type : SigAnnotType.DEFAULT_TYPES) {
			list.put(String.valueOf(type), applyIconOption(AbstractDao.toMap(findAnnotation(type, context, orgId)), !includeIcons));
		}
		if (initials) {
			list.put(String.valueOf(INITIALS_TYPE), applyIconOption(AbstractDao.toMap(findAnnotation(INITIALS_TYPE, context, orgId)), !includeIcons));
		}
		return list;
	}

	/** @return the annotation of the type set up for the context's organisation (else the given one), or its default if none is */
	@NotNull
	public SigAnnotation findAnnotation(int annotationType, @Nullable WorkflowContext context, @NotNull Long orgId) throws WorkflowException {
		Long org = context != null && context.getOrgId() != null ? context.getOrgId() : orgId;
		SigAnnotation pattern = new SigAnnotation();
		pattern.setAnnotationType(Integer.valueOf(annotationType));
		try {
			List<SigAnnotation> found = ServiceLocator.getInstance().getOrgConfigService()
					.listConfigsByPattern(org, ConfigType.SIGNATURE_ANNOTATION_CONFIG, pattern, connection);
			return found.isEmpty() ? SigAnnotationFactory.createDefault(org, annotationType, RequestContext.getCurrent(), connection) : found.get(0);
		} catch (SQLException | ServiceException e) {
			throw new WorkflowException("Cannot read the signature annotation settings of type " + annotationType + ": " + e.getMessage(), 500, e);
		}
	}

	/** @return the settings, without the signer icon when noIcons is set */
	@NotNull
	public static Map<String, Object> applyIconOption(@NotNull Map<String, Object> settings, boolean noIcons) {
		if (noIcons) {
			settings.remove("signericon");
		}
		return settings;
	}
}
