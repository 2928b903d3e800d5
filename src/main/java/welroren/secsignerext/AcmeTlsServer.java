/*
 * Builds a map from DNS names to TLS server certificate chains and picks one chain for the server
 * name a client indicates. Chains come from numbered key-file settings read in the constructor,
 * and loadChain can add more later. A lookup tries the exact name, then wildcard parent names,
 * then falls back to the chain of the lexicographically smallest name. selectProtocol accepts ALPN
 * "acme-tls/1" only after setAllowedDnsName has set a name, and only when the client offers that
 * single protocol for that name.
 */
package welroren.secsignerext;

import java.util.Arrays;
import java.util.TreeMap;

import welroren.cryptolib.SoftKey;

public class AcmeTlsServer extends TlsAuthenticatorBase {

	private static final byte[] ALPN_PROTOCOL = new byte[] {'a', 'c', 'm', 'e', '-', 't', 'l', 's', '/', '1'};
	
	/**
	 * A TreeMap, so firstEntry() gives the default chain. A name held by two chains maps to the
	 * one added last.
	 */
	private TreeMap<String, CertificateChainEntry> chainsByName = new TreeMap<String, CertificateChainEntry>();
	
	private String allowedDnsName;
	
	public AcmeTlsServer(RequestContext req, final SecureRandomSource secureRandomSource, long nonceMaxAgeInMillis) throws ServiceException {
		super(secureRandomSource, nonceMaxAgeInMillis);
		
		try {
			ServerSettings ss = req.getServerSettings();
	
			int i = 0;

			// Indexes 0, 1, 2 and so on are read until the first index with no key file name, so a
			// gap ends the list. Any failure, including one from addChain, is rethrown as a
			// ServiceException.
			while (null != ss.getServerKeyFileName(i)) {
				ChainAliasSource aliases = new ChainAliasSource(ss, i);
				addChain(new KeyFileEntry(
					aliases, ss.getServerKeyFileName(i), null, ss.getServerKeyParameter(i)
					));
				i++;
			}

			if (i == 0) {
				Logger.warn("No server key filename specified. Expected if Let's Encrypt used. Otherwise check for missing properties.");
			}
			Logger.info("Static TLS server certificate chain configuration finished with " + i + " chains.");
			
		} catch (Exception e) {
			throw new ServiceException("TLS server authentication not possible: " + e.getMessage(), e);
		}
	}
	
	private final void addChain(ServerKey chain) {
		String[] names = chain.getCertificate().getDnsNames();
		
		Logger.info("Loaded a TLS server certificate and private key for DNS names " + Arrays.asList(names) + ".");
		
		// One entry object is shared by every DNS name of the certificate.
		CertificateChainEntry e = new CertificateChainEntry(chain);
		for (String name : names) {
			chainsByName.put(name, e);
		}
	}
	
	public void loadChain(byte[] encodedPrivateKey, byte[][] certs, String sourceId) throws ServiceException {
		addChain(new ServerKey(new SoftKey(encodedPrivateKey, certs), sourceId, RequestContext.getSecureRandom()));
	}
	
	public static class ChainAliasSource implements ServerKey.AliasProvider {
		
		private ServerSettings source;
		private int chainIndex;
		
		/**
		 * Private, so only the enclosing class creates alias sources, one per configured chain
		 * index.
		 */
		private ChainAliasSource(ServerSettings source, int chainIndex) {
			this.source = source;
			this.chainIndex = chainIndex;
		}
		
		/** @see welroren.secsignerext.ServerKey.AliasProvider#getAlias(int) */
		@Override
		public String getAlias(int certIndex) {
			// The alias is found from the two indexes alone, through a static lookup. Only the
			// password uses this instance's settings.
			return ServerSettings.getCertificateAlias(chainIndex, certIndex);
		}

		/** @see welroren.secsignerext.ServerKey.AliasProvider#getPassword(int) */
		@Override
		public String getPassword(int certIndex) {
			return source.getCertificatePassword(chainIndex, certIndex);
		}
	}

	@Override
	public TlsServerCredentials chooseChain(String lookupName) throws TlsException {
		if (chainsByName.isEmpty()) throw new TlsException("TLS server authentication not possible, because no TLS server certificate was configured.");
		
		CertificateChainEntry chain = null;
		// Example: "a.b.example.com" tries "*.b.example.com", then "*.example.com", then "*.com".
		// "com" has no dot, so the loop stops.
		if (null != lookupName) {
			String name = lookupName.toLowerCase();
			// Try the name itself, then wildcard names for ever shorter parent domains
			while (true) {
				Logger.debug("Looking for a TLS server certificate chain with CN=\"" + name + "\".");
				chain = chainsByName.get(name);
				if (null != chain) break;
				if (name.startsWith("*.")) name = name.substring(2);
				int p = name.indexOf('.');
				if (0 < p) name = "*" + name.substring(p);
				else break;
			}
			if (null == chain) {
				Logger.trace("No TLS server certificate chain found matching the DNS name '" + lookupName + "' indicated by the client. Using the default chain instead.");
				// No name matched, so the chain with the smallest name is used rather than
				// failing.
				chain = chainsByName.firstEntry().getValue();
			}
		} else {
			Logger.debug("The TLS client did not indicate to which DNS name it intended to connect.");
			chain = chainsByName.firstEntry().getValue();
			
		}
		if (null != chain) {
			Certificate2[] certArray = chain.getCertificateChain();
			if (null != certArray && certArray.length >= 1) {
				Logger.trace("Using the TLS server certificate for " + certArray[0].getSubjectName() + ".");
			} else {
				Logger.error("The TLS server certificate chain for " + lookupName + " is empty.");
			}
		}
		return chain;
	}

	public void setAllowedDnsName(String allowedDnsName) {
		this.allowedDnsName = allowedDnsName;
	}

	@Override
	public byte[] selectProtocol(byte[][] protocols, String dnsName) {
		// With no allowed name set, ALPN is always declined.
		if (null != allowedDnsName) {
			int n = protocols == null ? 0 : protocols.length;
			if (n != 1) {
				Logger.warn("Declining the TLS application level protocols suggested by the client since its protocol name list contains " + n + " entries."); 
				return null;
			}
			if (!Arrays.equals(ALPN_PROTOCOL, protocols[0])) {
				Logger.warn("Declining the TLS application level protocol suggested by the client since " + HexUtil.toHex(protocols[0]) + " is not supported."); 
				return null;
			}
			// A null server name from the client never matches, so the protocol is declined.
			if (!allowedDnsName.equalsIgnoreCase(dnsName)) {
				Logger.warn("Declining the TLS application level protocol suggested by the client since the client indicated the server name " + dnsName + " but the only allowed DNS name for ACME-TLS/1 at the moment is " + allowedDnsName);
				return null;
			}
			Logger.info("Selecting the TLS application level protocol \"acme-tls/1\" suggested by the client for the DNS name " + dnsName + ".");
			return ALPN_PROTOCOL;
		} else {
			return null;
		}
	}
}
