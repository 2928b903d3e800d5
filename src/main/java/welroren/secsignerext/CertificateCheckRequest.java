package welroren.secsignerext;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Certificate check request.
 *
 */
public class CertificateCheckRequest
{
    private Certificate2 certificate;

    private SignerInfoSource signerInfoSource;
    
    private Map<BigInteger, OcspResponse2> ocspResponses;
    
    private Map<DistinguishedName, CertificateList> certStatusMap;

    private String defaultOcspUrl;
    
    private boolean ocspUrlAlwaysUsed;

    private LinkedList<OcspResponse> requestExtensions;

    private LinkedList<CertStatusInfo> responseExtensions;

    private Integer certStatusCheckType;

    private List<String> messages;

    private String resultMessage;

    private Certificate2[] certificateChain;

    private boolean ocspChecked;

    private boolean crlChecked;

    private Date dateToCheck;

    private Date checkDate;

    private boolean requireNonRepudiation;

    private String checkResult;

    private boolean allowPseudonym;

    private boolean cacheEnabled;
    
    private int cacheTimeLimit;

    private int signerInfoIndex;

    private boolean returnCompleteCrl;
    
    private boolean checkEnabled;
    
    private boolean ocspAllowed;
    
    /** 
     * Creates a new CertificateCheckRequest object.
     * 
     * @param signerInfoSource signed data
     * @param signerInfoIndex signerInfo index
     * @throws ServiceException if the signerInfo cannot be read
     */
    public CertificateCheckRequest( SignerInfoSource signerInfoSource, int signerInfoIndex)
            throws ServiceException 
    {
        // Both constructors set the same defaults: non-repudiation, pseudonym, cache, check and
        // OCSP on. cacheTimeLimit stays 0, so isWithinCacheLimit is false until a limit is set.
        this.requestExtensions = new LinkedList<>();
        this.responseExtensions = new LinkedList<>();
        this.requireNonRepudiation = true;
        this.allowPseudonym = true;
        cacheEnabled = true;
        checkEnabled = true;
        ocspAllowed = true;
        this.signerInfoIndex = signerInfoIndex;
        this.signerInfoSource = signerInfoSource;
        Date signingTime;

        // Any failure reading the certificate or signing time becomes a ServiceException; the
        // cause appears only as text in the message.
        try
        {
            this.certificate = signerInfoSource.getCertificate(signerInfoIndex);
            signingTime = signerInfoSource.getSigningTime(signerInfoIndex);
        }
        catch (Exception e)
        {         
            throw new ServiceException( "Cannot get " + signerInfoIndex + ". signerInfo: " + e);
        }

        // Checks at the signing time when the signature has one, otherwise at the current time.
        if( null != signingTime)
        {
            this.dateToCheck = signingTime;
        }
        else
        {
            this.dateToCheck = new Date();
        }

        this.checkDate = new Date();
    }
    
    /** 
     * Creates a new CertificateCheckRequest object.
     * 
     * @param certificate certificate to be checked
     */
    public CertificateCheckRequest( Certificate2 certificate) 
    {
        // Without signed data, signerInfoSource stays null, signerInfoIndex is 0, and both dates
        // are now.
        this.requestExtensions = new LinkedList<>();
        this.responseExtensions = new LinkedList<>();
        this.requireNonRepudiation = true;
        this.allowPseudonym = true;
        cacheEnabled = true;
        checkEnabled = true;
        ocspAllowed = true;
        
        this.certificate = certificate;
        this.checkDate = new Date();
        this.dateToCheck = new Date();
    }

    /**
     * Gets the signer info source.
     * 
     * @return a SignerInfoSource
     */
    public SignerInfoSource getSignerInfoSource()
    {   
        return this.signerInfoSource;
    }
    
    /**
     * Gets the certificate to be checked.
     * 
     * @return a Certificate
     */
    public Certificate2 getCertificate()
    {   
        return this.certificate;
    }
    
    /**
     * Sets OCSP responses for the given signerInfo source. The keys in this 
     * map are the serial numbers of the certificates as BigIntegers and the 
     * values are instances of OcspResponses.
     * 
     * @param ocspResponses map containing OCSP responses
     * @see #addRequestExtension(OcspResponse)
     */
    public void setOcspResponses( Map<BigInteger, OcspResponse2> ocspResponses)
    {
        this.ocspResponses = ocspResponses;
    }

    /**
     * Returns OCSP responses for the given signerInfo source. The keys in this
     * map are the serial numbers of the certificates as BigIntegers and the 
     * values are instances of OcspResponses.
     * 
     * @return OCSP responses
     */
    public Map<BigInteger, OcspResponse2> getOcspResponses()
    {
        return ocspResponses;
    }
    
    /**
     * Sets certificate status map for the given signerInfo source. The keys in this 
     * map are distinguished names and the values are certificate lists.
     * 
     * @param certStatusMap certificate status map
     */
    public void setCertStatusMap( Map<DistinguishedName, CertificateList> certStatusMap)
    {
        this.certStatusMap = certStatusMap;
    }

    /**
     * Returns certificate status map for the given signerInfo source. The keys in this
     * map are distinguished names and the values are certificate lists.
     * 
     * @return certificate status map
     */
    public Map<DistinguishedName, CertificateList> getCertStatusMap()
    {
        return certStatusMap;
    }
    
    /**
     * Sets default OCSP URL.
     * 
     * @param defaultOcspUrl default OCSP URL
     */
    public void setDefaultOcspUrl( String defaultOcspUrl)
    {
        this.defaultOcspUrl = defaultOcspUrl;
    }

    /**
     * Gets default OCSP URL.
     * 
     * @return defaultOcspUrl default OCSP URL
     */
    public String getDefaultOcspUrl()
    {
        return defaultOcspUrl;
    }
    
    /**
     * Sets flag to indicate whether the default OCSP URL will be used in any case.
     * 
     * @param ocspUrlAlwaysUsed flag to indicate whether OCSP URL will be used in any case 
     */
    public void setOcspUrlAlwaysUsed( boolean ocspUrlAlwaysUsed)
    {
        this.ocspUrlAlwaysUsed = ocspUrlAlwaysUsed;
    }
    
    /**
     * Returns flag to indicate whether the default OCSP URL will be used in any case.
     * 
     * @return flag to indicate whether OCSP URL will be used in any case 
     */
    public boolean isOcspUrlAlwaysUsed()
    {
        return ocspUrlAlwaysUsed;
    }
    
    /**
     * Adds an extension to be sent along with an OCSP request.
     * 
     * @param extension OCSP extension to be sent along with an OCSP request
     * @see #setOcspResponses(Map)
     */
    public void addRequestExtension( OcspResponse extension)
    {
        // The extension lists are never null, since both constructors create them.
        this.requestExtensions.add( extension);
    }
    
    /**
     * Sets extensions to be sent along with an OCSP request.
     * 
     * @param extensions OCSP extensions to be sent along with an OCSP request
     * @see #setOcspResponses(Map)
     */
    public void setRequestExtensions( OcspResponse[] extensions)
    {
        // Replaces the whole list; a null array throws NullPointerException from Arrays.asList
        // after the list has been cleared.
        this.requestExtensions.clear();
        this.requestExtensions.addAll( Arrays.asList( extensions)); 
    }

    /**
     * Gets extensions to be sent along with an OCSP request.
     * 
     * @return OCSP extensions to be sent along with an OCSP request
     */
    public OcspResponse[] getRequestExtensions()
    {
        // Returns a new array on each call, so changes to it do not reach this request.
        return this.requestExtensions.toArray( new OcspResponse[ 0]); 
    }
    
    /**
     * Adds extensions provided along with an OCSP response. 
     * 
     * @param responseExtension OCSP extension provided along with an OCSP response.
     * @see #setResponseExtensions(CertStatusInfo[])
     */
    public void addResponseExtension( CertStatusInfo responseExtension)
    {
        this.responseExtensions.add( responseExtension);
    }
    
    /**
     * Sets extensions provided along with an OCSP response. 
     * 
     * @param responseExtensions OCSP extensions provided along with an OCSP response.
     * @see #addResponseExtension(CertStatusInfo)
     */
    public void setResponseExtensions( CertStatusInfo[] responseExtensions)
    {
        this.responseExtensions.clear();
        this.responseExtensions.addAll( Arrays.asList( responseExtensions)); 
    }

    /**
     * Returns extensions provided along with an OCSP response. 
     * 
     * @return OCSP extensions provided along with an OCSP response.
     * @see #setResponseExtensions(CertStatusInfo[])
     */
    public CertStatusInfo[] getResponseExtensions()
    {
        return this.responseExtensions.toArray( new CertStatusInfo[ 0]); 
    }
    /**
     * Sets type selected for certificate status check.
     * 
     * @param certStatusCheckType type selected for certificate status check
     */
    public void setCertStatusCheckType( Integer certStatusCheckType)
    {
        this.certStatusCheckType = certStatusCheckType;
    }

    /**
     * Gets type selected for certificate status check.
     * 
     * @return type selected for certificate status check
     */
    public Integer getCertStatusCheckType()
    {
        return certStatusCheckType;
    }

    /**
     * Adds a message.
     * 
     * @param message message
     */
    public void addMessage( String message)
    {
        // Created on first use, so getMessages returns null until a message is added.
        if( null == messages)
        {
            messages = new ArrayList<String>();
        }
        messages.add( message);
    }

    /**
     * Gets messages.
     * 
     * @return messages
     */
    public List<String> getMessages()
    {
        return messages;
    }

    /**
     * Sets check result message.
     * 
     * @param resultMessage check result message
     */
    public void setResultMessage( String resultMessage)
    {
        this.resultMessage = resultMessage;
        // Every result message is also appended to messages, so setting it twice records both
        // values.
        addMessage( resultMessage);
    }
    
    /**
     * Gets check result message.
     * 
     * @return check result message
     */
    public String getResultMessage()
    {
        return resultMessage;
    }
    
    /**
     * Sets certificate chain.
     * 
     * @param certificateChain certificate chain
     */
    public void setCertificateChain( Certificate2[] certificateChain)
    {
        this.certificateChain = certificateChain;
    }
    
    /**
     * Gets certificate chain.
     * 
     * @return certificate chain
     */
    public Certificate2[] getCertificateChain()
    {
        return certificateChain;
    }
    
    /**
     * Sets flag indicating whether OCSP has been performed. 
     * 
     * @param ocspChecked flag indicating whether OCSP has been performed; 
     * true if OCSP has been performed
     */
    public void setOcspChecked(boolean ocspChecked)
    {
        this.ocspChecked = ocspChecked;
    }
    
    /**
     * Gets flag indicating whether OCSP has been performed.
     * 
     * @return  flag indicating whether OCSP has been performed; 
     * true if OCSP has been performed
     */
    public boolean isOcspChecked()
    {
        return this.ocspChecked;
    }

    /**
     * Sets flag indicating whether CRL has been searched.
     * 
     * @param crlChecked flag indicating whether CRL has been searched; 
     * true if search has been performed
     */
    public void setCrlChecked(boolean crlChecked)
    {
        this.crlChecked = crlChecked;
    }

    /**
     * Gets flag indicating whether crl has been searched.
     * 
     * @return  flag indicating whether CRL has been searched; 
     * true if search has been performed
     */
    public boolean isCrlChecked()
    {
        return this.crlChecked;
    }

    /**
     * Sets date to check.
     * 
     * @param dateToCheck date to check
     */
    public void setDateToCheck(Date dateToCheck)
    {
        this.dateToCheck = dateToCheck;
    }

    /**
     * Gets date to check.
     * 
     * @return dateToCheck date to check
     */
    public Date getDateToCheck()
    {
        return dateToCheck;
    }

    /**
     * Sets date of check.
     * 
     * @param checkDate  date of check
     */
    public void setCheckDate(Date checkDate)
    {
        this.checkDate = checkDate;
    }

    /**
     * Gets date of check.
     * 
     * @return date of check
     */
    public Date getCheckDate()
    {
        return checkDate;
    }

    /**
     * Sets requireNonRepudiationFlag flag.
     * 
     * @param requireNonRepudiation requireNonRepudiationFlag flag
     */
    public void setRequireNonRepudiation(boolean requireNonRepudiation)
    {
        this.requireNonRepudiation = requireNonRepudiation;
    }

    /**
     * Returns requireNonRepudiationFlag flag.
     * 
     * @return requireNonRepudiationFlag flag
     */
    public boolean isRequireNonRepudiation()
    {
        return requireNonRepudiation;
    }
    
    /**
     * Returns performed certificate check result.
     * 
     * @return performed certificate check result
     */
    public String getCheckResult()
    {
        return checkResult;
    }
    
    /**
     * Sets performed certificate check result.
     * 
     * @param checkResult performed certificate check result
     */
    public void setCheckResult( String checkResult)
    {
        this.checkResult = checkResult;
    }
    
    /**
     * Sets pseudonym flag.
     * 
     * @param allowPseudonym pseudonym flag
     */
    public void setAllowPseudonym(boolean allowPseudonym)
    {
        this.allowPseudonym = allowPseudonym;
    }

    /**
     * Returns pseudonym flag.
     * 
     * @return pseudonym flag
     */
    public boolean isAllowPseudonym()
    {
        return allowPseudonym;
    }
    
    /**
     * Sets flag indicating whether cache usage is enabled.
     * 
     * @param cacheEnabled flag indicating whether cache usage is enabled
     */
    public void setCacheEnabled(boolean cacheEnabled)
    {
        this.cacheEnabled = cacheEnabled;
    }

    /**
     * Returns flag indicating whether cache usage is enabled.
     * 
     * @return flag indicating whether cache usage is enabled
     */
    public boolean isCacheEnabled()
    {
        return cacheEnabled;
    }

    /**
     * Sets cache time limit.
     * 
     * @param cacheTimeLimit cache time limit
     */
    public void setCacheTimeLimit(int cacheTimeLimit)
    {
        this.cacheTimeLimit = cacheTimeLimit;
    }

    /**
     * Returns cache time limit.
     * 
     * @return cache time limit
     */
    public int getCacheTimeLimit()
    {
        return this.cacheTimeLimit;
    }
    
    /**
     * Sets flag indicating whether OCSP is allowed.
     * 
     * @param ocspAllowed flag indicating whether OCSP is allowed
     */
    public void setOcspAllowed( boolean ocspAllowed)
    {
        this.ocspAllowed = ocspAllowed;
    }

    /**
     * Returns flag indicating whether OCSP usage is allowed.
     * 
     * @return flag indicating whether OCSP usage is allowed
     */
    public boolean isOcspAllowed()
    {
        return ocspAllowed;
    }

    /**
     * Sets flag indicating whether complete CRL shall be returned. 
     * 
     * @param returnCompleteCrl flag indicating whether complete CRL shall be returned.
     */
    public void setReturnCompleteCrl( boolean returnCompleteCrl)
    {
        this.returnCompleteCrl = returnCompleteCrl;            
    }
       
    /**
     * Returns flag indicating whether complete CRL shall be returned. 
     * 
     * @return flag indicating whether complete CRL shall be returned.
     */
    public boolean isReturnCompleteCrl()
    {
        return this.returnCompleteCrl;            
    }

    /**
     * Sets flag indicating whether certificate status check shall be enabled. 
     * 
     * @param checkEnabled flag indicating whether certificate status check shall be enabled
     */
    public void setCheckEnabled( boolean checkEnabled)
    {
        this.checkEnabled = checkEnabled;
    }
    
    /**
     * Returns flag indicating whether certificate status check shall be enabled. 
     * 
     * @return flag indicating whether certificate status check shall be enabled
     */
    public boolean isCheckEnabled()
    {
        return this.checkEnabled;
    }
    
    /**
     * Hashes configuration parameters of this request,
     * that is:
     * <UL>
     * <LI> Certificate identification.
     * <LI> requireNonRepudiation 
     * <LI> allowPseudonym 
     * <LI> returnCompleteCrl 
     * </UL>
     *
     * @return Request hash
     */
    public BinaryValue buildRequestHash()
    {
        // Digests the issuer, serial number and three one-byte flags in fixed order. OCSP URL
        // settings and check type are not part of the hash, although matchesRequest compares them.
        Sha1Digest di = new Sha1Digest();

        di.update( getCertificate().getIssuerName().getEncoded());
        di.update( getCertificate().getSerialNumber().toByteArray());
        di.update( isRequireNonRepudiation() ? new byte[] { 1} : new byte[] { 0});  
        di.update( isAllowPseudonym() ? new byte[] { 1} : new byte[] { 0});  
        di.update( isReturnCompleteCrl() ? new byte[] { 1} : new byte[] { 0});  

        return new BinaryValue( di.digest());
    }

    /** 
     * Checks if this object matches the given request. 
     * The request matches this request if certificate serial number and issuer
     * are the same and if the are the same status check types in both requests.
     *
     * @param request request to compare with
     * @param certStatusCheckType type of certificate status check
     * @return true if this request object matches the given request
     */
    public boolean matchesRequest(CertificateCheckRequest request, int certStatusCheckType)
    {
        // Age in whole seconds, truncated. With a limit of 60, a gap of 60.9 s gives 60, which is
        // not greater than 60, so it still matches. If the other request is newer, the gap is
        // negative and always passes.
        if( ( getCheckDate().getTime() - request.getCheckDate().getTime())/1000 > this.cacheTimeLimit)
        {
            return false;
        }

        Integer requestCertStatusCheckType = request.getCertStatusCheckType();

        // if performed certificate status check type is not available (this would be the case 
        // if parameter preferOcsp was not given) do not consider the certificate status
        // types equal.
        if( null == requestCertStatusCheckType)
        {
            return false;
        }
        
        // Types 0 and 1 never match each other; every other pair of values passes this test.
        if( ( (requestCertStatusCheckType.intValue() == 0) &&
            (certStatusCheckType == 1)) ||
            ( (requestCertStatusCheckType.intValue() == 1) &&
            (certStatusCheckType == 0)))
        {
            return false;
        }
        
        Certificate2 cert1 = getCertificate();        
        if( null == cert1)
        {
            return false;    
        }
        DistinguishedName issuer1 = cert1.getIssuerName();
        if( null == issuer1)
        {
            return false;
        }

        Certificate2 cert2 = request.getCertificate();
        
        if( null == cert2)
        {
            return false;    
        }    
        DistinguishedName issuer2 = cert2.getIssuerName();
        if( null == issuer2)
        {
            return false;
        }
        
        try
        {
            // An issuer that cannot be encoded counts as no match, not as an error.
            if( !Arrays.equals( issuer1.getEncoded(), issuer2.getEncoded()))
            {
                return false;
            }
        }
        catch (Exception e)
        {
            return false;
        }
        
        BigInteger serno1 = cert1.getSerialNumber();
        
        if( null == serno1)
        {
            return false;
        }
        
        BigInteger serno2 = cert2.getSerialNumber();
        
        if( null == serno2)
        {
            return false;
        }
        
        if( !serno1.equals( serno2))
        {
            return false;
        }
        
        if( isRequireNonRepudiation() != request.isRequireNonRepudiation())
        {
            return false;
        }

        if( isAllowPseudonym() != request.isAllowPseudonym())
        {
            return false;
        }

        if( isReturnCompleteCrl() != request.isReturnCompleteCrl())
        {
            return false;
        }

        if (isOcspUrlAlwaysUsed() != request.isOcspUrlAlwaysUsed())
        {
            return false;
        }

        // URLs match only when both are null or equal; null in only one of them fails.
        String otherOcspUrl = request.getDefaultOcspUrl();
        String thisOcspUrl = getDefaultOcspUrl();
        if (otherOcspUrl != null && !otherOcspUrl.equals(thisOcspUrl))
        {
            return false;
        }
        if (otherOcspUrl == null && thisOcspUrl != null)
        {
            return false;
        }

        return true;
    }

    /**
     * Checks if the check date of this object is not older than the 
     * maximum cache time limit.
     * 
     * @return true if the cache time limit has not yet been performed
     */    
    public boolean isWithinCacheLimit()
    {
        long current = System.currentTimeMillis();
        // Truncated whole seconds: with a limit of 60, 59.9 s old gives 59 and is within the
        // limit, while 60.0 s is not.
        return (current-getCheckDate().getTime())/1000 < this.cacheTimeLimit;
    }

    /**
     * Returns display string.
     *
     * @return display string
     */
    public String toString()
    {
        return "Check request: Certificate " + (this.certificate == null ? "not " : "") + "set. " + 
                "Signed data " + (this.signerInfoSource == null ? "not " : "") + "set. " +
                "Default OCSP URL = " + defaultOcspUrl + ". " + 
                "Default OCSP URL will " + (ocspUrlAlwaysUsed ? "always be used." : 
                    		"only be used if there is no OCSP URL neither in the certificate nor in the database.") +
                (this.ocspResponses == null ? "0" : Integer.toString(this.ocspResponses.size())) +
                " OCSP responses set. " + 
                "Performed cert status check type = " + certStatusCheckType + ". " + 
                "Result message = \"" + this.resultMessage + "\". " +
                "Date to check for = " + this.dateToCheck + ". " +   
                "Date of check " + this.checkDate + ". " + 
                "Require non repudiation flag = " + this.requireNonRepudiation + ". " +   
                "Allow pseudonym = " + allowPseudonym + ". " + 
                "Cache time limit = " + this.cacheTimeLimit + ". " + 
                "Signer info index = " + this.signerInfoIndex + ". " + 
                "Return complete CRL = " + this.returnCompleteCrl + "."; 
    }
}
