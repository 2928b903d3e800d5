/*
 * Lists certificate service manager types for dashboard sessions. GET loads every type through
 * CertSrvMgrTypeLoader and adds one map per type to responseData. Each map holds the type's
 * fields, a CMP URL and product name chosen by type ID, the type name, and the icon name from
 * CertServiceMgrResource.getIconName. POST and DELETE are always rejected.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.CertSrvMgrType;

/**
 * Provides access via the REST API to certificate service manager types that are supported by the server. Certificate
 * service manager types define characteristics for accessing the certificate service manager.
 */
public class CertSrvMgrTypeResource extends LoginStepBase {
    @Override
    protected void doGet(final RequestContext ac, final Connection connection) throws SQLException, WorkflowException {
        // Only the collection can be addressed, so any path segment is a bad request.
        if (hasPathSegments()) {
            throw badRequest();
        }

        if (!hasPermission("welroren.secsignid.rest.v1.CertificateServiceManager.getCertificateServiceManagerList")) {
            throw new WorkflowException("User '" + session.getUserName()
                    + "' is not allowed to get a list of certificate service manager type.",
                    403);
        }

        final CertSrvMgrTypeLoader certSrvMgrTypesLoader = new CertSrvMgrTypeLoader(ac, getLocale());
        for (final CertSrvMgrType certSrvMgrType : certSrvMgrTypesLoader.loadAll(connection)) {
            final Map<String, Object> certSrvMgrTypeData = AbstractDao.toMap(certSrvMgrType);
            final int certSrvMgrTypeId = certSrvMgrType.getId().intValue();

            // IDs 1 and 2 are the same two types that
            // CertServiceMgrResource.validateCertServiceMgrType accepts.
            switch (certSrvMgrTypeId) {
                case 1:
                    certSrvMgrTypeData.put("cmp_url", "https://csm.d-trust.net/httpcmp/request");
                    certSrvMgrTypeData.put("csm_product_name", "SMIME_ORG_INDIV_EC");
                    break;
                case 2:
                    certSrvMgrTypeData.put("cmp_url", "https://csm-ref.d-trust.net/httpcmp/request");
                    certSrvMgrTypeData.put("csm_product_name", "TEST_SMIME_ORG_INDIV_EC");
                    break;
                // An unknown ID only logs a warning. The type is still returned, just without
                // cmp_url and csm_product_name.
                default:
                    Logger.warn("Attributes of unknown certificate status manager type "
                            + certSrvMgrTypeId + " queried.");
            }

            certSrvMgrTypeData.put("csm-type", CertSrvMgrTypeLoader.getTypeName(certSrvMgrType.getId()));
            certSrvMgrTypeData.put("csm-icon", CertServiceMgrResource.getIconName(certSrvMgrTypeId));

            // Entries are keyed by type name, so if two types share a name, the later one replaces
            // the earlier.
            responseData.put(certSrvMgrType.getName(), certSrvMgrTypeData);
        }
    }

    @Override
    protected void doPost(final RequestContext ac, final Connection connection) throws WorkflowException {
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(final RequestContext ac, final Connection connection) throws WorkflowException {
        throw methodNotAllowed();
    }

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return DASHBOARD_SESSION_TYPES;
    }
}
