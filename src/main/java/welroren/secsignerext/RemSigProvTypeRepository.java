package welroren.secsignerext;

import welroren.secpki.bo.RemSigProvType;

/**
 * Access handler for the {@link RemSigProvType} business object.
 */

public class RemSigProvTypeRepository extends AbstractDao<RemSigProvType> {
    /**
     * Indicates if the given RemoteSigProvType represents the sign-me remote signature service.
     *
     * @param remSigProvType provider type (from database table RemSigProvType)
     * @return if true, RemoteSIgProv uses sign-me
     */
    public static boolean isSignMeProvider(final Number remSigProvType) {
        // null maps to -1, which matches no provider type, so a missing type is never sign-me.
        final int typeId = null == remSigProvType ? -1 : remSigProvType.intValue();
        return isSignMeProvider(typeId);
    }

    /**
     * Types 1 and 2 both count as sign-me; getProviderName marks 2 as the test variant. These
     * checks, the names and the URLs must stay in step when a type is added.
     */
    public static boolean isSignMeProvider(final int remSigProvTypeId) {
        final int SIGN_ME_PROV_ID = 1;
        final int SIGN_ME_PROV_ID_REF = 2;
        return (SIGN_ME_PROV_ID == remSigProvTypeId) || (SIGN_ME_PROV_ID_REF == remSigProvTypeId);
    }

    /**
     * Indicates if the given RemoteSigProvType represents the Swisscom remote signature service.
     *
     * @param remSigProvType provider type (from database table RemSigProvType)
     * @return if true, RemoteSIgProv uses Swisscom
     */
    public static boolean isSwisscomProvider(final Number remSigProvType) {
        final int remSigProvTypeId = null == remSigProvType ? -1 : remSigProvType.intValue();
        return isSwisscomProvider(remSigProvTypeId);
    }

    /**
     * Types 3 and 4 both count as Swisscom; 4 is the test variant per getProviderName.
     */
    public static boolean isSwisscomProvider(final int remSigProvTypeId) {
        final int SWISSCOM_ID = 3;
        final int SWISSCOM_ID_REF = 4;
        return (SWISSCOM_ID == remSigProvTypeId) || (SWISSCOM_ID_REF == remSigProvTypeId);
    }

    /**
     * Indicates if the given RemoteSigProvType represents a remote signature service provider implementing the
     * CloudSignatureConsortium API
     *
     * @param remSigProvType provider type (from database table RemSigProvType)
     * @return if true, RemoteSIgProv uses CSC API
     */
    public static boolean isCloudSignatureProvider(final Number remSigProvType) {
        final int remSigProvTypeId = null == remSigProvType ? -1 : remSigProvType.intValue();
        return isCloudSignatureProvider(remSigProvTypeId);
    }

    /**
     * Only type 7 counts as a CSC API provider.
     */
    public static boolean isCloudSignatureProvider(final int remSigProvTypeId) {
        final int CLOUD_SIG_CONSORTIUM_REM_SIG_PROV_TYPE_ID = 7;
        return CLOUD_SIG_CONSORTIUM_REM_SIG_PROV_TYPE_ID == remSigProvTypeId;
    }

    /**
     * Gets the name of the remote signature provider with the given provider type id.
     *
     * @param remSigProvTypeId if of the type, of the remote signature to get the name for
     * @return the name, e.g. "Swisscom Test"
     */
    public static String getProviderName(final Long remSigProvTypeId) {
        // Unknown and null IDs yield a name with the number, e.g. null gives "unknown (-1)".
        int providerTypeId = null == remSigProvTypeId ? -1 : remSigProvTypeId.intValue();
        switch (providerTypeId) {
            case 1:
                return "sign-me";
            case 2:
                return "sign-me Test";
            case 3:
                return "Swisscom";
            case 4:
                return "Swisscom Test";
            case 7:
                return "Cloud Signature Consortium API provider";
            default:
                return "unknown (" + providerTypeId + ")";
        }
    }

    /**
     * Gets the URL of the remote signature service provider with the given provider type.
     *
     * @param remSigProvTypeId the id of the provider type, of which to get the URL for
     * @return the URL, <code>null</code> is returned for unknown provider types
     */
    public static String getProviderUrl(Long remSigProvTypeId) {
        // Types 3 and 4 share one URL. Type 7, unknown types and null return null, so callers must
        // handle null.
        final int typeId = remSigProvTypeId != null ? remSigProvTypeId.intValue() : -1;
        switch (typeId) {
            case 1:
                return "https://cloud.sign-me.de/signature/start";
            case 2:
                return "https://cloud-ref.sign-me.de/signature/start";
            case 3:
                return "https://ais.swisscom.com/AIS-Server/rs/v1.0/sign";
            case 4:
                return "https://ais.swisscom.com/AIS-Server/rs/v1.0/sign";
            case 7:
                return null;
            default:
                return null;
        }
    }

    /**
     * Constructor.
     *
     * @param requestContext request context (request-specific objects)
     * @param blContext      global BL context
     */
    public RemSigProvTypeRepository(RequestContext requestContext, DbSessionConfig blContext) {
        super(requestContext, blContext);
    }

    @Override
    protected RemSigProvType newEntity() {
        return new RemSigProvType();
    }
}
