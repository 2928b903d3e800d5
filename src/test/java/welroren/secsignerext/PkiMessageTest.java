package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The issuer name a CMP certificate request names, set from its string form. */
class PkiMessageTest {

	@Test
	void issuerNameFromStringRoundTrips() throws Exception {
		DistinguishedName dn = new DistinguishedName();
		dn.setName("CN=Sub CA\\, 2024,O=D-Trust+OU=CSM,C=DE");
		assertEquals("Sub CA, 2024", dn.getCommonName());
		assertEquals("DE", dn.getCountry());
		DistinguishedName parsed = new DistinguishedName((ASN1Sequence) AsnReader.read(dn.getEncoded()));
		assertEquals("Sub CA, 2024", parsed.getCommonName());
		assertEquals("D-Trust", parsed.getOrganization());
		assertEquals("CSM", parsed.getOrgUnit());
	}
}
