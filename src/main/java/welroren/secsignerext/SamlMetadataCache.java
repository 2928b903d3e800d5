/*
 * Caches parsed SAML metadata per metadata URL for the process lifetime, downloading it on a miss
 * or after expiry. getMetadata answers from the shared static map when an entry is present and
 * valid; otherwise it calls loadMetadata, which holds the class lock while it rechecks, downloads
 * through downloadMetadata and stores the result. Because loadMetadata is synchronized on the
 * class, downloads for different URLs also wait for each other.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SamlMetadataCache
{
	/**
	 * Shared by all callers and changed only by loadMetadata, so it holds one entry for each
	 * distinct URL loaded so far.
	 */
	private static Map<String, SamlMetadata> cache = Collections
			.synchronizedMap(new HashMap<String, SamlMetadata>());

	public static SamlMetadata getMetadata(String metadataUrl) throws IOException, ServiceException,
			ParseException, FidoProtocolException
	{
		// Fast path without the class lock. Any miss or expired entry goes through the synchronized
		// loadMetadata, which checks the cache again.
		SamlMetadata cachedMetadata = cache.get(metadataUrl);

		if (cachedMetadata != null && cachedMetadata.isValid())
		{
			Logger.debug("SAML Metadata found in cache for " + metadataUrl);
			return cachedMetadata;
		}

		return loadMetadata(metadataUrl, false);
	}

	public synchronized static SamlMetadata loadMetadata(String metadataUrl, boolean forceReload)
			throws IOException, ServiceException, ParseException, FidoProtocolException
	{
		SamlMetadata cachedMetadata = cache.get(metadataUrl);

		if (cachedMetadata != null)
		{
			Logger.debug("SAML Metadata found in cache for " + metadataUrl);

			// An expired entry is removed before downloading. If the download then fails, nothing
			// is cached for this URL.
			if (!cachedMetadata.isValid())
			{
				Logger.debug("SAML Metadata has expired -> removing cached version");
				cachedMetadata = null;
				cache.remove(metadataUrl);
			}
			else if (forceReload)
			{
				Logger.debug("A fresh copy of the SAML Metadata was requested "
						+ "-> removing cached version");
				// The valid entry stays in the map until the put below overwrites it, so a failed
				// forced download leaves the old copy cached.
				cachedMetadata = null;
			}
		}

		if (cachedMetadata == null)
		{
			Logger.debug("Downloading SAML Metadata from " + metadataUrl);
			cachedMetadata = downloadMetadata(metadataUrl);
			cache.put(metadataUrl, cachedMetadata);
			Logger.debug("Successfully downloaded SAML Metadata from " + metadataUrl + " with "
					+ cachedMetadata.getSigningCerts().size() + " Signing Certs and "
					+ cachedMetadata.getEncryptionCerts().size()
					+ " Encryption Certs for Single-Sign-On-Server "
					+ cachedMetadata.getSsoServer());
		}

		return cachedMetadata;
	}

	private static SamlMetadata downloadMetadata(String metadataUrl)
			throws IOException, ServiceException, ParseException, FidoProtocolException
	{
		RequestContext rc = RequestContext.getCurrent();
		// Proxy host, port and credentials come from the current request's context, not from
		// settings of this class.
		UploadedFile metadataFile = HttpRequest.fetch(metadataUrl,
				rc.getServerSettings().isUseJdkUrlConnection(), rc.getProxyHost(), rc.getProxyPort(),
				rc.getProxyCredentials(), false);
		// The content is always decoded as UTF-8.
		String metadataString = new String(metadataFile.getContent(), StandardCharsets.UTF_8);

		return new SamlMetadata(metadataString, null);
	}
}
