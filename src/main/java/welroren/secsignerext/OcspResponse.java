/*
 * Holds the result of an OCSP status query, filled either by parseResponse from DER bytes or field
 * by field through the setters. parseResponse keeps the raw bytes, wraps them in OcspResponse2,
 * takes thisUpdate from it, and takes status, nextUpdate, revocation time and reason from its only
 * single response. Nonce, producedAt, URLs, extensions and the signed-request flag are set only
 * through their setters, never by parsing.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class OcspResponse {
  private OcspResponse2 basicResponse;

  private byte[] nonce;
  private byte[] encodedResponse;
  private Date producedAt;
  private Date thisUpdate;
  private Date nextUpdate;
  private Date revocationTime;
  private Integer revocationReason;
  /**
   * Starts as 2 until a parsed or explicitly set status replaces it.
   */
  private int status = 2;
  private List<ProtocolMessage> extensions;
  private List<String> urls;
  private boolean requestSigned;

  
  public OcspResponse() {
  }
  
  /**
   * Any ParseException from parsing propagates, so no half-built instance reaches the caller.
   */
  public OcspResponse(byte[] encoded) throws ParseException {
    parseResponse(encoded);
  }
  
  public void setNonce(byte[] nonce) {
    this.nonce = nonce;
  }
  
  /**
   * Add optional data to this object by parsing return values from ocsp responder
   *
   * @param encoded DER encoding of OCSPResponse per RFC 2560
   * @throws ParseException if the response cannot be parsed or contains more than one status
   */
  public void parseResponse(byte[] encoded) throws ParseException {
    encodedResponse = encoded;

    // Reset before parsing, so if parsing throws, the status of an earlier response is not kept.
    status = 2;
    OcspResponse2 resp;
    try {
      resp = new OcspResponse2(encoded);
    } catch (IOException e) {
      // The IOException is turned into a ParseException with error offset 0, so callers handle a
      // single exception type.
      throw new ParseException("IOException when parsing OCSP response: " + e, 0);
    }
    // thisUpdate and basicResponse are assigned before the count checks, so they hold the new
    // response even when a check below throws.
    thisUpdate = resp.getThisUpdate();
    basicResponse = resp;
    SingleResponseBuilder[] responses = resp.getSingleResponses();
    // Exactly one single response is accepted: two or more, or none, throw, and status stays 2.
    if (responses.length > 1) {
      throw new ParseException("more than 1 status in OCSP", 0);
    }
    if (responses.length == 0) {
      throw new ParseException("no status in OCSP", 0);
    }
    status = responses[0].getStatus();
    nextUpdate = responses[0].getNextUpdate();
    revocationTime = responses[0].getRevocationTime();
    revocationReason = responses[0].getRevocationReason();
  }
  
  public byte[] getEncodedResponse() {
    return encodedResponse;
  }  

  public OcspResponse2 getBasicResponse() {
    return basicResponse;
  }
  
  public void setProducedAt(Date producedAt) {
    this.producedAt = producedAt;
  }
  
  public Date getProducedAt() {
    return producedAt;
  }

  public Date getThisUpdate() {
    return thisUpdate;
  }
  
  public Date getNextUpdate() {
    return nextUpdate;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }
  
  public void setRevocationTime(Date revocationTime) {
    this.revocationTime = revocationTime;
  }
  
  public Date getRevocationTime() {
    return revocationTime;
  }

  public void setRevocationReason(Integer revocationReason) {
    this.revocationReason = revocationReason;
  }
  
  public Integer getRevocationReason() {
    return revocationReason;
  }

  public List<String> getUrls() {
    return urls;
  }

  protected void setUrls(List<String> urls) {
    this.urls = urls;
  }
  
  public void setExtensions(List<ProtocolMessage> extensions) {
    this.extensions = extensions;
  }

  public List<ProtocolMessage> getExtensions() {
    return extensions;
  }

  public void setRequestSigned(boolean yes) {
    requestSigned = yes;
  }
  
  public boolean isRequestSigned() {
    return requestSigned;
  }
}
