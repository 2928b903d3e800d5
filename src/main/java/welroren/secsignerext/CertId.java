package welroren.secsignerext;

import java.math.BigInteger;
import java.util.Arrays;

/** Represents an identification of a public key certificate used in OCSP protocols. */
public class CertId {
  
  private AlgorithmIdentifier hashAlgorithm;
  private byte[] issuerNameHash;
  private byte[] issuerKeyHash;
  private BigInteger serialNumber;

  public CertId(
      AlgorithmIdentifier hashAlgorithm,
      byte[] issuerNameHash,
      byte[] issuerKeyHash,
      BigInteger serialNumber) {
    this.hashAlgorithm = hashAlgorithm;
    this.issuerNameHash = issuerNameHash;
    this.issuerKeyHash = issuerKeyHash;
    this.serialNumber = serialNumber;
  }

  /** the hash algorithm hashing the issuer name and issuer key */
  public AlgorithmIdentifier getHashAlgorithm() {
    return hashAlgorithm;
  }

  /** the hash of the public key certificate's issuer's distinguished name */
  public byte[] getIssuerNameHash() {
    return issuerNameHash;
  }
  
  /** the hash of the public key certificate's issuer's public key */
  public byte[] getIssuerKeyHash() {
    return issuerKeyHash;
  }

  /** The serial number of the public key certificate identified by this instance */
  public BigInteger getSerialNumber() {
    return serialNumber;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof CertId)) {
      return false;
    }
    CertId id = (CertId) o;
    return hashAlgorithm.getAlgorithm().matches(id.getHashAlgorithm().getAlgorithm().getEncoded())
        && Arrays.equals(issuerNameHash, id.issuerNameHash)
        && Arrays.equals(issuerKeyHash, id.issuerKeyHash)
        && serialNumber.equals(id.serialNumber); 
  }

  @Override
  public int hashCode() {
    return serialNumber.intValue();
  }

  @Override
  public String toString() {
    return "hashAlg=" + getHashAlgorithm().getAlgorithm() +", issuerNameHash="
        + HexUtil.toHex(getIssuerNameHash()) + ", issuerKeyHash="
        + HexUtil.toHex(getIssuerKeyHash()) + ", serNum="
        + getSerialNumber();
  }
}
