package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WfPfAnOptPortf;
import welroren.workflow.bo.WfPfAnOptWorkfl;
import welroren.workflow.bo.WfPfAnnotOptions;

/**
 * Data access for the display options of signature annotations (WfPfAnnotOptions) set for a
 * portfolio (linked through WfPfAnOptPortf) or a workflow template (through WfPfAnOptWorkfl).
 * Options are kept per portfolio and template only: the user id the callers pass is always null
 * and selects nothing.
 */
public class AnnotationOptionsDao extends AbstractDao<WfPfAnnotOptions> {

	private static final AbstractDao<WfPfAnOptWorkfl> TEMPLATE_LINKS = new EntityTypeDao<>(WfPfAnOptWorkfl::new);

	public AnnotationOptionsDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WfPfAnnotOptions newEntity() {
		return new WfPfAnnotOptions();
	}

	/**
	 * @return the options of the portfolio if a portfolio id is given, else those of the template;
	 *         a new list the caller may change
	 */
	@NotNull
	public List<WfPfAnnotOptions> findOptions(@Nullable Long userId, @Nullable Long templateId, @Nullable Long portfolioId, @NotNull Connection con)
			throws SQLException, ServiceException {
		List<Long> ids = new ArrayList<>();
		if (portfolioId != null) {
			WfPfAnOptPortf filter = new WfPfAnOptPortf();
			filter.setPortfolioId(portfolioId);
			for (WfPfAnOptPortf link : DaoFactory.getDao(AnOptPortfolioDeleter.class).findByExample(filter, con)) {
				ids.add(link.getWfpfAnnotOptionId());
			}
		} else if (templateId != null) {
			WfPfAnOptWorkfl filter = new WfPfAnOptWorkfl();
			filter.setWorkflowTemplateId(templateId);
			for (WfPfAnOptWorkfl link : TEMPLATE_LINKS.findByExample(filter, con)) {
				ids.add(link.getWfpfAnnotOptionId());
			}
		}
		List<WfPfAnnotOptions> options = new ArrayList<>();
		for (Long id : ids) {
			WfPfAnnotOptions found = findById(id, con);
			if (found != null) {
				options.add(found);
			}
		}
		return options;
	}

	/** Inserts the options and links them to the portfolio or, without one, to the template. */
	public void insert(@NotNull WfPfAnnotOptions options, @Nullable Long userId, @Nullable Long portfolioId, @Nullable Long templateId,
			@NotNull Connection con) throws ValidationException, SQLException, ServiceException {
		options.setId(null);
		insert(options, con);
		if (portfolioId != null) {
			WfPfAnOptPortf link = new WfPfAnOptPortf();
			link.setWfpfAnnotOptionId(options.getId());
			link.setPortfolioId(portfolioId);
			DaoFactory.getDao(AnOptPortfolioDeleter.class).insert(link, con, false);
		} else if (templateId != null) {
			WfPfAnOptWorkfl link = new WfPfAnOptWorkfl();
			link.setWfpfAnnotOptionId(options.getId());
			link.setWorkflowTemplateId(templateId);
			TEMPLATE_LINKS.insert(link, con, false);
		}
	}

	/**
	 * Replaces the portfolio's (or template's) options of the same signature annotation with these,
	 * or inserts them when there are none yet.
	 */
	public void saveOptions(@NotNull WfPfAnnotOptions options, @Nullable Long userId, @Nullable Long portfolioId, @Nullable Long templateId,
			@NotNull Connection con) throws ValidationException, SQLException, ServiceException {
		for (WfPfAnnotOptions existing : findOptions(userId, templateId, portfolioId, con)) {
			if (existing.getSigAnnotationId() != null && existing.getSigAnnotationId().equals(options.getSigAnnotationId())) {
				options.setId(existing.getId());
				update(options, existing, con);
				return;
			}
		}
		insert(options, userId, portfolioId, templateId, con);
	}
}
