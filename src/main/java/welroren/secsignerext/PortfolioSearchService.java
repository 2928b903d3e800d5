package welroren.secsignerext;

/** Service that searches portfolios. */
public class PortfolioSearchService {
}
