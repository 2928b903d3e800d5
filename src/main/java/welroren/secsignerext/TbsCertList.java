/*
 * Models the to-be-signed part of a revocation list, either built from fields into a DER sequence
 * or parsed out of one, and keeps that sequence as the source for all encoding. Building always
 * writes version 1 and a single integer extension holding fileID under context tag 0. Parsing
 * walks the sequence by position and treats version, nextUpdate, the revoked list and the
 * extensions as optional. Revoked entries stay raw and become RevokedEntry or RevokedCertificat
 * objects anew on each getter call, while extensions are decoded into a list used for lookup and
 * display.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import welroren.secpki.bo.RevokedCertificat;

public class TbsCertList extends ASN1Object implements ASN1Encodable
{
    /**
     * Decoded extensions in sequence order, read by findExtension and toDisplayString.
     */
    private List<CertificateExtension> extensionList = new ArrayList<>();

    private ASN1Sequence       extensionsSeq;
    /**
     * Stays 0 when a parsed sequence omits the version integer, which also makes parse skip the
     * extensions.
     */
    private BigInteger         version = BigInteger.valueOf(0);
    private AlgorithmIdentifier signatureAlgorithm;
    private DistinguishedName  issuer;
    private Date               thisUpdate;
    private Date               nextUpdate;
    private ASN1Sequence       revokedSeq;
    /**
     * The DER sequence every encoding method delegates to; the other fields mirror its contents.
     */
    private ASN1Sequence       tbsSeq;


    public TbsCertList(AlgorithmIdentifier signatureAlgorithm,
        DistinguishedName issuer,
        Date thisUpdate,
        Date nextUpdate,
        BigInteger fileID,
        List<RevokedEntry> revokedEntries)
    {
        tbsSeq = new ASN1Sequence(true);
        // Stored as 1, which toDisplayString prints as v2 and which lets parse read the extensions
        // back.
        this.version = BigInteger.ONE;
        this.signatureAlgorithm = signatureAlgorithm;
        this.issuer = issuer;
        this.thisUpdate = thisUpdate;
        this.nextUpdate = nextUpdate;
        
        // A null list writes no revoked sequence at all, while an empty list writes an empty
        // sequence.
        if (null != revokedEntries)
        {
            revokedSeq = new ASN1Sequence(true);
            for (RevokedEntry revokedEntry : revokedEntries)
            {
                revokedSeq.add(revokedEntry);
            }
        }

        // The extensions sequence is always created here, so the null check further down always
        // passes for built lists.
        extensionsSeq = new ASN1Sequence(true);
        IntegerExt fileIDExt = new IntegerExt(fileID);
        extensionsSeq.add(fileIDExt);
        extensionList.add(fileIDExt);


        // Entries go in the order parse expects: version, algorithm, issuer, thisUpdate,
        // nextUpdate, revoked list, then the tagged extensions.
        tbsSeq.add(new ASN1Integer(this.version));
        tbsSeq.add(signatureAlgorithm);
        tbsSeq.add(issuer);
        tbsSeq.add(new Asn1Time(thisUpdate, false));
        tbsSeq.add(new Asn1Time(nextUpdate, false));
        if (revokedSeq != null)
        {
            tbsSeq.add(revokedSeq);
        }
        if (extensionsSeq != null)
        {
            tbsSeq.add(new ASN1TaggedObject(extensionsSeq, 0, false));
        }
    }


    //
    // Starting with a generic sequence, parse this into a TBSCertList
    //
    public TbsCertList(ASN1Sequence seq) throws ParseException
    {
        tbsSeq = seq;
        parse();
    }


    // Parse all fields out of the DER sequence.
    //
    public void parse() throws ParseException
    {
        // index counts entries consumed so far; each optional field advances it only when present,
        // so later fields shift down.
        int index = 0;
        
        ASN1Object obj = tbsSeq.get(index);
        // A missing version keeps the default 0; a sequence that starts with the algorithm leaves
        // index at 0.
        if (obj instanceof ASN1Integer)
        {
            version = ((ASN1Integer)obj).getValue();
            index++;
        }

        obj = tbsSeq.get(index);
        signatureAlgorithm= new AlgorithmIdentifier((ASN1Sequence)obj);
        index++;
        
        obj = tbsSeq.get(index);
        issuer= new DistinguishedName((ASN1Sequence)obj);
        index++;
        
        obj = tbsSeq.get(index);
        // thisUpdate is required here, and any other type at this position fails the cast.
        thisUpdate = ((Asn1Time)obj).getDate();
        index++;

        obj = tbsSeq.get(index);
        // When this entry is not a time, nextUpdate stays null and the same entry is tried next as
        // the revoked list.
        if (obj instanceof Asn1Time)
        {
            nextUpdate = ((Asn1Time)obj).getDate();
            index++;
        }
        
        
        
        // This bounds check lets a list end right after its dates, with neither revoked entries
        // nor extensions.
        if (index < tbsSeq.size())
        {
            //
            // If the next object in the sequence is a sequence:
            //
            obj = tbsSeq.get(index);
            if (obj instanceof ASN1Sequence)
            {
                revokedSeq = (ASN1Sequence)obj;
                index++;
            }
        }
        
        // Extensions are read only for a nonzero version; for version 0 a trailing entry is left
        // unread.
        if (version.intValue() > 0 && index < tbsSeq.size())
        {
            //
            // If version >= v2 and the next object in the sequence is a
            //    tagged sequence
            // of extensions, parse it into a list.
            //
            obj = tbsSeq.get(index);
            if (obj instanceof ASN1TaggedObject)
            {
                int i = 0;
                try
                {
                    ASN1Sequence extensions = (ASN1Sequence)((ASN1TaggedObject)obj).getObject();

                    for (i = 0; i < extensions.size(); i++)
                    {
                        ASN1Sequence extensionSeq = (ASN1Sequence)extensions.get(i);
                        CertificateExtension ext = CertificateExtension.parse(extensionSeq);
                        extensionList.add(ext);
                    }
                }
                catch (IOException e)
                {
                    // The exception offset is the position of the extension that was being parsed
                    // when it failed.
                    throw new ParseException("Cannot parse certificate extension:  " + e.getMessage(), i);
                }
            }
        }
    }
   
    public BigInteger getVersion()
    {
        return version;
    }


    public AlgorithmIdentifier getSignatureAlgorithm()
    {
        return signatureAlgorithm;
    }


    public DistinguishedName getIssuer()
    {
        return issuer;
    }

    
    public Date getThisUpdate()
    {
        return thisUpdate;
    }


    public Date getNextUpdate()
    {
        return nextUpdate;
    }


    /**
     * Creates new RevokedEntry objects from the raw sequence on every call, each with its own
     * empty extension table; with no revoked list the result is empty.
     */
    public List<RevokedEntry> getRevokedCertificates() throws ParseException
    {
        List<RevokedEntry> certs = new ArrayList<RevokedEntry>();
        
        if (revokedSeq != null)
        {
            for (int i = 0; i < revokedSeq.size(); i++)
            {
                certs.add(new RevokedEntry((ASN1Sequence)revokedSeq.get(i), new Hashtable<ASN1Sequence, CertificateExtension>()));
            }
        }
        
        return certs;
    }

    public Map<BigInteger, RevokedCertificat> getRevokedCertificateMap() throws ParseException
    {
        // Keyed by serial number, so a repeated serial replaces the earlier entry and a warning
        // names both.
        Hashtable<BigInteger, RevokedCertificat> certs = new Hashtable<BigInteger, RevokedCertificat>();
        
        if (revokedSeq != null)
        {
            for (int i = 0; i < revokedSeq.size(); i++)
            {
                RevokedEntry revokedEntry = new RevokedEntry((ASN1Sequence)revokedSeq.get(i), new Hashtable<ASN1Sequence, CertificateExtension>());
                
                // converts entry to RevokedCertificat Entry
                RevokedCertificat revokedCert = new RevokedCertificat();
                revokedCert.setRevocationDate(revokedEntry.getRevocationDate());
                revokedCert.setSerialNumber(revokedEntry.getSerialNumber().toString());
                // Entries without a reason code extension leave the RevokedCertificat reason
                // unset.
                EnumeratedExt reason = (EnumeratedExt)revokedEntry.findExtension(ObjectIdentifier.of(ObjectIdentifier.REASON_CODE));
                if(reason != null)
                {
                    revokedCert.setReason(reason.getValue());
                }
                
                RevokedCertificat old = certs.put(revokedEntry.getSerialNumber(), revokedCert);
                if (null != old)
                {
                    Logger.warn("Duplicate CRLEntry: " + revokedEntry + "; " + old);
                }
                
            }
        }
        
        return certs;
    }

    /***
     * Searches linearly through the CRL extensions for the
     * identified extension
     * 
     * @param oid the OID for the extension being sought
     * @return the identified extension if it is in the CRL, or
     *   null if it is not specified. If there are multiple relevant
     *   extensions in the CRL, only the first occurrence of the
     *   extension will be returned.
     */
    public CertificateExtension findExtension (ObjectIdentifier oid) 
    {
        for	(CertificateExtension extension:extensionList) 
        {
            if	(extension.getOid().equals(oid)) 
            {
                return extension;
            }
            
        }
        return null;
    }


    @Override
    public byte[] getEncoded()
    {
        return tbsSeq.getEncoded();
    }
    

    @Override
    public void encode(OutputStream outStream) throws IOException
    {
        tbsSeq.encode(outStream);
    }


    @Override
    public long getContentLength()
    {
        return tbsSeq.getContentLength();
    }


    @Override
    public long getEncodedLength()
    {
        return tbsSeq.getEncodedLength();
    }

    @Override
    public String toDisplayString(String indent, boolean nested) throws ParseException
    {
        StringBuilder x = new StringBuilder();
        final String increment = "    ";
        final String incremental = indent + increment;
        final String incremental2 = indent + increment + increment;
        
        if (nested)
        {
            x.append(indent);
        }
        x.append("{\n");
        x.append(incremental + "version = ");
        // Printed one higher than stored: stored 0 prints v1, stored 1 prints v2.
        x.append("v" + (getVersion().intValue() + 1) + '\n');
        
        x.append(incremental + "signature =\n");
        x.append(getSignatureAlgorithm().toDisplayString(incremental,true) + '\n');
        
        x.append(incremental + "issuer =\n");
        x.append(getIssuer().toDisplayString(incremental,true) + '\n');
        
        x.append(incremental + "this update = ");
        x.append(getThisUpdate() + "\n");
        
        x.append(incremental + "next update = ");
        // A missing nextUpdate prints as the text null through string concatenation.
        x.append(getNextUpdate() + "\n");
        
        if (revokedSeq != null)
        {
            x.append(incremental + "revoked certificates =\n");
            x.append(revokedSeq.toDisplayString(incremental, true) + '\n');
        }
        // The extensions block is printed even when extensionList is empty, as a pair of braces.
        x.append(incremental + "extensions = \n");
        x.append(incremental + "{\n");
        for	(CertificateExtension extension:extensionList) 
        {
            x.append(extension.getOid().toDisplayString(incremental2, true));
            x.append(" = ");
            x.append(extension.toDisplayString(incremental2, false) + '\n');
        }
        x.append(incremental + "}\n");
        x.append(indent);
        x.append("}");

        return x.toString();
    }
}
