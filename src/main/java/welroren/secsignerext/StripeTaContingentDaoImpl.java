/*
 * Reads and writes StripeTACntngnt rows through the BaseDao helpers, using an injected connection.
 * Each method builds a StripeTACntngnt that carries only the fields to match on, or only the
 * fields to write, and hands it to insert, findMatching, update or deleteByExample. Contingents
 * are tied to a StripeTA by stripeTaId and to an org by orgId. createContingent copies a template,
 * and the later calls find, relabel, move or delete contingents by those keys. Database failures
 * are wrapped into the checked exception that each interface method declares.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.StripeTACntngnt;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class StripeTaContingentDaoImpl extends BaseDao<StripeTACntngnt> implements StripeTaContingentDao {

    /**
     * Connection returned from getConnection; it is injected, not opened here.
     */
    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<StripeTACntngnt> getDao() {
        return DaoFactory.getDao(StripeTACntngntBL.class);
    }

    @Override
    protected StripeTACntngnt newEntity() {
        return new StripeTACntngnt();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    /**
     * Builds a new contingent from the template field by field: every sig, seal, remote,
     * identification and SMS value with its Ul counterpart, both titles and the price. It then
     * sets orgId and stripeTAId from the arguments. descriptionGerman is not copied;
     * updateContingent is where this file sets it.
     */
    @Override
    public void createContingent(@NotNull CntngntTemplate cntngntTemplate,
                                 @NotNull Long stripeTAId,
                                 @NotNull Long orgId) throws WorkflowException {
        // All three arguments are checked before anything is built, so a null fails with
        // NullPointerException and no insert happens.
        Objects.requireNonNull(cntngntTemplate, "Can't create stripe ta contingent because paymentItem is null");
        Objects.requireNonNull(stripeTAId, "Can't create stripe ta contingent because stripeTAId is null");
        Objects.requireNonNull(orgId, "Can't create stripe ta contingent because orgId is null");

        StripeTACntngnt stripeTACntngnt = new StripeTACntngnt();
        stripeTACntngnt.setOrgId(orgId);
        stripeTACntngnt.setName(cntngntTemplate.getName());
        stripeTACntngnt.setSimpleSig(cntngntTemplate.getSimpleSig());
        stripeTACntngnt.setAdvancedSig(cntngntTemplate.getAdvancedSig());
        stripeTACntngnt.setAdvancedSealUi(cntngntTemplate.getAdvancedSealUi());
        stripeTACntngnt.setAdvancedSealApi(cntngntTemplate.getAdvancedSealApi());
        stripeTACntngnt.setQualifiedSealIdUi(cntngntTemplate.getQualifiedSealIdUi());
        stripeTACntngnt.setQualifiedSealIdApi(cntngntTemplate.getQualifiedSealIdApi());
        stripeTACntngnt.setQualifiedSig(cntngntTemplate.getQualifiedSig());
        stripeTACntngnt.setQualifiedSealUi(cntngntTemplate.getQualifiedSealUi());
        stripeTACntngnt.setQualifiedSealApi(cntngntTemplate.getQualifiedSealApi());
        stripeTACntngnt.setSimpleRmtSig(cntngntTemplate.getSimpleRmtSig());
        stripeTACntngnt.setAdvancedRmtSig(cntngntTemplate.getAdvancedRmtSig());
        stripeTACntngnt.setQualifiedRmtSig(cntngntTemplate.getQualifiedRmtSig());
        stripeTACntngnt.setQualifiedRmtSeal(cntngntTemplate.getQualifiedRmtSeal());
        stripeTACntngnt.setIdentification(cntngntTemplate.getIdentification());
        stripeTACntngnt.setSms(cntngntTemplate.getSms());
        stripeTACntngnt.setUlSimpleSig(cntngntTemplate.getUlSimpleSig());
        stripeTACntngnt.setUlAdvancedSig(cntngntTemplate.getUlAdvancedSig());
        stripeTACntngnt.setUlAdvancedSealUi(cntngntTemplate.getUlAdvancedSealUi());
        stripeTACntngnt.setUlAdvancedSealApi(cntngntTemplate.getUlAdvancedSealApi());
        stripeTACntngnt.setUlQualSealIdUi(cntngntTemplate.getUlQualSealIdUi());
        stripeTACntngnt.setUlQualSealIdApi(cntngntTemplate.getUlQualSealIdApi());
        stripeTACntngnt.setUlQualifiedSig(cntngntTemplate.getUlQualifiedSig());
        stripeTACntngnt.setUlQualifiedSealUi(cntngntTemplate.getUlQualifiedSealUi());
        stripeTACntngnt.setUlQualifiedSealApi(cntngntTemplate.getUlQualifiedSealApi());
        stripeTACntngnt.setUlSimpleRmtSig(cntngntTemplate.getUlSimpleRmtSig());
        stripeTACntngnt.setUlAdvancedRmtSig(cntngntTemplate.getUlAdvancedRmtSig());
        stripeTACntngnt.setUlQualifiedRmtSig(cntngntTemplate.getUlQualifiedRmtSig());
        stripeTACntngnt.setUlQualifiedRmtSeal(cntngntTemplate.getUlQualifiedRmtSeal());
        stripeTACntngnt.setUlIdentification(cntngntTemplate.getUlIdentification());
        stripeTACntngnt.setUlSms(cntngntTemplate.getUlSms());
        stripeTACntngnt.setTitleEnglish(cntngntTemplate.getTitleEnglish());
        stripeTACntngnt.setTitleGerman(cntngntTemplate.getTitleGerman());
        stripeTACntngnt.setPriceAmount(cntngntTemplate.getPriceAmount());
        stripeTACntngnt.setPriceCurrency(cntngntTemplate.getPriceCurrency());
        stripeTACntngnt.setStripeTaId(stripeTAId);

        // A SecSignException from insert becomes a WorkflowException with status 500, keeping the
        // cause.
        try {
            insert(stripeTACntngnt);
        }
        catch (SecSignException e) {
            throw new WorkflowException("Can't insert StripeTACntngnt", 500, e);
        }
    }

    /**
     * Passes findMatching a StripeTACntngnt whose only set field is stripeTaId and returns the
     * list it gives back unchanged.
     */
    @Override
    public @NotNull List<StripeTACntngnt> getContingents(@NotNull Long stripeTAId) throws WorkflowException {
        Objects.requireNonNull(stripeTAId, "Can't get StripeTACntngnts because stripeTAId is null");

        StripeTACntngnt stripeTACntngnt = new StripeTACntngnt();
        stripeTACntngnt.setStripeTaId(stripeTAId);

        try {
            return findMatching(stripeTACntngnt);
        }
        catch (SecSignException e) {
            throw new WorkflowException("Can't get StripeTACntngnt", 500, e);
        }
    }

    /**
     * Uses a probe that carries only stripeTaId. deleteStripeTa calls this before it deletes the
     * StripeTA itself.
     */
    @Override
    public void deleteContingents(@NotNull Long stripeTAId) throws WorkflowException {
        StripeTACntngnt stripeTACntngnt = new StripeTACntngnt();
        stripeTACntngnt.setStripeTaId(stripeTAId);

        try {
            // The count from deleteByExample is only logged. A count of zero is not an error, so a
            // StripeTA without contingents passes here.
            long deleteCount = deleteByExample(stripeTACntngnt);
            // The branches only choose the debug message; a negative count would log nothing.
            if (deleteCount > 0) {
                Logger.debug("Deleted " + deleteCount + " StripeTACntngnt objects for stripeTAId " + stripeTAId);
            }
            else if (deleteCount == 0) {
                Logger.debug("No StripeTACntngnt objects assiged for stripeTAId " + stripeTAId);
            }
        }
        catch (SecSignException e) {
            throw new WorkflowException("Can't delete StripeTACntngnt", 500, e);
        }
    }

    /**
     * Sets descriptionGerman on one contingent. The first object is the key and holds only the id;
     * the second holds only the new value. Any count other than 1 is an error, for example 0 for
     * an unknown id.
     */
    @Override
    public void updateContingent(@NotNull Long id, @NotNull String descriptionGerman) throws WorkflowException {
        Objects.requireNonNull(id, "can't update StripeTACntngnt because the id is null");
        StripeTACntngnt update = new StripeTACntngnt();
        update.setDescriptionGerman(descriptionGerman);

        StripeTACntngnt entity = new StripeTACntngnt();
        entity.setId(id);
        try {
            long count = update(entity, update);
            if (count != 1L) {
                throw new WorkflowException("Updating StripeTACntngnt for id " + id + " has a count of "
                                            + count);
            }
        }
        catch (SecSignException e) {
            throw new WorkflowException("Can't update StripeTACntngnt", 500, e);
        }
    }

    /**
     * Moves the contingents keyed by stripeTaId to another org by writing only orgId, so
     * stripeTaId stays the same. StripeTaDaoImpl.migrateUsersToTenant calls this after moving each
     * StripeTA. The count is only logged, so 0 rows is not an error, and a SecSignException from
     * update propagates unwrapped.
     */
    @Override
    public void migrateContingents(@NotNull Long stripeTAId, @NotNull Long orgId)
            throws SecSignException {
        Objects.requireNonNull(stripeTAId, "Can't migrate StripeTACntngnts because stripeTAId is null");
        Objects.requireNonNull(orgId, "Can't migrate StripeTACntngnts because orgId is null");
        StripeTACntngnt byKey = new StripeTACntngnt();
        byKey.setStripeTaId(stripeTAId);

        StripeTACntngnt update = new StripeTACntngnt();
        update.setOrgId(orgId);

        long count = update(byKey, update);

        Logger.info("Migrated "
                    + count
                    + " StripeTACntngnt entries for StripeTA "
                    + stripeTAId
                    + " to OrgId "
                    + orgId
                    + '.');
    }

    /**
     * Returns the deleteByExample result for every contingent of the org. Failures become
     * ServiceException, not WorkflowException.
     */
    @Override
    public long deleteContingentsForOrg(@NotNull Long orgId) throws ServiceException {
        // The probe carries orgId and no stripeTaId, unlike deleteContingents, which keys on
        // stripeTaId alone.
        StripeTACntngnt stripeTACntngnt = new StripeTACntngnt();
        stripeTACntngnt.setOrgId(orgId);
        try {
            return deleteByExample(stripeTACntngnt);
        }
        catch (SecSignException e) {
            throw new ServiceException("Can't delete StripeTACntngnts for orgId " + orgId, e);
        }
    }

}
