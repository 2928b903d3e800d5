package welroren.secsignerext;

import java.sql.Connection;
import java.util.Set;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;

/**
 * A resource that answers GET with an HTML page of its own, such as the login page
 * ({@code /rest/login/v1/Login}).
 */
public class PageHandler extends LoginStepBase {

	@NotNull
	private final BiFunction<BaseRequestHandler, Connection, PatternPage> page;
	@NotNull
	private final Set<Integer> sessionTypes;

	public PageHandler(@NotNull BiFunction<BaseRequestHandler, Connection, PatternPage> page, @NotNull Set<Integer> sessionTypes) {
		this.page = page;
		this.sessionTypes = sessionTypes;
	}

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return sessionTypes;
	}

	@Override
	protected void doGet(RequestContext context, Connection connection) {
	}

	/** The page, which is all there is: it frames no content of the resource. */
	@Override
	public PatternPage createPage(Connection connection) {
		return page.apply(this, connection);
	}
}
