package welroren.secsignerext;

/** Helper for the metadata of portfolios. */
public class PortfolioMetadataHelper {
}
