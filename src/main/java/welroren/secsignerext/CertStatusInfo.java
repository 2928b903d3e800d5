package welroren.secsignerext;

import java.util.Date;

/**
 * Contains the information needed to produce an encoded CertStatus provided in the RFC6960 OCSP
 * response bytes.
 */
public class CertStatusInfo {
  
  /** See RFC 6960 on fields for CertStatus */
  private Date thisUpdate;
  
  /** See RFC 6960 on fields for CertStatus */
  private Date nextUpdate;
  
  /** See RFC 6960 on fields for CertStatus */
  private Date revocationTime;
  
  /** See RFC 6960 on fields for CertStatus */
  private Date producedAt;
  
  /** See RFC 6960 on fields for CertStatus */
  private Long serialNumber;
  
  /** See RFC 6960 on fields for CertStatus */
  private byte[] extensionBytes;
  
  public Date getThisUpdate() {
    return thisUpdate;
  }
  public void setThisUpdate(Date thisUpdate) {
    this.thisUpdate = thisUpdate;
  }
  public Date getNextUpdate() {
    return nextUpdate;
  }
  public void setNextUpdate(Date nextUpdate) {
    this.nextUpdate = nextUpdate;
  }
  public Date getRevocationTime() {
    return revocationTime;
  }
  public void setRevocationTime(Date revocationTime) {
    this.revocationTime = revocationTime;
  }
  public Date getProducedAt() {
    return producedAt;
  }
  public void setProducedAt(Date producedAt) {
    this.producedAt = producedAt;
  }
  public Long getSerialNumber() {
    return serialNumber;
  }
  public void setSerialNumber(Long serialNumber) {
    this.serialNumber = serialNumber;
  }
  public byte[] getExtensionBytes() {
    return extensionBytes;
  }
  public void setExtensionBytes(byte[] extensionBytes) {
    this.extensionBytes = extensionBytes;
  }
}
