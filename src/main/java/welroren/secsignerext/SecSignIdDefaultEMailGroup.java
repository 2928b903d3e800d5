/*
 * Default provider for the MailGroupTypeKind.SecSignID group, with fixed display and internal
 * names, that kind's code as type id, a plain BaseWorkflowTO as settings, and SECSIGNID as
 * recipient for every pattern kind except LOGIN_PERMISSION_MUST_BE_CHECKED.
 */
package welroren.secsignerext;

import welroren.secsignerext.BaseWorkflowTO.Recipient;

class SecSignIdDefaultEMailGroup extends DefaultEMailProvider
{

    @Override
    protected String getDisplayName()
    {
        return "SecSign ID Default EMail Group";
    }

    @Override
    protected String getInternalName()
    {
        return "SecSignIDDefaultEMailGroup";
    }

    @Override
    public int getTypeId()
    {
        return EMailGroupTypeDao.MailGroupTypeKind.SecSignID.getCode();
    }

    @Override
    protected BaseWorkflowTO applyPermissions( final BaseWorkflowTO to )
    {
        Recipient rTO = Recipient.SECSIGNID;

        // Only LOGIN_PERMISSION_MUST_BE_CHECKED is sent to ADMIN; every other kind keeps
        // SECSIGNID.
        switch ( to.getPatternKind() )
        {
            case LOGIN_PERMISSION_MUST_BE_CHECKED:
                rTO = Recipient.ADMIN;
                break;
            default:
                break;
        }

        to.setRecipient( rTO );
        return to;
    }

    @Override
    protected BaseWorkflowTO createSettings()
    {
        return new BaseWorkflowTO();
    }
}
