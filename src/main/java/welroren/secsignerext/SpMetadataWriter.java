package welroren.secsignerext;

import java.text.ParseException;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SamlIdentityProv;

/**
 * The SAML 2.0 metadata of this server as service provider of one identity provider: its entity ID
 * and the URL the identity provider posts its responses to.
 */
public class SpMetadataWriter {

	@NotNull
	private final String serviceUrl;
	@NotNull
	private final SamlIdentityProv idp;
	@NotNull
	private final String entityId;

	private SpMetadataWriter(@NotNull String serviceUrl, @NotNull SamlIdentityProv idp, @NotNull String entityId) {
		this.serviceUrl = serviceUrl;
		this.idp = idp;
		this.entityId = entityId;
	}

	/** @param serviceUrl the base URL of the organization on this server */
	@NotNull
	public static SpMetadataWriter create(@NotNull String serviceUrl, @NotNull SamlIdentityProv idp, @NotNull String entityId) {
		return new SpMetadataWriter(serviceUrl, idp, entityId);
	}

	/** @return the metadata XML */
	@NotNull
	public String build() throws SamlException, ParseException {
		if (StringUtils.isBlank(idp.getName())) {
			throw new SamlException("The SAML identity provider " + idp.getId() + " has no name.");
		}
		XmlElement root = new XmlElement(null, "EntityDescriptor");
		root.setAttribute("xmlns", "urn:oasis:names:tc:SAML:2.0:metadata");
		root.setAttribute("entityID", entityId);
		XmlElement descriptor = new XmlElement(null, "SPSSODescriptor");
		root.addChild(descriptor);
		descriptor.setAttribute("AuthnRequestsSigned", "false");
		descriptor.setAttribute("WantAssertionsSigned", "true");
		descriptor.setAttribute("protocolSupportEnumeration", "urn:oasis:names:tc:SAML:2.0:protocol");
		XmlElement acs = new XmlElement(null, "AssertionConsumerService");
		descriptor.addChild(acs);
		acs.setAttribute("Binding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
		acs.setAttribute("Location", StringUtils.removeTrailing(serviceUrl, "/") + "/SamlIdentityBrokerLogin/" + StringUtils.urlEncode(idp.getName()));
		acs.setAttribute("index", "0");
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + root.toXmlString();
	}
}
