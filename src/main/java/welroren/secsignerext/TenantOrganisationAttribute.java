/*
 * Names the organisation attributes a tenant can hold: ten constants, each pairing a stored name
 * with a label code. An index from name to constant is built when the class loads. fromName uses
 * it for strict lookup, hasName for a non-throwing check, and getAllNames for the full set of
 * names.
 */
package welroren.secsignerext;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public enum TenantOrganisationAttribute {

    ORGANIZATION_NAME(
            "tenant_org_name",
            "70005130"
    ),
    ORG_DEPARTMENT_NAME(
            "tenant_org_department_name",
            "70005131"
    ),
    ORG_STREETADDRESS(
            "tenant_org_street",
            "70005132"
    ),
    ORG_POSTALCODE(
            "tenant_org_postalcode",
            "70005133"
    ),
    ORG_LOCALITY(
            "tenant_org_locality",
            "70005134"
    ),
    ORG_STATE_OR_PROVINCE(
            "tenant_org_state",
            "70005135"
    ),
    ORG_COUNTRY(
            "tenant_org_country",
            "70005136"
    ),
    ORG_NATIONAL_COMPETENT_AUTH(
            "tenant_org_national_competent_auth",
            "70005137"
    ),
    ORG_RESTRICTIONS(
            "tenant_org_restrictions",
            "70005138"
    ),
    ORG_DETAILED_INFORMATION(
            "tenant_org_detailed_information",
            "70005139"
    );

    /**
     * Built from values() after all constants exist, so every name is present.
     */
    @NotNull private static Map<String, TenantOrganisationAttribute> attributesByName =
            EnumMapUtils.indexBy(TenantOrganisationAttribute.values(), TenantOrganisationAttribute::getName);

    /**
     * Throws IllegalArgumentException for any name not in the index; for example,
     * tenant_org_street maps to ORG_STREETADDRESS.
     */
    @NotNull
    public static TenantOrganisationAttribute fromName(@NotNull final String name) {
      TenantOrganisationAttribute e = attributesByName.get(name);
      if (e == null) {
          throw new IllegalArgumentException("No TenantOrganisationAttribute exists for name " + name);
      }
      return e;
    }

    public static boolean hasName(final String name) {
      return attributesByName.containsKey(name);
    }

    /**
     * Returns the index's own key set rather than building a new set.
     */
    public static Set<String> getAllNames() {
        return attributesByName.keySet();
    }

    /**
     * Both arguments are checked for null when each constant is created.
     */
    private TenantOrganisationAttribute(@NotNull String name, @NotNull String label) {
        attributeName = Objects.requireNonNull(name, "Name of tenant organization attribute must not be null.");
        attributeLabel = Objects.requireNonNull(label, "Label of tenant organization attribute must not be null.");
    }

    @NotNull private final String attributeName;

    @NotNull private final String attributeLabel;


    @NotNull
    public String getName() {
        return attributeName;
    }

    @NotNull
    public String getLabel() {
        return attributeLabel;
    }

}
