package welroren.secsignerext;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SmtpSignCc;

/**
 * Repository for objects of type {@link SmtpSignCc}.
 */
public interface SmtpSignCcRepository extends EntityRepository<SmtpSignCc> {

  /**
   * Returns all CC rules for SMTP sign jobs that belong to the given organization.
   *
   * @param orgId The ID of the organization; must not be {@code null}.
   * @return A list of {@link SmtpSignCc} elements. The list is empty if no
   *     entities were found.
   * @throws SecSignException If any error occurred.
   */
  @NotNull
  default List<SmtpSignCc> getAllOfOrg(@NotNull Long orgId) throws SecSignException {
    // Rejects a null orgId before the filter is built, so the filter always carries an
    // organization.
    Objects.requireNonNull(orgId, "SmtpSignCcRepository.getAllOfOrg: orgId must not be null");
    SmtpSignCc filter = new SmtpSignCc();
    filter.setOrgId(orgId);
    return findMatching(filter);
  }

  /**
   * Deletes all CC rules for SMTP sign jobs that belong to the organization with the given ID.
   *
   * @param orgId The ID of the organization.
   * @throws SecSignException If any error occurred.
   */
  default void deleteAllOfOrg(@NotNull Long orgId) throws SecSignException {
    // Same null check as getAllOfOrg. The filter below holds only orgId, so every rule of that
    // organization is affected.
    Objects.requireNonNull(orgId, "SmtpSignCcRepository.deleteAllOfOrg: orgId must not be null");
    SmtpSignCc filter = new SmtpSignCc();
    filter.setOrgId(orgId);
    deleteByExample(filter);
  }
}
