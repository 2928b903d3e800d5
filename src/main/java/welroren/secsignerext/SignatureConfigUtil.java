package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.SigAnnotation;
import welroren.workflow.bo.WorkflowContext;

/** Helper for signature configurations: the signature annotations an organisation has set up. */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class SignatureConfigUtil {

	@Injected @NotNull private Connection conn;

	/**
	 * @param context the workflow context the annotation is for; annotations are set up per
	 *                organisation
	 * @return the organisation's annotation of the type, or null if it has none
	 */
	@Nullable
	public SigAnnotation getAnnotation(int annotationType, @Nullable WorkflowContext context, @NotNull Long orgId) {
		SigAnnotation filter = new SigAnnotation();
		filter.setOrgId(orgId);
		filter.setAnnotationType(Integer.valueOf(annotationType));
		List<SigAnnotation> found = find(filter);
		return found.isEmpty() ? null : found.get(0);
	}

	/** @return the organisation's annotation with the ID, or null if it has none such */
	@Nullable
	public SigAnnotation findSignatureAnnotation(@NotNull Long id, @NotNull Long orgId) {
		SigAnnotation filter = new SigAnnotation();
		filter.setId(id);
		filter.setOrgId(orgId);
		List<SigAnnotation> found = find(filter);
		return found.isEmpty() ? null : found.get(0);
	}

	/** @return the organisation's annotations by their type */
	@NotNull
	public Map<Integer, SigAnnotation> getAnnotationMap(@NotNull Long orgId, @Nullable WorkflowContext context) {
		SigAnnotation filter = new SigAnnotation();
		filter.setOrgId(orgId);
		Map<Integer, SigAnnotation> annotations = new HashMap<>();
		for (SigAnnotation annotation : find(filter)) {
			annotations.putIfAbsent(annotation.getAnnotationType(), annotation);
		}
		return annotations;
	}

	@NotNull
	private List<SigAnnotation> find(@NotNull SigAnnotation filter) {
		try {
			return OrgConfigService.<SigAnnotation, SigAnnotationConfigDto>repositoryFor(ConfigType.SIGNATURE_ANNOTATION_CONFIG).findByExample(filter, conn);
		} catch (SQLException e) {
			throw new ArchiveStateException("Cannot load the signature annotations of org " + filter.getOrgId() + ": " + e.getMessage(), e);
		}
	}
}
