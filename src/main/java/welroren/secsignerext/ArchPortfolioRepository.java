package welroren.secsignerext;

import welroren.archive.bo.ArchPortfolio;

/**
 * Repository for {@link ArchPortfolio}s.
 */
public interface ArchPortfolioRepository extends EntityRepository<ArchPortfolio> {
}
