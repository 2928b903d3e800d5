package welroren.secsignerext;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.SigAnnotation;

/**
 * Creates the default signature annotations of a tenant.
 */
public final class SigAnnotationFactory {

	private SigAnnotationFactory() {
	}

	/**
	 * The default annotation of the type: the tenant's annotation with no settings of its own, so
	 * that readers apply their defaults (for example contact info type 1). The built-in default
	 * needs neither the context nor the connection.
	 */
	@NotNull
	public static SigAnnotation createDefault(@NotNull Long tenantId, int annotationType, @Nullable RequestContext context,
			@Nullable Connection conn) {
		SigAnnotation annotation = new SigAnnotation();
		annotation.setOrgId(tenantId);
		annotation.setAnnotationType(Integer.valueOf(annotationType));
		return annotation;
	}
}
