package welroren.secsignerext;

import java.sql.Connection;

/**
 * Handles the REST API endpoints for the SMTP signing gateway configuration of the current
 * organization ({@code /rest/v1/SmtpSignConfiguration}), read and stored through
 * {@link SmtpConfigService}: GET answers the configuration, POST replaces it with the one of its
 * JSON body (the forwarding host and its authentication method, the allowed clients, diversions,
 * subject replacements and CC recipients).
 */
public class SmtpSignConfigurationResource extends AbstractRestResource2 {

    @Override
    protected void doGet(RequestContext requestContext, Connection connection) throws Exception {
        if (getRequestType() == 0) {
            requirePermission("welroren.secsignid.rest.v1.SmtpSignConfiguration.getSmtpSignConfiguration");
            responseData = TransferObject.toMap(ServiceLocator.getInstance().getSmtpConfigService().getSmtpSignConfig(getOrgId()));
        } else {
            throw unknownEndpoint();
        }
    }

    @Override
    protected void doPost(RequestContext requestContext, Connection connection) throws Exception {
        if (getRequestType() == 0) {
            requirePermission("welroren.secsignid.rest.v1.SmtpSignConfiguration.updateSmtpSignConfiguration");
            SmtpConfigService service = ServiceLocator.getInstance().getSmtpConfigService();
            // an org without a stored configuration gets its default one here, which the body replaces
            service.getSmtpSignConfig(getOrgId());
            SmtpSignConfigTO config = TransferObject.fillFromMap(getParameters(), new SmtpSignConfigTO());
            service.updateSmtpSignConfig(config, getOrgId(), getUserId().getId());
            Logger.info("Updated the SMTP signing configuration of org " + getOrgId() + ".");
            responseData = TransferObject.toMap(service.getSmtpSignConfig(getOrgId()));
        } else {
            throw unknownEndpoint();
        }
    }
}
