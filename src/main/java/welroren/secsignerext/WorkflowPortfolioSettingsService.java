package welroren.secsignerext;

/** Service for the settings of workflow portfolios. */
public class WorkflowPortfolioSettingsService {
}
