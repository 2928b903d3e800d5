/*
 * Lists tenant admin attributes, each with a stored name, a label code and a datatype from
 * AttributeDatatype. A name index is built once from all constants. fromName uses it to map a
 * stored name back to its constant or throw, and hasName uses it to check without throwing.
 */
package welroren.secsignerext;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public enum TenantAdminAttribute {

    /**
     * Arguments are stored name, label code and datatype, the last held in the Integer field.
     */
    SEAL_ME_HTTP_BASIC_ACCOUNT_NAME(
        "tenant_seal_me_http_basic_account_name",
        "70000039",
        AttributeDatatype.TEXT
    ),
    /**
     * The two password fields use PASSWORD; the other three constants use TEXT.
     */
    SEAL_ME_HTTP_BASIC_ACCOUNT_PWD (
            "tenant_seal_me_http_basic_account_pwd",
            "70000040",
            AttributeDatatype.PASSWORD
    ),
    SEAL_ME_PARTNER_ROLE(
            "tenant_seal_me_partner_role",
            "70000041",
            AttributeDatatype.TEXT
    ),
    SEAL_ME_PARTNER_ACCOUNT_NAME(
            "tenant_seal_me_partner_account_name",
            "70000042",
            AttributeDatatype.TEXT
    ),
    SEAL_ME_PARTNER_ACCOUNT_PWD(
            "tenant_seal_me_partner_account_pwd",
            "70000043",
            AttributeDatatype.PASSWORD
    );

    /**
     * Static fields of an enum initialize after its constants, so values() here already holds all
     * five.
     */
    @NotNull private static Map<String, TenantAdminAttribute> attributesByName =
            EnumMapUtils.indexBy(TenantAdminAttribute.values(), TenantAdminAttribute::getName);

    /**
     * An unknown name throws IllegalArgumentException that includes the name.
     */
    @NotNull
    public static TenantAdminAttribute fromName(@NotNull final String name) {
      TenantAdminAttribute e = attributesByName.get(name);
      if (e == null) {
          throw new IllegalArgumentException("No TenantAdminAttribute exists for name " + name);
      }
      return e;
    }

    public static boolean hasName(final String name) {
      return attributesByName.containsKey(name);
    }

    /**
     * A null argument would fail while the constant is created, so the enum class itself would not
     * initialize.
     */
    private TenantAdminAttribute(@NotNull String name, @NotNull String label, @NotNull Integer datatype) {
        attributeName = Objects.requireNonNull(name, "Name of tenant admin attribute must not be null.");
        attributeLabel = Objects.requireNonNull(label, "Label of tenant admin attribute must not be null.");
        attributeDatatype = Objects.requireNonNull(datatype, "Datatype of tenant admin attribute must not be null.");
    }

    @NotNull private final String attributeName;

    @NotNull private final String attributeLabel;

    @NotNull private final Integer attributeDatatype;


    @NotNull
    public String getName() {
        return attributeName;
    }

    @NotNull
    public String getLabel() {
        return attributeLabel;
    }

    @NotNull
    public Integer getDatatype() {
        return attributeDatatype;
    }
}
