package welroren.secsignerext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Contains some information about a licence.
 */
public final class LicenceInfo {
    /**
     * Cache of licence options.
     */
    private static final HashMap<String, OptionEntry> cache = new HashMap<>();
    /**
     * Licence customer.
     */
    private String customer;
    /**
     * Licence max. external users.
     */
    private long maxExternalUsers;
    /**
     * Licence max. remote identifications.
     */
    private long maxRemoteIdentificationsPerYear;

    // ========================================================================
    // public enum LicenceOption
    // ========================================================================

    /**
     * Contains all options defined for a license.
     */
    @SuppressWarnings("JavadocBlankLines")
    public enum LicenceOption {
        /**
         * SecArchive: long term hash archive (hash tree).
         */
        LICENCE_ARCHIVE(1, "SecArchive", "archive", "long term hash archive (hash tree)"),
        /**
         * Signing: File signature (COLD).
         */
        LICENCE_SIGN(2, "Signing", "sign", "file signature (COLD)"),
        /**
         * Verification: Signature verification.
         */
        LICENCE_VERIFY(3, "Verification", "verify", "signature verification"),
        /**
         * SecMail Signing: E-Mail signature.
         */
        LICENCE_MAIL_SIGN(4, "SecMail Signing", "mail-sign", "e-mail signature"),
        /**
         * SecAuthentication: Authentication functions for SecRouter.
         */
        LICENCE_AUTHENTICATION(6, "SecAuthentication", "authentication", "authentication functions for SecRouter"),
        /**
         * Card reader configuration.
         */
        LICENCE_CARD_READER(7, "Card reader configuration", new LicenceOption[] {LICENCE_MAIL_SIGN, LICENCE_SIGN}, "card reader configuration"),
        /**
         * Administration.
         */
        LICENCE_ADMIN(8, "Admin", "admin", "secpki administration functions"),
        /**
         * Timestamp server.
         */
        LICENCE_TIMESTAMP_SERVER(9, "Timestamp Server", "timestampserver", "time stamp server"),
        /**
         * DRV DB scan process.
         */
        LICENCE_DRV_DB_SCANNING(11, "DRV DB Scanprocess", "drvdbscanning", "cert management"),
        /**
         * Decryption.
         */
        LICENCE_DECRYPT(12, "Decryption", "decrypt", "decryption"),
        /**
         * Certificate verification.
         */
        LICENCE_VERIFY_CERTIFICATE(13, "Certificate Verification", new String[] {"verify", "verify-certificate"}, "certificate verification"),
        /**
         * Workflow.
         */
        LICENCE_WORKFLOW(15, "Workflow", "workflow", "workflow"),
        /**
         * Softkey configuration.
         */
        LICENCE_SOFTKEY(16, "Software key configuration", new LicenceOption[] {LICENCE_MAIL_SIGN, LICENCE_SIGN}, "software key"),
        /**
         * Scanning.
         */
        LICENCE_SCANNING(18, "Scanning", "scanning", "signature verification"),
        /**
         * SecMail verification.
         */
        LICENCE_MAIL_VERIFY(19, "SecMail Verification", "mail-verify", "e-mail verification"),
        /**
         * ArchiSafe interface.
         */
        LICENCE_ARCHISAFE_INTERFACE(20, "ArchiSafe Interface", "archisafe-interface", "ArchiSafe TR-ESOR S.4 interface"),
        /**
         * Mobile authentication.
         */
        LICENCE_MOBILE_AUTHENTICATION(21, "Mobile authentication", "mobileauthentication", "mobile authentication / SecSign ID server"),
        /**
         * Portal (incl. archive and share).
         */
        LICENCE_PORTAL_ARCHIVE_SHARE(22, "Portal Archive and Share", "secsignidportal", "archive / share / portal"),
        /**
         * disableevidencepreservation
         */
        LICENCE_DISABLE_EVIDENCE_PRESERVATION(23, "Disable evidence preservation", "disableevidencepreservation", "disable evidence preservation"),
        /**
         * TiffSignature Verification.
         */
        LICENCE_VERIFY_TIFF(24, "TiffSignature Verification", "verify-tiff", "signature verification for signed tiff document with embedded signatures"),
        /**
         * Provide Idp OIDC.
         */
        LICENCE_PROVIDE_IDP_OIDC(25, "OAuth interface for mobile authentication", "provide-idp-oidc", "SecSign ID server offers Open ID Connect end points to perform a SecSign ID log-in."),
        /**
         * Mobile Authentication with external OAuth server.
         */
        LICENCE_MOBILE_AUTHENTICATION_WITH_EXT_OAUTH_SERVER(26, "Mobile authentication with external OAuth server", "mobileauth-ext-oauth", "SecSign ID server uses an external OAuth server for account validation"),
        /**
         * Mobile Authentication with external LDAP server.
         */
        LICENCE_MOBILE_AUTHENTICATION_WITH_EXT_LDAP_SERVER(27, "Mobile authentication with external LDAP server", "mobileauth-ext-ldap", "SecSign ID server uses an external LDAP server for account validation"),
        /**
         * Provide Idp SAML.
         */
        LICENCE_PROVIDE_IDP_SAML(28, "SAML interface for mobile authentication", "provide-idp-saml", "SecSign ID server offers a SAML interface to perform a SecSign ID log-in."),
        /**
         * Admin-mobile authentication.
         */
        LICENCE_ADMIN_MOBILE_AUTHENTICATION(29, "Admin-MobileAuthentication", "admin-mobileauthentication", "secsign id server administration functions"),
        /**
         * SecPKI Signing at remote SecPKI.
         */
        LICENCE_SIGN_AT_REMOTE_SECPKI(32, "Signing at remote SecPKI", "sign-at-remote-secpki", "forward signatures to another SecPKI server"),
        /**
         * SecPKI Signing at remote trustcenter (e.g. Sign-Me Portal).
         */
        LICENCE_SIGN_AT_REMOTE_TRUSTCENTER(33, "Signing at remote Trustcenter", "sign-at-remote-trustcenter", "forward signatures to a trustcenter e.g. Sign-Me Portal of Bundesdruckerei"),
        /**
         * BNetza Responder.
         */
        LICENCE_CERT_OCSP_REGISTRY(34, "Certificate and OCSP registry", "cert-ocsp-registry", "BNetzA DAVE OCSP responder"),
        /**
         * mailotp.
         */
        LICENCE_MAIL_OTP(36, "Mail OTP", "mail-otp", "Mail OTP"),
        /**
         * cert-gen.
         */
        LICENCE_GENERATE_CERTIFICATES(37, "Certificate generation", "cert-gen", "Generation of certificates"),
        /**
         * Public-Signature-Verification.
         */
        LICENCE_PUBLIC_SIGNATURE_VERIFICATION_PAGE(38, "SecSign ID Dashboard Public Signature Verification Page", "public-signature-verification", "Public-Signature-Verification"),
        /**
         * mail-inbox.
         */
        LICENCE_MAILBOX(39, "Mailbox", "mail-inbox", "E-mail box"),
        /**
         * secsignid-dashboard-ltaaccess (multi-tennant).
         */
        LICENCE_SECSIGNID_SERVER_LTA_ACCESS(40, "SecSign ID Dashboard LTA Access", "secsignid-dashboard-ltaaccess", "The SecSign ID Server Dashboard has access to the different LTA of the different organizations/tenants"),
        /**
         * Signature Portal.
         */
        LICENCE_SECSIGNID_SIGNATURE_PORTAL(41, "SecSign ID Dashboard Signature Portal", "secsignid-signature-portal", "The SecSign ID Server Dashboard allows access to the signature portal."),
        /**
         * use idp oidc (OIDC identity providers).
         */
        LICENCE_USE_IDP_OIDC(42, "Identity Provider Authentication with OIDC", "use-idp-oidc", "Configuration of OIDC identity providers"),
        /**
         * SMS OTP.
         */
        LICENCE_SMS_OTP(43, "SMS OTP", "sms", "SMS OTP"),
        /**
         * TOTP - Time-based one-time password.
         */
        LICENCE_TOTP(44, "TOTP", "totp", "TOTP"),
        /**
         * FIDO.
         */
        LICENCE_FIDO(45, "FIDO", "fido", "FIDO"),
        /**
         * use-certificate-service-mgr.
         */
        LICENCE_USE_CERTIFICATE_SERVICE_MGR(46, "Use-Cert-Service-Mgr", "use-cert-service-mgr", "use the certificate service manager of a trustcenter to request certificates is enabled. (D-Trust CSM)"),
        /**
         * plugin-registration
         */
        LICENCE_PLUGIN_REGISTRATION(47, "Plugin Registration", "plugin-registration",
                "Enable Plugin Registration at the server: Plugins like Atlassian can register themself on the server using a public pin account and can request there own pin account to access some REST services. " +
                        "This is only enabled on our cloud server. OnPremise customers just create an application user in the 'Atlassian Addon' user group."),
        /**
         * atlassian (onpremise only)
         */
        LICENCE_ATLASSIAN(48, "Atlassian", "atlassian", "Use Atlassian Plugins on a OnPremise server."),
        /**
         * shibboleth (onpremise only)
         */
        LICENCE_SHIBBOLETH(49, "Shibboleth", "shibboleth", "Use Shibboleth Plugins on a OnPremise server."),
        /**
         * nextcloud (onpremise only)
         */
        LICENCE_NEXTCLOUD(50, "Nextcloud", "nextcloud", "Use Nextcloud Plugins on a OnPremise server."),
        /**
         * custom-addons (onpremise only)
         */
        LICENCE_CUSTOM_ADDONS(51, "Custom Addons", "custom-addons", "Use Custom Plugins on a OnPremise server."),
        /**
         * mobileauth-multiple-orgs
         */
        LICENCE_MOBILE_AUTHENTICATION_WITH_MULTIPLE_ORGS(52, "Mobile-auth-multiple-Orgs", "mobileauth-multiple-orgs", "The mobile authentication service can handle multiple organziations / multi-tennant capable"),

        /**
         * install-client-connection-test.
         */
        LICENCE_SECSIGNID_INSTALLER_CONNECTION_TEST_PINGBACK(53, "Install Client Connection Test", "install-client-connection-test",
                "The ID-Server will offer a REST service for the Install Client to do a connection test with a ping back. This should only be enabled " +
                        "on our prod server and not on onpremise servers."),
        /**
         * Form Editor.
         */
        LICENCE_FORM_EDITOR(54, "Form Editor", new String[] {"forms", "form-editor"}, "This Licence allows using PDF documents with forms, form assignments, filling out forms"),
        /**
         * Signature Portal with SecSigner.
         */
        LICENCE_SECSIGNID_SIGNATURE_PORTAL_SECSIGNER(55, "SecSign ID Dashboard Signature Portal with SecSigner", "secsignid-signature-portal-secsigner", "The SecSign ID Server Dashboard allows signatzures with the SecSigner"),

        /**
         * signature-portal-archive.
         */
        LICENCE_SECSIGNID_SIGNATURE_PORTAL_ARCHIVE(56, "Signature-Portal-Archive", "signature-portal-archive", "This Licence allows using the signature portal archive."),

        /**
         * upload-documents.
         */
        LICENCE_UPLOAD_DOCUMENTS(57, "Upload Documents", "upload-documents", "Allows workflow starter to request additional documents from a participant"),

        /**
         * seal-api.
         */
        LICENCE_SEAL_API(58, "Seal API", "seal-api", "Allows configuration and usage of seal REST API, see {@link SealConfig}"),

        /**
         * check-documents.
         */
        LICENCE_CHECK_DOCUMENTS(59, "Check Documents", "check-documents", "Allows workflow starter to request additional document checks from a participant"),

        /**
         * manage-smartcards: Write certificates to smartcards via a smartcard tool
         */
        LICENCE_MANAGE_SMARTCARDS(60, "Manage smartcards", "manage-smartcards", "Write certificates to smartcards via the Examplesoft smartcard tool (for Sample Agency)"),

        /**
         * autosigpos: Allows usage of auto signature position selection feature
         */
        LICENCE_AUTOSIGPOS(61, "Automatic signature position", "autosigpos", "Automatically position signature annotations based on users and keywords"),

        /**
         * form-plus: allows extending PDF documents with new form fields
         */
        LICENCE_FORM_PLUS(62, "Form Plus", "form-plus", "This Licence allows extending PDF documents with new form fields"),

        /**
         * usercontingents: allows to enable user contingents for signatures and identifications
         */
        LICENCE_USER_CONTINGENTS(63, "User Contingents", "usercontingents", "This Licence allows to enable user contingents for signatures and identifications (currently only used on our own server)"),

        /**
         * Workflow SMTP Proxy API
         */
        LICENCE_WORKFLOW_MAIL_INBOX(64, "Workflow mail inbox", "workflow-mail-inbox", "Allows usage of the SMTP proxy"),

        /**
         * Document converter
         */
        LICENCE_CONVERT_DOCUMENTS(65, "Convert Documents", "convert-documents", "Allows the usage of the document converter, to convert uploaded files to pdf"),

        /**
         * Allows the usage of the eID to identify users
         */
        LICENCE_EID(66, "eID", "eid", "Allows the usage of the eID to identify users"),

        /**
         * use idp saml (SAML identity providers).
         */
        LICENCE_USE_IDP_SAML(67, "Identity Provider Authentication with SAML", "use-idp-saml", "Configuration of SAML identity providers"),

        /**
         * Allows payments.
         */
        LICENCE_PAYMENT(68, "Payment", "payment", "Allows the usage of the payment providers like Stripe"),

        /**
         * Allows payments for additional user contingents.
         */
        LICENCE_PAYMENT_USERCONTINGENTS(69, "Payment for User Contingents", "payment-usercontingents", "Allows the usage of the payment providers like Stripe to buy user contingents"),

        /**
         * Allows the payment of invoices.
         */
        LICENCE_PAYMENT_INVOICE(70, "Payment for Invoices", "payment-invoice", "Allows the usage of the payment providers like Stripe to let users pay an invoice"),

        /**
         * Automatic signature position selection feature (like autosigpos) but via ML.
         */
        LICENCE_MACHINE_LEARNING_AUTOSIGPOS(71, "ML-based Automatic signature position", "ml-autosigpos", "Allows the usage of the Machine Learning-based AutoSigPos Feature. " +
                "For this feature a model, trained on various document images, is being used to automatically find possible signature positions with computer vision techniques."),

        /**
         * Allows the Usage of the QR Code Signature Annotation
         */
        LICENCE_QR_CODE_SIGNATURE(72, "Qr-Code-Signature", "qr-code-signature", "Allows the usage of the QR Code Signature Annotation"),

        /**
         * Allows the usage of Bulk Signature Features
         */
        LICENCE_BULK_SIGNATURE(73, "Bulk Signature", "bulk-signature", "Allows the usage of Bulk Signature Features"),

        /**
         * Allows usage of the AI-Server and its Features
         */
        LICENCE_AI_SERVER(74, "AiServer", "ai-server", "Allows usage of the AI-Server and its Features"),

        /**
         * Signature Position Navigator
         */
        LICENCE_SIG_POS_NAVIGATOR(75, "Signature Position Navigator", "sig-pos-navigator", "Signature Position Navigator"),

        /**
         * Allows to provide ACME endpoints.
         */
        LICENCE_PROVIDE_ACME(76, "Provide-ACME", "provide-acme", "Allows to provide ACME endpoints, i.e. to act as an ACME server"),

        /**
         * Keycloak plugins
         */
        LICENCE_KEYCLOAK(100, "Keycloak", "keycloak", "Keycloak plugins"),
        /**
         * Typo3 plugins
         */
        LICENCE_TYPO3(101, "Typo3", "typo3", "Typo3 plugins"),
        /**
         * ADFS plugins
         */
        LICENCE_ADFS(102, "ADFS", "adfs", "ADFS plugins"),

        /**
         * true if signatures with the wrong product name shall be accepted, but only if created before sigProdNameRequiredStartDate
         */
        LICENCE_ACCEPT_SIGS_WITH_WRONG_SIG_PROD_NAME_IF_OLD(103, "Accept Old Wrong Prodname Sigs", "accept-old-wrong-prodname-sigs", "true if signatures with the wrong product name shall be accepted, but only if created before sigProdNameRequiredStartDate"),

        /**
         * Webform Designer
         */
        LICENCE_WEBFORM_DESIGNER(104, "Webform Designer", "webform-designer", "Allows usage of the Webform Designer")

        ;

        /**
         * Licence option ID.
         */
        private int            id;
        /**
         * Licence option name (display text).
         */
        private String         name;
        /**
         * Licence option description.
         */
        private String         description;
        /**
         * Aliases for the licence option.
         */
        private String[]       aliases;
        /**
         * Licence option enabled?
         */
        private boolean        enabled;

        /**
         * Creates enum value.
         * @param _id ID
         * @param _name display text
         * @param _alias see {@link #aliases}
         * @param _description description text
         */
        @SuppressWarnings("SameParameterValue")
        LicenceOption(int _id, @NotNull String _name, @NotNull String _alias, @NotNull String _description) {
            // A single alias is wrapped in a new one-element array, so every option can be looked
            // up through the same array path.
            this(_id, _name, new String[] { _alias }, _description);
        }

        /**
         * Creates enum value.
         * @param _id ID
         * @param _name display text
         * @param _aliases see {@link #aliases}
         * @param _description description text
         */
        @SuppressWarnings("SameParameterValue")
        LicenceOption(int _id, @NotNull String _name, @NotNull String[] _aliases, @NotNull String _description) {
            this.id          = _id;
            this.name        = _name;
            // The array is stored without being copied. Its only reader is the private
            // getAliases(), so no code outside the enum can reach it.
            this.aliases     = _aliases;
            this.description = _description;
        }

        /**
         * Creates enum value.
         * @param _id ID
         * @param _name display text
         * @param _options options whose aliases are combined into the aliases of this option
         * @param _description description text
         */
        @SuppressWarnings("SameParameterValue")
        LicenceOption(int _id, @NotNull String _name, LicenceOption[] _options, @NotNull String _description) {
            // This constructor copies the aliases of the given options, in array order, into one
            // new array. LICENCE_CARD_READER and LICENCE_SOFTKEY each get {"mail-sign", "sign"}.
            // Any option passed here must be declared earlier in the enum. A later constant is
            // still null at this point, so x.getAliases() would throw and class initialization
            // would fail. Because the aliases are copied when the enum is built, these options
            // have no link to the source options afterwards.
            this(_id, _name, Arrays.stream(_options).flatMap(x -> Arrays.stream(x.getAliases())).toArray(String[]::new), _description);
        }

        /**
         * Returns licence option name.
         * @return licence option name
         */
        @NotNull
        public String getName() {
            // The display name is never used for lookup; findByAlias matches only the aliases.
            return this.name;
        }

        /**
         * Returns licence option aliases.
         * @return licence option aliases
         */
        @NotNull
        private String[] getAliases() {
            // This accessor is private because it returns the internal array, not a copy. Writing
            // to that array would change the results of findByAlias and the aliases that combined
            // options copy.
            return this.aliases;
        }

        /**
         * Returns licence option enabled?
         * @return allowed?
         */
        public boolean isEnabled() {
            // No constructor assigns this field, so every constant starts with the value false.
            return this.enabled;
        }

        /**
         * Searches for an option by its alias (see {@link #getAliases()}) and returns the result.
         * @param _alias licence alias
         * @return list with licence option definitions
         * @throws IllegalArgumentException when no option matches the query
         */
        @NotNull
        public static List<LicenceOption> findByAlias(@NotNull String _alias) {
            // A new list is built on each call, so callers can modify it without affecting other
            // lookups.
            final List<LicenceOption> result = new ArrayList<>();

            // Matching is case-insensitive, and options are checked in declaration order, so the
            // result keeps that order. Aliases are not unique: "sign" matches LICENCE_SIGN,
            // LICENCE_CARD_READER and LICENCE_SOFTKEY, and "verify" matches LICENCE_VERIFY and
            // LICENCE_VERIFY_CERTIFICATE. An option is added once for every alias that matches, so
            // an option with two aliases that differ only in case would appear twice.
            for(LicenceOption value : LicenceOption.values())
                for(String alias : value.getAliases())
                    if (alias.equalsIgnoreCase(_alias))
                        result.add(value);

            // An empty result is never returned, so callers do not need an empty check. A null
            // alias also ends here, because equalsIgnoreCase(null) is false for every alias.
            if (result.isEmpty())
                throw new IllegalArgumentException("Given licence option doesn't match any existing licence option: " + _alias);

            // The list has at least one entry and may have several, so callers that need a single
            // option have to choose among them.
            return result;
        }
    }
}
