/*
 * Builds the SAML 2.0 identity-provider metadata document that a service provider downloads. The
 * service provider record is loaded by ID, and its assigned signing unit supplies the certificate.
 * An EntityDescriptor tree is then assembled from XmlElement nodes and serialized behind an XML
 * declaration. getEntityId derives the one URL that serves as entity ID and as the location of
 * both single sign-on endpoints, so the metadata and the log-in responses name the same issuer.
 * The caller's database connection is passed through to each DAO lookup.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.LinkedList;

import welroren.mobile.bo.SamlServiceProv;

public class SamlMetadataBuilder {

    /**
     * The entity ID of the identity provider towards the service provider, which its metadata
     * publishes and its responses name as issuer: the log-in URL of the service provider's
     * organisation, naming the provider in the "org" parameter that the SAML log-in reads.
     */
    public static String getEntityId(SamlServiceProv samlsp) {
        // For a provider with ID 42, the result is the organisation's service URL followed by
        // "/SAML_LOGIN?org=42". The organisation ID picks the base URL and the provider ID becomes
        // the query value.
        return UrlUtils.getServiceUrl(samlsp.getOrgId()) + "/SAML_LOGIN?org=" + samlsp.getId();
    }

    public static String buildSamlMetadata(long spId, Long signUnitId, Connection con)
            throws ParseException, IOException, ServiceException, SQLException, WorkflowException {

        Logger.info("Returning SAML meta data of the service provider with ID " + spId + " to the HTTP client.");

        // findById loads the provider row over the caller's connection. The entity ID is computed
        // once here and reused for the entityID attribute and for both SingleSignOnService
        // locations.
        final SamlServiceProv samlsp = ServiceLocator.getInstance().getSamlServiceProvDao().findById(Long.valueOf(spId), con);
        final String entityId = getEntityId(samlsp);

        final Long signUnitsId = samlsp.getSignUnitId();
        // Without a signing unit there is no certificate to publish, so the request fails before
        // any XML is built.
        if (signUnitsId == null) {
            throw new ServiceException("Cannot retrieve SoftSignUnit of the SAML service provider with ID " + spId
                    + ". The SAML service provider does not have a signunit assigned. SignUnitId is null.");
        }

        // The list holds certificate bytes as returned by the signing unit. As filled here it has
        // one entry, so the loop below emits one KeyDescriptor.
        final LinkedList<byte[]> signatureCertificates = new LinkedList<>();
        signatureCertificates.add(ServiceLocator.getInstance().getSoftSignUnitDao().findById(signUnitsId, con).getCertificate());
        Logger.debug(signatureCertificates.size() + " certificates will be included as possible signature certificates in the SAML meta data.");

        // assemble the saml meta data
        final XmlElement xmlRoot = new XmlElement(null, "EntityDescriptor");
        // The default namespace is SAML metadata. The "saml" prefix is bound to the assertion
        // namespace used by the Attribute elements further down.
        xmlRoot.setAttribute("xmlns", "urn:oasis:names:tc:SAML:2.0:metadata");
        xmlRoot.setAttribute("xmlns:saml", "urn:oasis:names:tc:SAML:2.0:assertion");
        xmlRoot.setAttribute("entityID", entityId);
        final XmlElement xmlIdpDescriptor = new XmlElement(null, "IDPSSODescriptor");
        xmlRoot.addChild(xmlIdpDescriptor);
        xmlIdpDescriptor.setAttribute("protocolSupportEnumeration", "urn:oasis:names:tc:SAML:2.0:protocol");

        for (final byte[] cert : signatureCertificates) {
            final XmlElement xmlKeyDescriptor = new XmlElement(null, "KeyDescriptor");
            xmlIdpDescriptor.addChild(xmlKeyDescriptor);
            xmlKeyDescriptor.setAttribute("use", "signing");
            final XmlElement xmlKeyInfo = new XmlElement(null, "KeyInfo");
            xmlKeyDescriptor.addChild(xmlKeyInfo);
            // Re-declaring the default namespace here puts KeyInfo and its X509Data and
            // X509Certificate children in the XML digital-signature namespace instead of the
            // metadata one.
            xmlKeyInfo.setAttribute("xmlns", "http://www.w3.org/2000/09/xmldsig#");
            final XmlElement xmlX509Data = new XmlElement(null, "X509Data");
            xmlKeyInfo.addChild(xmlX509Data);
            final XmlElement xmlX509Certificate = new XmlElement(null, "X509Certificate");
            xmlX509Data.addChild(xmlX509Certificate);
            // The certificate bytes are Base64-encoded into the element text, which is the form an
            // X509Certificate element carries.
            xmlX509Certificate.addChild(new XmlText(Base64Codec.encode(cert), true));

            // Certificate2 parses the same bytes here only to log the subject's common name.
            Logger.debug("Signature certificate of " + new Certificate2(cert).getSubjectName().getCommonName()
                    + " included in the SAML meta data.");
        }

        // Two NameIDFormat entries are advertised: e-mail address first, then unspecified.
        final XmlElement xmlEmailNameId = new XmlElement(null, "NameIDFormat");
        xmlIdpDescriptor.addChild(xmlEmailNameId);
        xmlEmailNameId.addChild(new XmlText(
                "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress", true));

        final XmlElement xmlUnspecifiedNameId = new XmlElement(null, "NameIDFormat");
        xmlIdpDescriptor.addChild(xmlUnspecifiedNameId);
        xmlUnspecifiedNameId.addChild(new XmlText(
                "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", true));

        // Both the redirect and the POST binding point to the entity ID URL, so one log-in
        // endpoint receives either binding.
        final XmlElement xmlSingleSignOnRedirect = new XmlElement(null, "SingleSignOnService");
        xmlIdpDescriptor.addChild(xmlSingleSignOnRedirect);
        xmlSingleSignOnRedirect.setAttribute("Binding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
        xmlSingleSignOnRedirect.setAttribute("Location", entityId);

        final XmlElement xmlSingleSignOnPost = new XmlElement(null, "SingleSignOnService");
        xmlIdpDescriptor.addChild(xmlSingleSignOnPost);
        xmlSingleSignOnPost.setAttribute("Binding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
        xmlSingleSignOnPost.setAttribute("Location", entityId);

        // The three Attribute elements use the "saml" prefix bound on the root and announce the
        // UPN, common name and e-mail claims by URI name.
        final XmlElement xmlClaimUpn = new XmlElement("saml", "Attribute");
        xmlIdpDescriptor.addChild(xmlClaimUpn);
        xmlClaimUpn.setAttribute("Name", "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/upn");
        xmlClaimUpn.setAttribute("NameFormat", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
        xmlClaimUpn.setAttribute("FriendlyName", "UPN");

        final XmlElement xmlClaimCommonName = new XmlElement("saml", "Attribute");
        xmlIdpDescriptor.addChild(xmlClaimCommonName);
        xmlClaimCommonName.setAttribute("Name", "http://schemas.xmlsoap.org/claims/CommonName");
        xmlClaimCommonName.setAttribute("NameFormat", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
        xmlClaimCommonName.setAttribute("FriendlyName", "Common Name");

        final XmlElement xmlClaimEmail = new XmlElement("saml", "Attribute");
        xmlIdpDescriptor.addChild(xmlClaimEmail);
        xmlClaimEmail.setAttribute("Name", "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress");
        xmlClaimEmail.setAttribute("NameFormat", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
        xmlClaimEmail.setAttribute("FriendlyName", "E-Mail Address");

        // The XML declaration and a CRLF come before the serialized root, and the whole document
        // is returned as one string.
        String retval = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
        retval += xmlRoot.toXmlString();
        return retval;
    }
}
