package welroren.secsignerext;

/** Service for the documents of a portfolio. */
public class PortfolioDocumentService {
}
