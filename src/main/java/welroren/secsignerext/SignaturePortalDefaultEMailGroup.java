/*
 * Supplies the signature portal provider that DefaultEMailProvider registers under the
 * SignaturePortal group kind. Its display and internal names become the fields of the default
 * group built by createEMailGroup. Its type id is the key for finding that org's groups and for
 * choosing which pattern kinds the fill-in pass of checkOrgEMailPatterns covers. In createEMail,
 * createSettings runs first and the pattern is copied into its result. Then applyPermissions picks
 * the recipient and event category from the pattern kind, before the id and content are set.
 */
package welroren.secsignerext;

import welroren.secsignerext.BaseWorkflowTO.Recipient;
import welroren.secsignerext.SignatureHistoryEntry.EventCategory;

/**
 * Provider for signature portal email kinds, type id 3. Its settings object is a
 * SignatureHistoryEntry, so patterns built through createEMail also receive an event category.
 */
class SignaturePortalDefaultEMailGroup extends DefaultEMailProvider
{
    @Override
    protected String getDisplayName()
    {
        // Becomes the group's name and part of its description, for example "Default EMail Group :
        // Signature Portal Default EMail Group".
        return "Signature Portal Default EMail Group";
    }

    @Override
    protected String getInternalName()
    {
        // Stored as the group's internal name and quoted in the log and null-check messages of the
        // group check and creation.
        return "SignaturePortalDefaultEMailGroup";
    }

    @Override
    public int getTypeId()
    {
        // New default groups store this code as their type, and existsDefaultEMailGroup looks
        // groups up by it. If the value changed, an org's existing default group would no longer
        // be found, and checkDefaultEMailGroup would create another one.
        return EMailGroupTypeDao.MailGroupTypeKind.SignaturePortal.getCode();
    }

    /**
     * Worked example: a SIGNATURE_PORTAL_EXTERNAL_SIGNATURE_OTP pattern matches its case and
     * leaves with recipient EXTERN_SIGNER and category USER_RELATED.
     */
    @Override
    protected BaseWorkflowTO applyPermissions( final BaseWorkflowTO to )
    {
        // recip is final, so every case, including any new one, must assign it exactly once and
        // then break. The compiler rejects a case that leaves it unset or falls through into a
        // second assignment.
        final Recipient recip;
        // Kinds that do not set a category keep the general WORKFLOW category.
        EventCategory category = EventCategory.WORKFLOW;

        // depending on template name
        switch ( to.getPatternKind() )
        {
            // The two start requests share WORKFLOW_START and differ only in whether the internal
            // or the external signer receives them.
            case SIGNATURE_PORTAL_SIGNATURE_REQUESTED:
                recip = Recipient.SIGNER;
                category = EventCategory.WORKFLOW_START;
                break;
            case SIGNATURE_PORTAL_EXTERNAL_SIGNATURE_REQUESTED:
                recip = Recipient.EXTERN_SIGNER;
                category = EventCategory.WORKFLOW_START;
                break;
            // Finished, error and rejected notices for the admin all close a workflow, so they use
            // WORKFLOW_END.
            case SIGNATURE_PORTAL_FINISHED_WORKLFOW:
                recip = Recipient.ADMIN;
                category = EventCategory.WORKFLOW_END;
                break;
            case SIGNATURE_PORTAL_ERROR_WORKLFOW:
                recip = Recipient.ADMIN;
                category = EventCategory.WORKFLOW_END;
                break;
            case SIGNATURE_PORTAL_REJECTED_DENIED_WORKLFOW:
                recip = Recipient.ADMIN;
                category = EventCategory.WORKFLOW_END;
                break;
            // The one-time password mail is the only external-signer kind with the USER_RELATED
            // category.
            case SIGNATURE_PORTAL_EXTERNAL_SIGNATURE_OTP:
                recip = Recipient.EXTERN_SIGNER;
                category = EventCategory.USER_RELATED;
                break;
            // The inform-signer, inform-starter and inform-external kinds come in groups of three
            // with the same category. The suffix alone decides the recipient: SIGNER,
            // WORKFLOW_STARTER or EXTERN_SIGNER.
            case SIGNATURE_PORTAL_FINISHED_WORKLFOW_INFORM_SIGNER:
                recip = Recipient.SIGNER;
                category = EventCategory.WORKFLOW_END;
                break;
            case SIGNATURE_PORTAL_FINISHED_WORKLFOW_INFORM_WORKFLOW_STARTER:
                recip = Recipient.WORKFLOW_STARTER;
                category = EventCategory.WORKFLOW_END;
                break;
            case SIGNATURE_PORTAL_FINISHED_WORKLFOW_INFORM_WORKFLOW_EXTERNAL:
                recip = Recipient.EXTERN_SIGNER;
                category = EventCategory.WORKFLOW_END;
                break;
            case SIGNATURE_PORTAL_REJECTED_WORKLFOW_INFORM_SIGNER:
                recip = Recipient.SIGNER;
                category = EventCategory.WORKFLOW_END;
                break;
            case SIGNATURE_PORTAL_REJECTED_WORKLFOW_INFORM_WORKFLOW_STARTER:
                recip = Recipient.WORKFLOW_STARTER;
                category = EventCategory.WORKFLOW_END;
                break;
            case SIGNATURE_PORTAL_REJECTED_WORKLFOW_INFORM_WORKFLOW_EXTERNAL:
                recip = Recipient.EXTERN_SIGNER;
                category = EventCategory.WORKFLOW_END;
                break;
            // Sets WORKFLOW explicitly, which is the same value the category already holds.
            case SIGNATURE_PORTAL_INFORM_WORKFLOW_STARTER_FOR_WORKFLOW_APPROVAL:
                recip = Recipient.WORKFLOW_STARTER;
                category = EventCategory.WORKFLOW;
                break;
            case SIGNATURE_PORTAL_ON_ERROR_WORKLFOW_INFORM_SIGNER:
                recip = Recipient.SIGNER;
                category = EventCategory.WORKFLOW_END;
                break;
            case SIGNATURE_PORTAL_ON_ERROR_WORKLFOW_INFORM_WORKFLOW_STARTER:
                recip = Recipient.WORKFLOW_STARTER;
                category = EventCategory.WORKFLOW_END;
                break;
            case SIGNATURE_PORTAL_ON_ERROR_WORKLFOW_INFORM_WORKFLOW_EXTERNAL:
                recip = Recipient.EXTERN_SIGNER;
                category = EventCategory.WORKFLOW_END;
                break;
            // Delegation, reminder, placeholder and no-longer-necessary notices happen while a
            // workflow runs, so they use WORKFLOW rather than an end or start category.
            case SIGNATURE_PORTAL_ON_DELEGATION_INFORM_SIGNER:
                recip = Recipient.SIGNER;
                category = EventCategory.WORKFLOW;
                break;
            case SIGNATURE_PORTAL_ON_DELEGATION_INFORM_WORKFLOW_EXTERNAL:
                recip = Recipient.EXTERN_SIGNER;
                category = EventCategory.WORKFLOW;
                break;
            case SIGNATURE_PORTAL_ON_REMINDER_REMIND_SIGNER:
                recip = Recipient.SIGNER;
                category = EventCategory.WORKFLOW;
                break;
            case SIGNATURE_PORTAL_ON_REMINDER_REMIND_WORKFLOW_EXTERNAL:
                recip = Recipient.EXTERN_SIGNER;
                category = EventCategory.WORKFLOW;
                break;
            case SIGNATURE_PORTAL_ON_REMINDER_REMIND_WORKFLOW_STARTER:
                recip = Recipient.WORKFLOW_STARTER;
                category = EventCategory.WORKFLOW;
                break;
            case SIGNATURE_PORTAL_ON_WAITING_FOR_PLACEHOLDER_TO_BE_SET_INFORM_WORKFLOW_STARTER:
                recip = Recipient.WORKFLOW_STARTER;
                category = EventCategory.WORKFLOW;
                break;
            case SIGNATURE_PORTAL_ON_ACTION_NO_LONGER_NECESSARY_INFORM_SIGNER:
                recip = Recipient.SIGNER;
                category = EventCategory.WORKFLOW;
                break;
            case SIGNATURE_PORTAL_ON_ACTION_NO_LONGER_NECESSARY_INFORM_EXTERNAL:
                recip = Recipient.EXTERN_SIGNER;
                category = EventCategory.WORKFLOW;
                break;
            // The deletion information mails go to ADMIN with WORKFLOW_END. The refused-portfolio
            // mail below has the same category but goes to the workflow starter.
            case SIGNATURE_PORTAL_INFORMATION_MAIL_FOR_DELETED_EXPIRED_WORKFLOWS_PORTFOLIOS:
                recip = Recipient.ADMIN;
                category = EventCategory.WORKFLOW_END;
                break;
            case SIGNATURE_PORTAL_INFORMATION_MAIL_FOR_DELETED_INACTIVE_WORKFLOWS_PORTFOLIOS:
                recip = Recipient.ADMIN;
                category = EventCategory.WORKFLOW_END;
                break;
            case SIGNATURE_PORTAL_INFORMATION_MAIL_FOR_DELETED_ARCHIVED_WORKFLOWS_PORTFOLIOS:
                recip = Recipient.ADMIN;
                category = EventCategory.WORKFLOW_END;
                break;
            case SIGNATURE_PORTAL_INFORMATION_MAIL_FOR_DELETION_OF_PORTFOLIOS:
                recip = Recipient.ADMIN;
                category = EventCategory.WORKFLOW_END;
                break;
            case SIGNATURE_PORTAL_INFORMATION_MAIL_REFUSED_PORTFOLIO:
                recip = Recipient.WORKFLOW_STARTER;
                category = EventCategory.WORKFLOW_END;
                break;
            // The expiry warnings about certificates and identification, and the
            // missing-signature-image mail, concern the user rather than a workflow, so they go to
            // the signer as USER_RELATED.
            case SIGNATURE_PORTAL_WARNING_SECSIGNER_CERTIFICATE_EXPIRATION:
                recip = Recipient.SIGNER;
                category = EventCategory.USER_RELATED;
                break;
            case SIGNATURE_PORTAL_WARNING_REMOTE_SIGNATURE_ACCOUNT_IDENTIFICATION_EXPIRATION:
                recip = Recipient.SIGNER;
                category = EventCategory.USER_RELATED;
                break;
            case SIGNATURE_PORTAL_INVALIDATED_WORKLFOW_INFORM_SIGNER:
                recip = Recipient.SIGNER;
                category = EventCategory.WORKFLOW_END;
                break;
            case SIGNATURE_PORTAL_INVALIDATED_WORKLFOW_INFORM_WORKFLOW_STARTER:
                recip = Recipient.WORKFLOW_STARTER;
                category = EventCategory.WORKFLOW_END;
                break;
            case SIGNATURE_PORTAL_INVALIDATED_WORKLFOW_INFORM_WORKFLOW_EXTERNAL:
                recip = Recipient.EXTERN_SIGNER;
                category = EventCategory.WORKFLOW_END;
                break;
            case MISSING_FIXED_SIGNATURE_IMAGES_IN_USER_PROFILE:
                recip = Recipient.SIGNER;
                category = EventCategory.USER_RELATED;
                break;
            // This is the only kind addressed to the workflow starter with WORKFLOW_START.
            case SIGNATURE_PORTAL_INFORMATION_MAIL_FOR_CREATED_WORKFLOWS_WAITING_TO_BE_STARTED:
                recip = Recipient.WORKFLOW_STARTER;
                category = EventCategory.WORKFLOW_START;
                break;
            case SIGNATURE_PORTAL_INFORMATION_MAIL_EID_NAMES_DONT_MATCH:
                recip = Recipient.WORKFLOW_STARTER;
                category = EventCategory.WORKFLOW;
                break;
            // The expiration warning is split between starter and signer and stays WORKFLOW. The
            // already-expired notice further down uses WORKFLOW_END.
            case SIGNATURE_PORTAL_WARNING_WORKFLOW_EXPIRATION:
                recip = Recipient.WORKFLOW_STARTER;
                category = EventCategory.WORKFLOW;
                break;
            case SIGNATURE_PORTAL_WARNING_WORKFLOW_EXPIRATION_SIGNER:
                recip = Recipient.SIGNER;
                category = EventCategory.WORKFLOW;
                break;
            case SIGNATURE_PORTAL_EXPIRED_WORKFLOW_INFORM_PARTICIPANT:
                recip = Recipient.WORKFLOW_STARTER;
                category = EventCategory.WORKFLOW_END;
                break;
            // Both push kinds yield SIGNER and WORKFLOW, the same pair the default branch
            // produces.
            case SIGNATURE_PORTAL_PUSH_APPROVAL_DESCRIPTION:
                recip = Recipient.SIGNER;
                category = EventCategory.WORKFLOW;
                break;
            case SIGNATURE_PORTAL_PUSH_APPROVAL_TITLE:
                recip = Recipient.SIGNER;
                category = EventCategory.WORKFLOW;
                break;
            // Any kind not listed goes to the signer with the WORKFLOW category.
            default:
                recip = Recipient.SIGNER;
                break;
        }

        // Mutates the object it was given and returns that same object, so createEMail's later
        // setId and setContent act on the object set here.
        to.setRecipient( recip );
        // This is an exact class match, so a subclass of SignatureHistoryEntry does not receive
        // the category.
        if ( to.getClass() == SignatureHistoryEntry.class )
        {
            ((SignatureHistoryEntry) to).setEventCategory( category );
        }
        return to;
    }

    @Override
    protected BaseWorkflowTO createSettings()
    {
        // Each call returns a fresh object whose class is exactly SignatureHistoryEntry, which is
        // the class the check in applyPermissions tests for.
        return new SignatureHistoryEntry();
    }
}
