/*
 * Admin group for seal configurations, listing the list, details, update, create and delete
 * endpoints. It extends ApiBindingBase directly and carries no annotation.
 */
package welroren.secsignerext;

public class SealConfigAdminGroup extends ApiBindingBase
{
  public SealConfigAdminGroup() {
          super(DefaultUserGroupName.SIGNATURE_GROUP_SEAL_CONFIG_ADMIN,
            "69000109",
            "69000110",
            "welroren.secsignid.rest.v1.SealConfig.getSealConfigList",
            "welroren.secsignid.rest.v1.SealConfig.getSealConfigDetails",
            "welroren.secsignid.rest.v1.SealConfig.updateSealConfig",
            "welroren.secsignid.rest.v1.SealConfig.createSealConfig",
            "welroren.secsignid.rest.v1.SealConfig.deleteSealConfig"
          );
  }
}
