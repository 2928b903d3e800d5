package welroren.secsignerext;

import java.sql.Connection;
import java.util.Set;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;

/**
 * A resource that answers GET with an HTML page: the admin dashboard ({@code /rest/v1/Dashboard},
 * where a login ends) or the login page ({@code /rest/login/v1/Login}).
 */
public class PageHandler extends LoginStepBase {

	@NotNull
	private final BiFunction<BaseRequestHandler, Connection, PatternPage> page;
	@NotNull
	private final Set<Integer> sessionTypes;
	private Connection pageConnection;
	private boolean framing;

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
		pageConnection = connection;
	}

	/**
	 * The page; while the page is built, the resource's own content, which it frames: none, the
	 * page is all there is.
	 */
	@Override
	public StringBuilder render() {
		if (framing) {
			return new StringBuilder();
		}
		framing = true;
		return page.apply(this, pageConnection).render();
	}
}
