/*
 * Reads signer data from the database and external directories and returns it as maps keyed by
 * entity id strings, with each entity turned into a nested map by AbstractDao.toMap. Procurement
 * patterns are found in two stages: the directories give the user's group ids, then one query
 * selects the organisation's patterns whose id appears in the group rows for those ids. Profile
 * and signature-image lookups go through the injected SecSignID and profile services and the
 * signature-image repository, all on the same injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigImg;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflProcureGrps;
import welroren.workflow.bo.WflProcurePttrn;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class SignerDataSourceImpl implements SignerDataSource {

   @Injected @NotNull private Connection connection;
   @Injected @NotNull private ServerConfig userContext;
   @Injected @NotNull private EmailNotificationListener patternService;
   @Injected @NotNull private SecSignIdService2 secSignIdService;
   @Injected @NotNull private IdProfileService2 idProfileService;

   @Override @NotNull public Map<String, Object> getProcurePatterns(final Long orgId) throws ServiceException, WorkflowException, SQLException {

      // Initialize result:
      final Map resultProcurePatterns = new HashMap<>();

      // A null id yields an empty map rather than an error, and no directory is contacted.
      if (orgId == null) {
         return resultProcurePatterns;
      }

      // Get group IDs from the LDAP, Azure AD and SecSignID server directories:
      final List directoryIds = ExternalDirectory.create(this.userContext, this.patternService, this.userContext.getOrgId())
                                                  .withDirectory(DirectoryType.LDAP, Integer.valueOf(14))
                                                  .withDirectoryType(DirectoryType.AZUREAD)
                                                  .withDirectoryType(DirectoryType.SECSIGNIDSERVER)
                                                  .getUserGroupIds(orgId, this.connection, false);

      // With no groups the IN condition below would have nothing to match, so the empty map is
      // returned at once.
      if (directoryIds.isEmpty()) {
         return resultProcurePatterns;
      }

      // Query the defined group for the user
      final WflProcureGrps wrkflProcGrpAttr = new WflProcureGrps();
      // Only this field is set on the pattern handed to setSelectListPattern, so the group
      // subquery yields pattern ids for the IN condition on WflProcurePttrn below.
      wrkflProcGrpAttr.setWflProcurePttrnId(1L);

      final WflProcureGrps wrkflProcGrpFilter = new WflProcureGrps();
      wrkflProcGrpFilter.setTableName("WflProcureGrps");
      try{
         wrkflProcGrpFilter.addCondition("genericUserGroupId", Entity.IN, directoryIds);
      }
      catch (ValidationException ve) {
         throw new WorkflowException("Cannot set genericUserGroupId attribute in WflProcureGrps for QBEPattern IN", ve);
      }
      wrkflProcGrpFilter.setSelectListPattern(wrkflProcGrpAttr);

      // Query Attributes for WflProcurePttrn:
      final WflProcurePttrn filter = new WflProcurePttrn();
      filter.setOrgId(this.userContext.getOrgId());
      filter.setOrderBy("procurePttrnIndex ASC"); // otherwise list is not sorted by procurement-pattern index
      filter.setTableName("WflProcurePttrn");
      try{
         // Patterns are limited to the current context's organisation and to ids produced by the
         // group subquery.
         filter.addCondition("wflProcurePttrnId", Entity.IN, wrkflProcGrpFilter);
      }
      catch (ValidationException ve) {
         throw new WorkflowException("Cannot set wflProcurePttrnId attribute in WflProcurePttrn for QBEPattern IN", ve);
      }

      // Loads the procurement patterns matching the filter
      final List<WflProcurePttrn> listWrkflProcurePttrn = DaoFactory.getDao(ProcurationDao.class).findByExample(
            filter, this.connection);

      // Iterate over all results:
      for (final WflProcurePttrn procurePattern : listWrkflProcurePttrn) {
         // Keys are pattern ids as strings, so each pattern appears once.
         resultProcurePatterns.put(procurePattern.getId().toString(), AbstractDao.toMap(procurePattern));
      }

      return resultProcurePatterns;
   }

   /**
    * Combines the identity profile found through the user's SecSignID with that user's signature
    * image; the result has exactly the keys idprofile and sigimglist.
    */
   @Override @NotNull public Map<String, Object> getProfileAndSignatures(@NotNull final Long orgId) throws ServiceException, WorkflowException, SQLException {

      final SecSignID secSignID = this.secSignIdService.findSecSignId(orgId, this.userContext.getOrgId());
      IdProfile idProfile = this.idProfileService.getIdProfile(secSignID);

      final Map resultMap = new HashMap();
      resultMap.put("idprofile", IdProfileUpdater.toMap(idProfile));
      // sigimglist holds at most one image, from getSigImageMap, while getSignatureImages returns
      // every image found for the id.
      resultMap.put("sigimglist", this.getSigImageMap(orgId));
      return resultMap;
   }

   @Override @NotNull public Map<String, Object> getSignatureImages(@NotNull final Long orgId) throws ServiceException, SQLException {
      // Each image found is keyed by its id through AbstractDao.mapById, with its fields converted
      // by AbstractDao.toMap.
      return AbstractDao.mapById(DaoFactory.getDao(SigImgRepository.class).findSigImages(orgId, this.connection), AbstractDao::toMap);
   }

   /**
    * Looks up the single signature image for the given id and returns an empty map when there is
    * none, or a one-entry map keyed by the image id string.
    */
   @NotNull
   public Map<String, Object> getSigImageMap(@NotNull final Long orgId) throws ServiceException, SQLException {

      final SigImg sigImg = DaoFactory.getDao(SigImgRepository.class).findByUserId(orgId, this.connection);
      return sigImg == null ? Collections.emptyMap() : Collections.singletonMap(sigImg.getId().toString(), AbstractDao.toMap(sigImg)); }

}
