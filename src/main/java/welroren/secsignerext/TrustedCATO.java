/*
 * Presents one trusted certificate authority: fromTrustedCA copies ids, names, URL and certificate
 * lists and check configuration from a TrustedCA entity and adds the current request's check
 * state. The static toMap starts from the generic TransferObject conversion, then sets urls and
 * cacerts as maps keyed by entity id and cacheckconf as an AbstractDao map.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.OrgCACheckConf;
import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCACerts;
import welroren.secpki.bo.TrustedCAURL;

/**
 * TransferObject for trusted CAs
 *
 */
public class TrustedCATO extends TransferObject
{
	private static final long serialVersionUID = -6596293403158029646L;

	private Long caId;
	
	private String name;
	
	private String subjectDn;
	
	private String issuerDn;
	
	private Long orgId;
	
	private Long tenantId;
	
	private List<TrustedCAURL> urls;
	
	private List<TrustedCACerts> caCerts;

	private Integer active;
	
	private Boolean checked;

	private OrgCACheckConf checkConf;
	
	/**
	 * Converts trusted CA TO into a map.
	 * @param transferObject transfer object
	 * @return map
	 */
	public static Map<String, Object> toMap(@NotNull TrustedCATO transferObject)
	{
		// The generic map comes first so the puts below replace any entries it made under the same
		// keys.
		Map<String, Object> map = TransferObject.toMap(transferObject);
		if (transferObject.urls != null)
		{
			// LinkedHashMap keeps list order; items sharing an id keep only the later one.
			Map<String,Map<String,Object>> urls = transferObject.urls.stream().collect(LinkedHashMap::new,
				(m, v) -> m.put(String.valueOf(v.getId()), urlToMap(v)), HashMap::putAll);
			map.put("urls",urls);
		}
		if (transferObject.caCerts != null)
		{
			Map<String,Map<String,Object>> certs = transferObject.caCerts.stream().collect(LinkedHashMap::new,
				(m, v) -> m.put(String.valueOf(v.getId()), certToMap(v)), HashMap::putAll);
			map.put("cacerts",certs);
		}
		if (transferObject.checkConf != null)
		{
			map.put("cacheckconf", AbstractDao.toMap(transferObject.checkConf));
		}
		return map;
	}

	/**
	 * @param ca
	 * @return the transfer object for the given CA
	 */
	public static TrustedCATO fromTrustedCA(TrustedCA ca)
	{
		TrustedCATO to = new TrustedCATO();
		to.caId = ca.getId();
		to.name = ca.getName();
		to.subjectDn = ca.getSubjectDn();
		to.issuerDn = ca.getIssuerDn();
		to.orgId = ca.getOrgId();
		to.tenantId = ca.getTenantId();
		// Needs a current RequestContext and a non-null CA id; the id is narrowed to int, so
		// values beyond the int range wrap.
		to.checked = RequestContext.getCurrent().getCaCheckState().isChecked(ca.getId().intValue()); 
		// A null or false active flag gives 0, true gives 1.
		to.active = Boolean.TRUE.equals(ca.getActive()) ? 1 : 0;
		to.urls = ca.getUrls();
		to.caCerts = ca.getCaCerts();
		// Without its own check configuration the CA gets a fresh one with check type -1, so a TO
		// from this method always has one.
		if (ca.getCheckConf() != null)
		{
			to.checkConf = ca.getCheckConf();
		}
		else
		{
			to.checkConf = new OrgCACheckConf();
			to.checkConf.setCheckTypeId(-1L);
		}
		return to;
	}

	/**
	 * Converts TrustedCAURL to map
	 */
	private static Map<String, Object> urlToMap(TrustedCAURL url)
	{
		var map = AbstractDao.toMap(url);
		map.put("url", url.getUrl());
		return map;
	}

	/**
	 * Converts TrustedCACerts to map
	 */
	private static Map<String, Object> certToMap(TrustedCACerts cert)
	{
		var map = AbstractDao.toMap(cert);
		// Keys mix serialNumber with lower-case names such as validfrom and revocationdate.
		map.put("serialNumber", cert.getSerialNumber());
		map.put("holder", cert.getHolder());
		map.put("issuer", cert.getIssuer());
		map.put("validfrom", cert.getValidFrom());
		map.put("validuntil", cert.getValidUntil());
		map.put("revocationdate", cert.getRevocationDate());
		map.put("revocreasontypeid", cert.getRevocReasonTypeId());
		// The SHA-1 digest of the raw certificate bytes, hex-encoded, is added as
		// sha1-fingerprint.
		var digest = new Sha1Digest();
		digest.update(cert.getCertificate());
		map.put("sha1-fingerprint", HexUtil.toHex(digest.digest()));
		return map;
	}
	
	public Long getCaId()
	{
		return caId;
	}
}
