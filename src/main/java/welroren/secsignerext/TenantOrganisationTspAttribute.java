/*
 * Lists six further organisation attributes, such as VAT id and registration number, each pairing
 * a stored name with a label code. Lookup works as in the other attribute enums: an index built at
 * class load backs fromName, hasName and getAllNames.
 */
package welroren.secsignerext;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public enum TenantOrganisationTspAttribute {

    VAT_ID(
            "vat_id",
            "70005167"
    ),
    LEGAL_IDENTIFIER(
            "legal_identifier",
            "70005168"
    ),
    LOCAL_COURT(
            "local_court",
            "70005169"
    ),
    COMMERCIAL_REGISTER_DEPARTMENT(
            "commercial_register_department",
            "70005170"
    ),
    REGISTRATION_NUMBER(
            "registration_number",
            "70005171"
    ),
    NCA_ORGANIZATION_IDENTIFIER(
            "nca_organization_identifier",
            "70005172"
    );

    @NotNull private static Map<String, TenantOrganisationTspAttribute> attributesByName =
            EnumMapUtils.indexBy(TenantOrganisationTspAttribute.values(), TenantOrganisationTspAttribute::getName);

    /**
     * Strict lookup: vat_id gives VAT_ID, and an unlisted name throws IllegalArgumentException.
     */
    @NotNull
    public static TenantOrganisationTspAttribute fromName(@NotNull final String name) {
      TenantOrganisationTspAttribute e = attributesByName.get(name);
      if (e == null) {
          throw new IllegalArgumentException("No TenantOrganisationTSPAttribute exists for name " + name);
      }
      return e;
    }

    public static boolean hasName(final String name) {
      return attributesByName.containsKey(name);
    }

    /**
     * The index's key set, holding the six stored names.
     */
    public static Set<String> getAllNames() {
        return attributesByName.keySet();
    }

    /**
     * A null name or label fails creation of the constant, and with it the class initialization.
     */
    private TenantOrganisationTspAttribute(@NotNull String name, @NotNull String label) {
        attributeName = Objects.requireNonNull(name, "Name of tenant organization tsp attribute must not be null.");
        attributeLabel = Objects.requireNonNull(label, "Label of tenant organization tsp attribute must not be null.");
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
