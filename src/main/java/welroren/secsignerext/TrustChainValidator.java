/*
 * Checks a server certificate chain against two trust sources in turn: the JVM's default trust
 * store plus certificates configured in SignerContext, then the Mozilla CA list read from
 * cacert.pem inside a jar. Each source becomes a CertificateChainValidator, loaded on first use by
 * a synchronized static method and cached only when loading succeeds, together with a set of the
 * trusted certificates' encoded bytes that TrustStoreChecker receives. When both sources reject
 * the chain, issuers named by the certificates' AIA CA issuer URLs are downloaded and the enlarged
 * chain is checked once more.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustChainValidator implements RequestAuth {
   /**
    * Stays null after a failed or empty load, so the next call tries loading again.
    */
   private static CertificateChainValidator javaValidator;
   /**
    * Encoded bytes of each certificate fed into javaValidator; replaced with a new set on every
    * load attempt.
    */
   private static HashSet<SortableBytes> javaTrustedCerts;
   private static CertificateChainValidator mozillaValidator;
   /**
    * Same role as javaTrustedCerts, filled from cacert.pem.
    */
   private static HashSet<SortableBytes> mozillaTrustedCerts;

   @Override
   public void verify(Certificate2[] certs, String serverCertName) throws IOException {
      // Passing false allows one round of issuer downloading.
      verifyChainAndFetchIssuers(certs, serverCertName, false);
   }

   /**
    * Returns as soon as one trust source accepts certs, otherwise throws. verifyException holds
    * the latest rejection, so when both sources reject, the Mozilla one is thrown; when neither
    * source could be loaded it stays null and a separate IOException reports the missing roots.
    * hasBeenFetched limits downloading to one round, since the recursive call passes true.
    */
   public static void verifyChainAndFetchIssuers(Certificate2[] certs, String serverCertName, boolean hasBeenFetched) throws IOException {
      IOException verifyException = null;
      CertificateChainValidator validator = loadJavaValidator();
      if (validator != null) {
         TrustStoreChecker auth = new TrustStoreChecker(validator, javaTrustedCerts);

         try {
            auth.verify(certs, serverCertName);
            Logger.debug("The HTTPS cert chain is trusted by the java system trust store");
            return;
         } catch (IOException e) {
            verifyException = e;
            Logger.info("The HTTPS cert chain is not trusted by the java system trust store: " + e);
         }
      } else {
         Logger.info("No certificates found in the java system trust store to validate the https cert chain.");
      }

      validator = loadMozillaValidator();
      if (validator != null) {
         TrustStoreChecker auth = new TrustStoreChecker(validator, mozillaTrustedCerts);

         try {
            auth.verify(certs, serverCertName);
            Logger.info("The HTTPS cert chain is trusted by the mozilla trust store");
            return;
         } catch (IOException e) {
            verifyException = e;
            Logger.info("The HTTPS cert chain is not trusted by the mozilla trust store: " + e);
         }
      } else {
         Logger.info("No certificates found in the mozilla trust store to validate the https cert chain.");
      }

      if (verifyException != null) {
         Logger.error("The HTTPS cert chain is not trusted!");
         if (!hasBeenFetched) {
            // A null or empty chain skips fetching, and the stored exception is rethrown below.
            if (certs != null && certs.length > 0) {
               Logger.info("Looking for AIA extension in certs to find URLs to missing intermediate certs.");
               // certsToCheck is a work queue and foundCerts the growing chain; downloaded
               // certificates join both, so their own AIA URLs are followed too. Example: a chain
               // holding only a leaf whose AIA names intermediate I, whose AIA in turn names root
               // R, ends as [leaf, I, R].
               List<Certificate2> certsToCheck = CollectionUtil.toList(certs);
               List<Certificate2> foundCerts = CollectionUtil.toList(certs);
               // Each URL is fetched at most once per round, which also stops certificates that
               // point at each other from looping.
               Set<String> alreadyUsedUrls = new HashSet<>();
               // The downloaded issuer certificates are checked afterwards as part of the chain
               RequestAuth auth = (cert, name) -> {
               };

               while (!certsToCheck.isEmpty()) {
                  Certificate2 cert = certsToCheck.remove(0);
                  Logger.debug("Checking certificate \"" + cert.getDisplayName() + "\"");
                  CertificateExtension[] foundAIAExtensions = cert.getExtensions(ObjectIdentifier.of(ObjectIdentifier.AUTHORITY_INFO_ACCESS));
                  if (foundAIAExtensions != null) {
                     Logger.debug("Found AIA extension.");
                     CertificateExtension[] extensions = foundAIAExtensions;
                     int extensionCount = foundAIAExtensions.length;

                     for (int extensionIndex = 0; extensionIndex < extensionCount; extensionIndex++) {
                        CertificateExtension e = extensions[extensionIndex];
                        if (((AuthorityInfoAccessExt)e).getCaIssuerUrls() != null) {
                           for (String url : ((AuthorityInfoAccessExt)e).getCaIssuerUrls()) {
                              url = url.trim();
                              if (url == null || !alreadyUsedUrls.contains(url)) {
                                 // Accepts only non-empty URLs whose lowercase form starts with
                                 // "http", which covers https; other schemes are logged and
                                 // skipped.
                                 if (url != null && !url.isEmpty() && url.toLowerCase().startsWith("http")) {
                                    alreadyUsedUrls.add(url);
                                    Logger.debug("Downloading CA Issuer in AIA extension: " + url);

                                    try {
                                       HttpRequest2 httpReq = null;
                                       CmpSession session;
                                       int retries;
                                       int retryDelay;
                                       // Reuses the context's session and retry settings when a
                                       // SignerContext exists; otherwise a fresh session with 1
                                       // retry and delay 4.
                                       if (SignerContext.getInstance() != null) {
                                          session = SignerContext.getInstance().getSession();
                                          retries = SignerContext.getInstance().getRetries();
                                          retryDelay = SignerContext.getInstance().getRetryDelay();
                                       } else {
                                          session = new CmpSession(new SecureRandomSource());
                                          retries = 1;
                                          retryDelay = 4;
                                       }

                                       httpReq = new HttpRequest2(url, "GET", session, retries, retryDelay, auth, false, 10000, null, null, null, false);
                                       httpReq.send();
                                       UploadedFile result = httpReq.getResponse(false);
                                       // The response body is parsed as one certificate; a network
                                       // or parse failure is logged and the loop moves on to the
                                       // next URL.
                                       Certificate2 foundCert = new Certificate2(result.getContent());
                                       Logger.debug("Successfully downloaded new certificate: " + foundCert.getDisplayName());
                                       // Duplicates, as judged by Certificate2.equals, are neither
                                       // added to the chain nor queued.
                                       if (!foundCerts.contains(foundCert)) {
                                          foundCerts.add(foundCert);
                                          certsToCheck.add(foundCert);
                                       } else {
                                          Logger.debug("This certificate is already included in the cert chain. Will skip it");
                                       }
                                    } catch (Exception e1) {
                                       Logger.error(e1);
                                       Logger.error("Can't get certificate from URL " + url + ": " + e1.getMessage());
                                    }
                                 } else {
                                    Logger.debug("Not a valid CA Issuer in AIA extension: " + url);
                                 }
                              } else {
                                 Logger.debug("New CA Issuer in AIA extension already checked: " + url);
                              }
                           }
                        } else {
                           Logger.debug("AIA extension does not contain CA Issuer URL.");
                        }
                     }
                  }
               }

               // Retries only when something new was found, with hasBeenFetched true so the retry
               // cannot download again; its outcome, success or exception, ends this call.
               if (foundCerts.size() > certs.length) {
                  Logger.info(
                     "Found "
                        + (foundCerts.size() - certs.length)
                        + " CA Issuer in AIA extension. Will add them to the cert chain and check it again."
                  );
                  verifyChainAndFetchIssuers(foundCerts.toArray(new Certificate2[0]), serverCertName, true);
                  return;
               }

               Logger.info("Found no CA Issuer in AIA extension");
            } else {
               Logger.debug("cert chain is empty");
            }
         }

         // Reached when nothing new was fetched or fetching had already run, so the last
         // trust-store rejection stands.
         throw verifyException;
      } else {
         Logger.error("There are no root certificates in the java system trust or the mozilla ca list. Can't validate the HTTPS cert chain!");
         throw new IOException("No trusted root certificates available to validate the HTTPS cert chain");
      }
   }

   /**
    * Reads the jar from SignerContext or, failing that, a jar file read by name through
    * BytesFileDumper; its cacert.pem entry is decoded as PEM and each certificate goes into
    * mozillaTrustedCerts and the certs table. Returns null without caching when the jar or entry
    * is missing, no certificate decodes, or anything throws, so later calls try again.
    */
   public static synchronized CertificateChainValidator loadMozillaValidator() {
      if (mozillaValidator != null) {
         return mozillaValidator;
      } else {
         try {
            Hashtable certs = new Hashtable<>();
            mozillaTrustedCerts = new HashSet<>();
            IconSource iconSource = null;
            if (SignerContext.getInstance() != null) {
               iconSource = SignerContext.getInstance().getJarSource();
            }

            Logger.info(
               "Will look for SecSigner.jar to load the Mozilla root certificate list"
            );
            if (iconSource == null) {
               try {
                  byte[] jarBytes = BytesFileDumper.readFile("SecSigner.jar", null);
                  iconSource = new IconSource(jarBytes);
               } catch (Exception e) {
                  Logger.error(e, "SecSigner's JAR not found to load the Mozilla CA list.");
               }
            }

            if (iconSource == null) {
               Logger.error(
                  "Can't load Mozilla CA list from jar file because the JAR file is not found."
               );
               return null;
            } else {
               byte[] jarBytes = iconSource.getEntry("cacert.pem");
               if (jarBytes == null) {
                  Logger.error(
                     "Can't load Mozilla CA list from jar file because cacert.pem is not found"
                  );
                  return null;
               } else {
                  UploadedFile[] testCerts = PemCodec.decode(jarBytes);
                  UploadedFile[] decodedCerts = testCerts;
                  int certCount = testCerts.length;

                  for (int certIndex = 0; certIndex < certCount; certIndex++) {
                     UploadedFile fc = decodedCerts[certIndex];
                     mozillaTrustedCerts.add(new SortableBytes(fc.getContent()));
                     Certificate2 cert2 = new Certificate2(fc.getContent(), true);
                     // Each temporary CertificateStore is built on the same certs table that the
                     // final validator's store uses, so that store sees every certificate added
                     // here.
                     new CertificateStore(certs, null, null).addCertificates(new Certificate2[] {cert2});
                     Logger.trace(
                        "Imported trusted cert "
                           + cert2.getSubjectName().toFullString()
                           + " into Mozilla CA list Cert Chain Validator"
                     );
                  }

                  Logger.debug("Loaded " + testCerts.length + " certificates from Mozilla CA list");
                  if (testCerts.length <= 0) {
                     return null;
                  } else {
                     mozillaValidator = new CertificateChainValidator(new CertificateStore(certs, null, null));
                     return mozillaValidator;
                  }
               }
            }
         } catch (Exception e) {
            Logger.error(e, "Can't read Mozilla CA list from jar");
            return null;
         }
      }
   }

   /**
    * Gathers the accepted issuers of each X509TrustManager from the default TrustManagerFactory,
    * then any extra certificates SignerContext lists, into one table and one byte set. An empty
    * table or any exception returns null without caching.
    */
   public static synchronized CertificateChainValidator loadJavaValidator() {
      if (javaValidator != null) {
         return javaValidator;
      } else {
         try {
            Hashtable certs = new Hashtable<>();
            javaTrustedCerts = new HashSet<>();
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore makes the factory use the JVM's default trust
            // store.
            factory.init((KeyStore)null);
            TrustManager[] managers = factory.getTrustManagers();
            int managerCount = managers.length;

            for (int managerIndex = 0; managerIndex < managerCount; managerIndex++) {
               TrustManager manager = managers[managerIndex];
               if (manager instanceof X509TrustManager) {
                  X509Certificate[] trustedCerts = ((X509TrustManager)manager).getAcceptedIssuers();
                  X509Certificate[] acceptedCerts = trustedCerts;
                  int certCount = trustedCerts.length;

                  for (int certIndex = 0; certIndex < certCount; certIndex++) {
                     X509Certificate cert = acceptedCerts[certIndex];
                     byte[] encoded = cert.getEncoded();
                     javaTrustedCerts.add(new SortableBytes(encoded));
                     Certificate2 cert2 = new Certificate2(encoded, true);
                     new CertificateStore(certs, null, null).addCertificates(new Certificate2[] {cert2});
                     Logger.trace(
                        "Imported trusted cert "
                           + cert2.getSubjectName().toFullString()
                           + " into Java KeyStore Cert Chain Validator"
                     );
                  }
               }
            }

            Logger.debug("Loaded " + javaTrustedCerts.size() + " certificates from Java KeyStore");
            if (SignerContext.getInstance() != null && SignerContext.getInstance().getTrustedCertificates() != null) {
               List<byte[]> trustedByteCerts = SignerContext.getInstance().getTrustedCertificates();
               if (!trustedByteCerts.isEmpty()) {
                  Iterator<byte[]> certIterator = trustedByteCerts.iterator();

                  while (certIterator.hasNext()) {
                     byte[] bytes = certIterator.next();
                     javaTrustedCerts.add(new SortableBytes(bytes));
                     Certificate2 cert2 = new Certificate2(bytes, true);
                     new CertificateStore(certs, null, null).addCertificates(new Certificate2[] {cert2});
                     Logger.trace(
                        "Imported trusted cert "
                           + cert2.getSubjectName().toFullString()
                           + " from properties into Java KeyStore Cert Chain Validator"
                     );
                  }

                  Logger.debug("Loaded " + trustedByteCerts.size() + " certificates from properties");
               }
            }

            // Null here sends verifyChainAndFetchIssuers on to the Mozilla list.
            if (certs.isEmpty()) {
               return null;
            } else {
               javaValidator = new CertificateChainValidator(new CertificateStore(certs, null, null));
               return javaValidator;
            }
         } catch (Exception e) {
            Logger.error(e, "Can't read Java KeyStore");
            return null;
         }
      }
   }
}
