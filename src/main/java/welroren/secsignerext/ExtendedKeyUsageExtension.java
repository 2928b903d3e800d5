/*
 * Models an extended key usage extension as one flag per well-known purpose plus a list of
 * unrecognised purpose identifiers. The two constructors fill the same state from opposite
 * directions. One reads a decoded sequence of identifiers and sets flags. The other takes flags
 * and builds the sequence that becomes the extension value. In both cases purposes holds the
 * identifier sequence that toDisplayString walks, so the output follows encoded or build order
 * rather than flag order. The getters only read flags, and isTslSigning scans the unrecognised
 * list for one identifier string.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExtendedKeyUsageExtension extends CertificateExtension {

    /**
     * Identifier sequence printed by toDisplayString. The parsing constructor sets it to the value
     * argument itself, and the flag constructor builds it.
     */
    private ASN1Sequence purposes;
    /**
     * One flag per known purpose. All start false and only a constructor sets them, so later
     * changes to value do not update them.
     */
    private boolean serverAuth;
    private boolean clientAuth;
    private boolean codeSigning;
    private boolean emailProtection;
    private boolean timeStamping;
    private boolean ocspSigning;
    private boolean ipsecEndSystem;
    private boolean ipsecTunnel;
    private boolean ipsecUser;

    // Microsoft Smartcard Logon.
    private boolean msSmartcardLogon;

    private boolean msCodeInd;

    // Other purposes.
    private List<ObjectIdentifier> otherPurposes = new ArrayList<ObjectIdentifier>();

    /**
     * Every element must be an ObjectIdentifier, or a ClassCastException follows. Known purposes
     * set their flag, and repeating one has no further effect. Unknown purposes go to
     * otherPurposes in encoded order, duplicates included.
     */
    public ExtendedKeyUsageExtension(ObjectIdentifier oid, boolean critical, ASN1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        // The parsed sequence is kept so format prints purposes in their encoded order.
        this.purposes = (ASN1Sequence) value;
        // An empty sequence leaves every flag false and otherPurposes empty, so toDisplayString
        // then yields only the indent or an empty string.
        for (int i = 0; i < this.purposes.size(); i++) {
            ObjectIdentifier purpose = (ObjectIdentifier) this.purposes.get(i);
            // The checks form one if-else chain, so each element sets at most one flag and the
            // first match wins. Reordering the branches only matters if two constants compare
            // equal.
            if (purpose.equals(ObjectIdentifier.of(ObjectIdentifier.SERVER_AUTH))) {
                this.serverAuth = true;
            }
            else if (purpose.equals(ObjectIdentifier.of(ObjectIdentifier.CLIENT_AUTH))) {
                this.clientAuth = true;
            }
            else if (purpose.equals(ObjectIdentifier.of(ObjectIdentifier.CODE_SIGNING))) {
                this.codeSigning = true;
            }
            else if (purpose.equals(ObjectIdentifier.of(ObjectIdentifier.TIME_STAMPING))) {
                this.timeStamping = true;
            }
            else if (purpose.equals(ObjectIdentifier.of(ObjectIdentifier.EMAIL_PROTECTION))) {
                this.emailProtection = true;
            }
            else if (purpose.equals(ObjectIdentifier.of(ObjectIdentifier.OCSP_SIGNING))) {
                this.ocspSigning = true;
            }
            else if (purpose.equals(ObjectIdentifier.of(ObjectIdentifier.IPSEC_TUNNEL))) {
                this.ipsecTunnel = true;
            }
            else if (purpose.equals(ObjectIdentifier.of(ObjectIdentifier.IPSEC_END_SYSTEM))) {
                this.ipsecEndSystem = true;
            }
            else if (purpose.equals(ObjectIdentifier.of(ObjectIdentifier.IPSEC_USER))) {
                this.ipsecUser = true;
            }
            else if (purpose.equals(ObjectIdentifier.of(ObjectIdentifier.MS_SMARTCARD_LOGON))) {
                this.msSmartcardLogon = true;
            }
            else if (purpose.equals(ObjectIdentifier.of(ObjectIdentifier.MS_CODE_IND))) {
                this.msCodeInd = true;
            }
            else {
                // Anything not matched above lands here, and isTslSigning later searches only this
                // list.
                this.otherPurposes.add(purpose);
            }
        }
    }

    /**
     * Builds a critical extension. ipsecTunnel has no parameter and stays false, and otherPurposes
     * stays empty.
     */
    public ExtendedKeyUsageExtension(boolean serverAuth, boolean clientAuth, boolean codeSigning,
            boolean emailProtection, boolean timeStamping, boolean ocspSigning, boolean ipsecEndSystem,
            boolean ipsecUser, boolean msSmartcardLogon, boolean msCodeInd) {
        // The oid is fixed here rather than passed in, so every extension built from flags reports
        // the extended key usage identifier.
        this.oid = ObjectIdentifier.of(ObjectIdentifier.EXTENDED_KEY_USAGE);
        this.critical = true;
        this.serverAuth = serverAuth;
        this.clientAuth = clientAuth;
        this.codeSigning = codeSigning;
        this.timeStamping = timeStamping;
        this.emailProtection = emailProtection;
        this.ocspSigning = ocspSigning;
        this.ipsecEndSystem = ipsecEndSystem;
        this.ipsecUser = ipsecUser;
        this.msSmartcardLogon = msSmartcardLogon;
        this.msCodeInd = msCodeInd;
        // Starts empty. If every argument is false, the value is an empty sequence and
        // toDisplayString prints nothing beyond the indent.
        this.purposes = new ASN1Sequence(true);
        // Identifiers are added in this fixed order, with timeStamping before emailProtection,
        // unlike the parameter order.
        if (serverAuth) {
            this.purposes.add(ObjectIdentifier.of(ObjectIdentifier.SERVER_AUTH));
        }
        if (clientAuth) {
            this.purposes.add(ObjectIdentifier.of(ObjectIdentifier.CLIENT_AUTH));
        }
        if (codeSigning) {
            this.purposes.add(ObjectIdentifier.of(ObjectIdentifier.CODE_SIGNING));
        }
        if (timeStamping) {
            this.purposes.add(ObjectIdentifier.of(ObjectIdentifier.TIME_STAMPING));
        }
        if (emailProtection) {
            this.purposes.add(ObjectIdentifier.of(ObjectIdentifier.EMAIL_PROTECTION));
        }
        if (ocspSigning) {
            this.purposes.add(ObjectIdentifier.of(ObjectIdentifier.OCSP_SIGNING));
        }
        if (ipsecEndSystem) {
            this.purposes.add(ObjectIdentifier.of(ObjectIdentifier.IPSEC_END_SYSTEM));
        }
        if (ipsecUser) {
            this.purposes.add(ObjectIdentifier.of(ObjectIdentifier.IPSEC_USER));
        }
        if (msSmartcardLogon) {
            this.purposes.add(ObjectIdentifier.of(ObjectIdentifier.MS_SMARTCARD_LOGON));
        }
        if (msCodeInd) {
            this.purposes.add(ObjectIdentifier.of(ObjectIdentifier.MS_CODE_IND));
        }
        // value and purposes are the same object, so encoding and format always agree.
        this.value = this.purposes;
    }

    /**
     * The getters return the flags set by the constructor that ran. Nothing recomputes them from
     * value.
     */
    public boolean isServerAuth() {
        return this.serverAuth;
    }

    public boolean isClientAuth() {
        return this.clientAuth;
    }

    public boolean isCodeSigning() {
        return this.codeSigning;
    }

    public boolean isEmailProtection() {
        return this.emailProtection;
    }

    public boolean isTimeStamping() {
        return this.timeStamping;
    }

    public boolean isOcspSigning() {
        return this.ocspSigning;
    }

    public boolean isIpsecEndSystem() {
        return this.ipsecEndSystem;
    }

    /**
     * This can be true only for an instance built by the parsing constructor, because the flag
     * constructor has no matching argument.
     */
    public boolean isIpsecTunnel() {
        return this.ipsecTunnel;
    }

    public boolean isIpsecUser() {
        return this.ipsecUser;
    }

    public boolean isMsSmartcardLogon() {
        return this.msSmartcardLogon;
    }

    public boolean isMsCodeInd() {
        return this.msCodeInd;
    }

    /** Whether the purposes include TSL signing (ETSI TS 119 612, OID 0.4.0.2231.3.0). */
    public boolean isTslSigning() {
        // Only otherPurposes is searched, so the identifier counts only when it matched none of
        // the flag branches. After the flag constructor the list is empty and this returns false.
        for (ObjectIdentifier purpose : this.otherPurposes) {
            if ("0.4.0.2231.3.0".equals(purpose.getOidString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Read-only view; callers cannot change the list through it.
     */
    public List<ObjectIdentifier> getOtherPurposes() {
        return Collections.unmodifiableList(this.otherPurposes);
    }

    @Override
    public String toDisplayString(String indent, boolean html) throws ParseException {
        StringBuilder sb = new StringBuilder();
        String indent2 = indent + "    ";
        if (html) {
            sb.append(indent);
        }
        // Each purpose starts on a new line and is formatted with indent2 and html true. This uses
        // purposes, so unrecognised identifiers are printed too, in their encoded order.
        for (int i = 0; i < this.purposes.size(); i++) {
            sb.append('\n');
            sb.append(this.purposes.get(i).toDisplayString(indent2, true));
        }
        return sb.toString();
    }
}
