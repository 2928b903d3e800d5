/*
 * Holds an X.500 distinguished name as a list of RDNs, each a group of (OID, value) attribute
 * pairs, and keeps derived views of it: a string form, an index from encoded OID to value strings,
 * and one field per common attribute type. A name arrives either as a parsed ASN.1 sequence or as
 * a string given to setName, and both paths end in initFromSequence. The per-attribute setters
 * change the RDN list in place through putAttribute. Encoding rebuilds a sequence from the RDN
 * list on each call, so it reflects later setter calls. Comparison reads the encoding, equality
 * reads the RDN lists, and hashing reads the CN, O or C value.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

public class DistinguishedName extends ASN1Object implements Comparable<DistinguishedName>, ASN1Encodable {
   /**
    * Only initFromSequence assigns this; it lists RDNs from last to first, e.g. "CN=Y,O=X,C=DE"
    * for an encoding ordered C, O, CN.
    */
   private String stringForm;
   /**
    * RDNs in encoded order; each element is a sequence of two-element (OID, value) sequences, and
    * buildSequence wraps this list for encoding.
    */
   private List<ASN1Sequence> rdnSequence;
   /**
    * Maps the encoded OID bytes to the string of each value indexed for that OID, in indexing
    * order; getPostalCode reads it.
    */
   private TreeMap<SortableBytes, Collection<String>> nameIndex = new TreeMap<>();
   /**
    * Every CN value in the order initFromSequence met them, which runs from the last RDN back to
    * the first.
    */
   private List<ASN1Object> commonNames = new ArrayList<>();
   private ASN1Object country;
   private ASN1Object locality;
   private ASN1Object state;
   private ASN1Object street;
   private ASN1Object organization;
   /**
    * Unlike the single-valued fields, every OU found is kept here.
    */
   private List<ASN1Object> orgUnits = new ArrayList<>();
   private ASN1Object emailAddress;
   private ASN1Object userId;
   private ASN1Object serialNumber;
   private ASN1Object dnQualifier;
   private ASN1Object domainComponent;
   private ASN1Object title;
   private ASN1Object givenName;
   private ASN1Object surname;

   /**
    * Expects seq to hold sequences of (ObjectIdentifier, value) sequences; any other element type
    * makes the casts in initFromSequence throw ClassCastException.
    */
   public DistinguishedName(ASN1Sequence seq) {
      this.initFromSequence(seq);
   }

   /**
    * An empty name with no RDNs and a null string form until setters or setName add content.
    */
   public DistinguishedName() {
      this.rdnSequence = new ArrayList<>();
   }

   private final void initFromSequence(ASN1Sequence seq) {
      this.commonNames = new ArrayList<>();
      this.rdnSequence = new ArrayList<>(seq.size());
      StringBuilder sb = new StringBuilder();

      // Walks RDNs from last to first so the string form names the most specific RDN first, while
      // add(0, ...) keeps rdnSequence in encoded order. For single-valued fields a later write
      // wins, so with two O attributes the one from the earlier RDN in the encoding is kept.
      for (int i = seq.size() - 1; i >= 0; i--) {
         ASN1Sequence rdnSeq = (ASN1Sequence)seq.get(i);
         this.rdnSequence.add(0, rdnSeq);

         for (int j = 0; j < rdnSeq.size(); j++) {
            // Attributes inside one RDN are joined with '+', e.g. "CN=Y+OU=Z".
            if (j > 0) {
               sb.append('+');
            }

            ASN1Sequence attSeq = (ASN1Sequence)rdnSeq.get(j);
            ObjectIdentifier oid = (ObjectIdentifier)attSeq.get(0);
            ASN1Object value = attSeq.get(1);
            this.indexAttribute(oid.getEncoded(), value);
            // Defaults to the dotted OID; only the seven branches that set name replace it with a
            // short label, so email, title and the like appear as dotted OIDs in the string form.
            String name = oid.getOidString();
            if (oid.matches(ObjectIdentifier.COMMON_NAME)) {
               this.commonNames.add(value);
               name = "CN";
            } else if (oid.matches(ObjectIdentifier.COUNTRY)) {
               this.country = value;
               name = "C";
            } else if (oid.matches(ObjectIdentifier.LOCALITY)) {
               this.locality = value;
               name = "L";
            } else if (oid.matches(ObjectIdentifier.STATE)) {
               this.state = value;
               name = "ST";
            } else if (oid.matches(ObjectIdentifier.STREET)) {
               this.street = value;
               name = "STREET";
            } else if (oid.matches(ObjectIdentifier.ORGANIZATION)) {
               this.organization = value;
               name = "O";
            } else if (oid.matches(ObjectIdentifier.ORGANIZATIONAL_UNIT)) {
               this.orgUnits.add(value);
               name = "OU";
            } else if (oid.matches(ObjectIdentifier.EMAIL_ADDRESS)) {
               this.emailAddress = value;
            } else if (oid.matches(ObjectIdentifier.USER_ID)) {
               this.userId = value;
            } else if (oid.matches(ObjectIdentifier.DN_QUALIFIER)) {
               this.dnQualifier = value;
            } else if (oid.matches(ObjectIdentifier.SERIAL_NUMBER)) {
               this.serialNumber = value;
            } else if (oid.matches(ObjectIdentifier.DOMAIN_COMPONENT)) {
               this.domainComponent = value;
            } else if (oid.matches(ObjectIdentifier.TITLE)) {
               this.title = value;
            } else if (oid.matches(ObjectIdentifier.SURNAME)) {
               this.surname = value;
            } else if (oid.matches(ObjectIdentifier.GIVEN_NAME)) {
               this.givenName = value;
            }

            sb.append(name);
            sb.append('=');
            String valString = value.toString();
            valString = escapeValue(valString);
            sb.append(valString);
         }

         // A comma follows every RDN except the one at index 0, which is written last.
         if (i != 0) {
            sb.append(',');
         }
      }

      this.stringForm = sb.toString();
   }

   /**
    * Replaces the name by the one in string form ("CN=Y,O=X,C=DE": last RDN first, '+' between the
    * attributes of one RDN, '\' escaping); a type without a short label is given as its dotted OID.
    */
   public void setName(String name) {
      // Labels and OIDs are paired by index, so both arrays must keep the same order; a type not
      // in labels is passed to ObjectIdentifier.of as a dotted OID string.
      String[] labels = {"CN", "C", "L", "ST", "STREET", "O", "OU"};
      byte[][] oids = {ObjectIdentifier.COMMON_NAME, ObjectIdentifier.COUNTRY, ObjectIdentifier.LOCALITY, ObjectIdentifier.STATE,
         ObjectIdentifier.STREET, ObjectIdentifier.ORGANIZATION, ObjectIdentifier.ORGANIZATIONAL_UNIT};
      ASN1Sequence seq = new ASN1Sequence(true);
      // Splits on commas, and below on plus signs, that are not preceded by a backslash, so O=A\,B
      // stays one RDN whose value becomes "A,B" once replaceAll drops the backslash.
      for (String rdn : name.split("(?<!\\\\),")) {
         ASN1Sequence rdnSet = new ASN1Sequence(false);
         for (String att : rdn.split("(?<!\\\\)\\+")) {
            // The type is trimmed and uppercased, so "cn" matches CN; an attribute without '='
            // gives eq = -1 and substring throws StringIndexOutOfBoundsException.
            int eq = att.indexOf('=');
            String type = att.substring(0, eq).trim().toUpperCase();
            int k = java.util.Arrays.asList(labels).indexOf(type);
            ASN1Sequence pair = new ASN1Sequence(true);
            pair.add(k >= 0 ? ObjectIdentifier.of(oids[k]) : ObjectIdentifier.of(type));
            // Every value is stored as Asn1Ia5Text, whatever type the attribute has.
            pair.add(new Asn1Ia5Text(att.substring(eq + 1).trim().replaceAll("\\\\(.)", "$1")));
            rdnSet.add(pair);
         }
         // Inserting at the front turns the string's RDN order back into encoding order:
         // "CN=Y,O=X,C=DE" becomes C, O, CN.
         seq.insert(rdnSet, 0);
      }
      // Cleared first because initFromSequence only appends to the index.
      this.nameIndex = new TreeMap<>();
      this.initFromSequence(seq);
   }

   // Escapes the special characters of an attribute value for the string form of the name
   private static String escapeValue(String valString) {
      StringBuilder sb = new StringBuilder();
      int len = valString.length();

      for (int i = 0; i < len; i++) {
         char c = valString.charAt(i);
         // The characters , + " \ < > ; get a backslash in front, as does '#' at the start and a
         // space at the start or end: " a" becomes "\ a".
         if (c != ','
            && c != '+'
            && c != '"'
            && c != '\\'
            && c != '<'
            && c != '>'
            && c != ';'
            && (c != '#' || i != 0)
            && (c != ' ' || i != 0 && i != len - 1)) {
            if (c != '\n'
               && c != '&'
               && c != '('
               && c != ')'
               && c != '~'
               && c != '*'
               && c != '='
               && c != '/') {
               sb.append(c);
            } else {
               // These characters become a backslash plus their lowercase hex code padded to two
               // digits: '=' (0x3d) gives "\3d" and a newline gives "\0a".
               sb.append('\\');
               String hexString = Integer.toHexString(c);
               if (hexString.length() < 2) {
                  hexString = "0" + hexString;
               }

               sb.append(hexString);
            }
         } else {
            sb.append('\\');
            sb.append(c);
         }
      }

      return sb.toString();
   }

   /**
    * Wraps one (OID, value) pair in its own single-attribute RDN, the shape putAttribute appends.
    */
   private static ASN1Sequence makeAttribute(byte[] oid, ASN1Object value) {
      ASN1Sequence rdnSeq = new ASN1Sequence(false);
      ASN1Sequence attSeq = new ASN1Sequence(true);
      rdnSeq.add(attSeq);
      attSeq.add(ObjectIdentifier.of(oid));
      attSeq.add(value);
      return rdnSeq;
   }

   /**
    * Collects every attribute with the OID across all RDNs in order; matchesName uses the result
    * as its candidate values.
    */
   private static List<ASN1Sequence> findAllAttributes(List<ASN1Sequence> rdnSequence1, byte[] oid) {
      List<ASN1Sequence> seqList = new ArrayList<>();
      Iterator<ASN1Sequence> rdnIterator = rdnSequence1.iterator();

      while (rdnIterator.hasNext()) {
         ASN1Sequence rdnSeq = rdnIterator.next();

         for (int i = 0; i < rdnSeq.size(); i++) {
            ASN1Sequence attSeq = (ASN1Sequence)rdnSeq.get(i);
            ObjectIdentifier foundOid = (ObjectIdentifier)attSeq.get(0);
            if (foundOid.matches(oid)) {
               seqList.add(attSeq);
            }
         }
      }

      return seqList;
   }

   /**
    * Returns the matching attribute sequence itself, not a copy, so putAttribute can overwrite its
    * value in place; null when no attribute matches.
    */
   private static ASN1Sequence findFirstAttribute(List<ASN1Sequence> rdnSequence1, byte[] oid) {
      Iterator<ASN1Sequence> rdnIterator = rdnSequence1.iterator();

      while (rdnIterator.hasNext()) {
         ASN1Sequence rdnSeq = rdnIterator.next();

         for (int i = 0; i < rdnSeq.size(); i++) {
            ASN1Sequence attSeq = (ASN1Sequence)rdnSeq.get(i);
            ObjectIdentifier foundOid = (ObjectIdentifier)attSeq.get(0);
            if (foundOid.matches(oid)) {
               return attSeq;
            }
         }
      }

      return null;
   }

   /**
    * Overwrites the value of the first attribute with this OID, keeping its RDN position, or else
    * appends a new single-attribute RDN at the end of the list. The new value is then added to the
    * index, next to any values already indexed for the OID.
    */
   private final void putAttribute(byte[] oid, ASN1Object value) {
      ASN1Sequence rdnSeq = null;
      ASN1Sequence attSeq = findFirstAttribute(this.rdnSequence, oid);
      if (attSeq != null) {
         attSeq.set(value, 1);
      } else {
         rdnSeq = makeAttribute(oid, value);
         this.rdnSequence.add(rdnSeq);
      }

      this.indexAttribute(oid, value);
   }

   /**
    * Builds a fresh sequence on every call, so the encoding methods see the current rdnSequence,
    * including setter changes.
    */
   private final ASN1Sequence buildSequence() {
      ASN1Sequence seq = new ASN1Sequence(true);

      for (ASN1Sequence rdnSeq : this.rdnSequence) {
         seq.add(rdnSeq);
      }

      return seq;
   }

   /**
    * One CN returns its string; several are joined with commas in stored order, so an encoding
    * with CN=A then CN=B gives "B,A".
    */
   public String getCommonName() {
      int len = this.commonNames.size();
      if (len < 1) {
         return null;
      } else if (len == 1) {
         return this.commonNames.get(0).toString();
      } else {
         StringBuilder sb = new StringBuilder();

         for (ASN1Object item : this.commonNames) {
            if (sb.length() > 0) {
               sb.append(',');
            }

            sb.append(item.toString());
         }

         return sb.toString();
      }
   }

   /**
    * The cached list holds just the new value, while putAttribute overwrites only the first CN
    * attribute in the RDNs.
    */
   public void setCommonName(String commonName) {
      this.commonNames = new ArrayList<>();
      Asn1Ia5Text value = new Asn1Ia5Text(commonName);
      this.commonNames.add(value);
      this.putAttribute(ObjectIdentifier.COMMON_NAME, value);
   }

   /**
    * The first postal code (OID 2.5.4.17) of the name, or null; read from the name index.
    */
   public String getPostalCode() {
      // Builds the key from the encoded OID bytes, the same form indexAttribute stores; an OID
      // never indexed gives null.
      Collection<String> values = this.nameIndex.get(new SortableBytes(ObjectIdentifier.of("2.5.4.17").getEncoded()));
      return values == null || values.isEmpty() ? null : values.iterator().next();
   }

   public String getCountry() {
      // Getters return null when the attribute never appeared, otherwise the value's toString.
      return null != this.country ? this.country.toString() : null;
   }

   /**
    * Like the other single-valued setters, stores one Asn1Ia5Text both in the field and, through
    * putAttribute, in the RDN list, so getter and encoding agree.
    */
   public void setCountry(String country) {
      this.country = new Asn1Ia5Text(country);
      this.putAttribute(ObjectIdentifier.COUNTRY, this.country);
   }

   public String getLocality() {
      return null != this.locality ? this.locality.toString() : null;
   }

   public void setLocality(String locality) {
      this.locality = new Asn1Ia5Text(locality);
      this.putAttribute(ObjectIdentifier.LOCALITY, this.locality);
   }

   public String getState() {
      return null != this.state ? this.state.toString() : null;
   }

   public void setState(String state) {
      this.state = new Asn1Ia5Text(state);
      this.putAttribute(ObjectIdentifier.STATE, this.state);
   }

   public String getStreet() {
      return null != this.street ? this.street.toString() : null;
   }

   public void setStreet(String street) {
      this.street = new Asn1Ia5Text(street);
      this.putAttribute(ObjectIdentifier.STREET, this.street);
   }

   public String getOrganization() {
      return null != this.organization ? this.organization.toString() : null;
   }

   public void setOrganization(String organization) {
      this.organization = new Asn1Ia5Text(organization);
      this.putAttribute(ObjectIdentifier.ORGANIZATION, this.organization);
   }

   public String getOrgUnit() {
      // Reads position 0, where setOrgUnit inserts its value; for a parsed name it is the first OU
      // met.
      return this.orgUnits.isEmpty() ? null : this.orgUnits.get(0).toString();
   }

   public void setOrgUnit(String orgUnit) {
      if (this.orgUnits.isEmpty()) {
         this.orgUnits.add(new Asn1Ia5Text(""));
      }

      this.orgUnits.add(0, new Asn1Ia5Text(orgUnit));
      this.putAttribute(ObjectIdentifier.ORGANIZATIONAL_UNIT, this.orgUnits.get(0));
   }

   public String getEmailAddress() {
      return null != this.emailAddress ? this.emailAddress.toString() : null;
   }

   public void setEmailAddress(String emailAddress) {
      this.emailAddress = new Asn1Ia5Text(emailAddress);
      this.putAttribute(ObjectIdentifier.EMAIL_ADDRESS, this.emailAddress);
   }

   public String getUserId() {
      return null != this.userId ? this.userId.toString() : null;
   }

   public void setUserId(String userId) {
      this.userId = new Asn1Ia5Text(userId);
      this.putAttribute(ObjectIdentifier.USER_ID, this.userId);
   }

   public String getDnQualifier() {
      return null != this.dnQualifier ? this.dnQualifier.toString() : null;
   }

   public void setDnQualifier(String qualifier) {
      this.dnQualifier = new Asn1Ia5Text(qualifier);
      this.putAttribute(ObjectIdentifier.DN_QUALIFIER, this.dnQualifier);
   }

   public String getSerialNumber() {
      return null != this.serialNumber ? this.serialNumber.toString() : null;
   }

   public void setSerialNumber(String serialNumber) {
      this.serialNumber = new Asn1Ia5Text(serialNumber);
      this.putAttribute(ObjectIdentifier.SERIAL_NUMBER, this.serialNumber);
   }

   public String getDomainComponent() {
      return null != this.domainComponent ? this.domainComponent.toString() : null;
   }

   public void setDomainComponent(String domainComponent) {
      this.domainComponent = new Asn1Ia5Text(domainComponent);
      this.putAttribute(ObjectIdentifier.DOMAIN_COMPONENT, this.domainComponent);
   }

   public String getTitle() {
      return null != this.title ? this.title.toString() : null;
   }

   public void setTitle(String title) {
      this.title = new Asn1Ia5Text(title);
      this.putAttribute(ObjectIdentifier.TITLE, this.title);
   }

   public String getSurname() {
      return null != this.surname ? this.surname.toString() : null;
   }

   public String getGivenName() {
      return null != this.givenName ? this.givenName.toString() : null;
   }

   /**
    * Keys by the OID's byte form and appends the value's string, so a repeated OID collects
    * several values in insertion order.
    */
   private final void indexAttribute(byte[] oidBytes, ASN1Object value) {
      SortableBytes oidKey = new SortableBytes(oidBytes);
      this.nameIndex.computeIfAbsent(oidKey, k -> new ArrayList<>()).add(value.toString());
   }

   public NavigableMap<SortableBytes, Collection<String>> getNameIndex() {
      // Returns the field itself, so changes made by callers affect this name.
      return this.nameIndex;
   }

   @Override
   public byte[] getEncoded() {
      return this.buildSequence().getEncoded();
   }

   @Override
   public void encode(OutputStream os) throws IOException {
      this.buildSequence().encode(os);
   }

   @Override
   public long getEncodedLength() {
      return this.buildSequence().getEncodedLength();
   }

   @Override
   public long getContentLength() {
      return this.buildSequence().getContentLength();
   }

   @Override
   public int compareTo(DistinguishedName o) {
      // Orders names by their encodings, compared as byte arrays through ByteArrays.compare.
      byte[] bytes = this.getEncoded();
      byte[] oBytes = o.getEncoded();
      return ByteArrays.compare(bytes, oBytes, false);
   }

   @Override
   public boolean equals(Object obj) {
      // Uses lenient matching, so two textual values of different ASN.1 types are equal when their
      // strings are.
      return this.matchesName(obj, true);
   }

   /**
    * Matches attribute by attribute and ignores RDN order and grouping: each attribute here needs
    * an attribute with the same OID and an equal value somewhere in obj, so {C=DE},{CN=Y} matches
    * {CN=Y},{C=DE}. In lenient mode two textual values compare by toString, otherwise equals on
    * the ASN.1 objects decides. Any exception, such as a failed cast on a malformed RDN, yields
    * false.
    */
   public boolean matchesName(Object obj, boolean lenient) {
      if (!(obj instanceof DistinguishedName)) {
         return false;
      } else {
         try {
            DistinguishedName otherDn = (DistinguishedName)obj;
            int otherCount = 0;
            List<ASN1Sequence> otherRdns = otherDn.rdnSequence;

            for (ASN1Sequence rdn : otherRdns) {
               otherCount += rdn.size();
            }

            int thisCount = 0;

            for (ASN1Sequence rdn : this.rdnSequence) {
               for (int i = 0; i < rdn.size(); i++) {
                  thisCount++;
                  ASN1Sequence attSeq = (ASN1Sequence)rdn.get(i);
                  ObjectIdentifier oid = (ObjectIdentifier)attSeq.get(0);
                  List<ASN1Sequence> matches = findAllAttributes(otherRdns, oid.getEncoded());
                  if (matches.isEmpty()) {
                     return false;
                  }

                  boolean matched = false;

                  for (ASN1Sequence rdnSeq : matches) {
                     ASN1Object firstOtherObj = attSeq.get(1);
                     ASN1Object otherObj = rdnSeq.get(1);
                     if (lenient && firstOtherObj.isTextual() && otherObj.isTextual()) {
                        String firstOtherStr = firstOtherObj.toString();
                        String otherStr = otherObj.toString();
                        if (firstOtherStr.equals(otherStr)) {
                           matched = true;
                           break;
                        }
                     } else if (attSeq.get(1).equals(rdnSeq.get(1))) {
                        matched = true;
                        break;
                     }
                  }

                  if (!matched) {
                     return false;
                  }
               }
            }

            // The count check stops a name from matching a larger name that merely contains all of
            // its attributes.
            return thisCount == otherCount;
         } catch (Exception e) {
            return false;
         }
      }
   }

   @Override
   public int hashCode() {
      // Hashes just one part of the name: the CN string if present, else O, else C; names with
      // none of the three all digest the same empty input and so share one hash.
      Sha1Digest db = new Sha1Digest();
      if (this.getCommonName() != null) {
         db.update(this.getCommonName().getBytes(StandardCharsets.UTF_8));
      } else if (this.getOrganization() != null) {
         db.update(this.getOrganization().getBytes(StandardCharsets.UTF_8));
      } else if (this.getCountry() != null) {
         db.update(this.getCountry().getBytes(StandardCharsets.UTF_8));
      }

      byte[] bytes = db.digest();
      // Packs the first four digest bytes big-endian into the int, masking each with 0xFF so sign
      // extension cannot spill into higher bits.
      return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF;
   }

   public String getStringForm() {
      return this.stringForm;
   }

   /**
    * Builds the title, then either "serial dnQualifier" when both exist or the CN; a CN starting
    * with the title loses that prefix and the whitespace after it, so title "Dr." with CN "Dr. X"
    * gives "Dr. X" rather than "Dr. Dr. X". Returns null when nothing was added.
    */
   public String getDisplayName() {
      String termsOfUse = null;
      StringBuilder sb = new StringBuilder();
      int count = 0;
      if (this.title != null) {
         termsOfUse = this.title.toString();
         sb.append(this.title);
         count++;
      }

      if (this.serialNumber != null && this.dnQualifier != null) {
         if (count > 0) {
            sb.append(" ");
         }

         sb.append(this.serialNumber);
         count++;
         sb.append(" ");
         sb.append(this.dnQualifier);
         count++;
      } else {
         if (count > 0) {
            sb.append(" ");
         }

         String commonName = this.getCommonName();
         if (null != commonName) {
            if (null != termsOfUse && commonName.startsWith(termsOfUse)) {
               sb.append(TextUtil.trimStart(commonName.substring(termsOfUse.length())));
            } else {
               sb.append(commonName);
            }

            count++;
         }
      }

      return count < 1 ? null : sb.toString();
   }

   /**
    * Same title and CN handling as getDisplayName; multiline adds O and then the first OU, the OU
    * only when O exists and differs from it, all joined by ", ", so CN Y, O X, OU Z gives "Y, X,
    * Z". Country is used only when nothing else was written, and with no parts at all the result
    * is an empty string, not null.
    */
   public String format(boolean multiline) {
      String termsOfUse = null;
      StringBuilder sb = new StringBuilder();
      int count = 0;
      if (this.title != null) {
         termsOfUse = this.title.toString();
         sb.append(this.title);
         count++;
      }

      String commonName = this.getCommonName();
      if (commonName != null) {
         if (count > 0) {
            sb.append(" ");
         }

         if (null != termsOfUse && commonName.startsWith(termsOfUse)) {
            sb.append(TextUtil.trimStart(commonName.substring(termsOfUse.length())));
         } else {
            sb.append(commonName);
         }

         count++;
      }

      if (multiline) {
         if (this.organization != null) {
            if (count > 0) {
               sb.append(", ");
            }

            sb.append(this.organization);
            count++;
         }

         if (!this.orgUnits.isEmpty()) {
            Object orgUnit = this.orgUnits.get(0);
            if (null != orgUnit && null != this.organization && !orgUnit.toString().equals(this.organization.toString())) {
               if (count > 0) {
                  sb.append(", ");
               }

               sb.append(orgUnit);
               count++;
            }
         }
      }

      if (count < 1 && this.country != null) {
         sb.append(this.country);
      }

      return sb.toString();
   }

   public String toFullString() {
      return this.format(true);
   }

   @Override
   public String toDisplayString(String indent, boolean isArray) throws ParseException {
      return this.formatWith(indent, isArray, "{", "}", "\n", true, true);
   }

   /**
    * Writes each attribute as "oid = value" in encoded RDN order between the delimiters. With
    * newLineAfter every attribute is followed by newLine; without it newLine appears only between
    * attributes of the same RDN.
    */
   public String formatWith(
      String indent, boolean isArray, String beginArrayDelimiter, String endArrayDelimiter, String newLine, boolean multi, boolean newLineAfter
   ) throws ParseException {
      this.buildSequence();
      String infoIndent = indent + "    ";
      StringBuilder buf = new StringBuilder();
      if (isArray) {
         buf.append(indent);
      }

      if (beginArrayDelimiter != null) {
         buf.append(beginArrayDelimiter);
      }

      if (multi) {
         buf.append(newLine);
      }

      for (ASN1Sequence rdnSeq : this.rdnSequence) {
         for (int i = 0; i < rdnSeq.size(); i++) {
            ASN1Sequence attSeq = (ASN1Sequence)rdnSeq.get(i);
            ObjectIdentifier oid = (ObjectIdentifier)attSeq.get(0);
            ASN1Object value = attSeq.get(1);
            String valueAsString;
            // Attributes with this OID must hold an Asn1Time value.
            if (oid.matches(ObjectIdentifier.NULL_TAG_ATTRIBUTE)) {
               valueAsString = ((Asn1Time)value).toDisplayString(infoIndent, false);
            } else {
               valueAsString = value.toDisplayString(infoIndent, false);
            }

            buf.append(oid.toDisplayString(infoIndent, true));
            buf.append(" = ");
            buf.append(valueAsString);
            if (newLineAfter) {
               buf.append(newLine);
            } else if (i < rdnSeq.size() - 1) {
               buf.append(newLine);
            }
         }
      }

      // The closing delimiter is preceded by indent even when isArray is false.
      buf.append(indent);

      if (endArrayDelimiter != null) {
         buf.append(endArrayDelimiter);
      }

      return buf.toString();
   }
}
