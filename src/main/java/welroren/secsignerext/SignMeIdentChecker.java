package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST, singleton = true)
public class SignMeIdentChecker {

    /**
     * Checks and returns the ID verification process for the given {@param process}.
     *
     * @param process Executed identity verification process.
     * @return Corresponding identity verification information.
     * @throws SignMeApiException Identify verification check failed.
     */
    public IdentityVerificationProcess checkSignMeIdentProcess(
            @NotNull SignMeIdentProcess process
    ) throws ServiceException, WorkflowException, SignMeApiException {
        Objects.requireNonNull(process, "Cannot check sign-me ident process. SignMeIdentProcess is null.");

        var remoteSigner = SignMeRemoteSigner.fromRemoteSigProv(process.getRemoteSigProvider());
        String resolver = AccountUrlResolver.getAccountIdentifier(process.getRemSigProvAccount());

        // The result is stored on the process as well as returned, so later steps that read the
        // process see the same verification.
        var identProcess = remoteSigner.getVerificationProcess(resolver, process.getIdentityId());
        process.setIdentProcess(identProcess);

        return identProcess;
    }

}
