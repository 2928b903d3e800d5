/*
 * Wraps an ASN.1 sequence holding a pair of certificates and parses it only when needed. The
 * constructor just stores the sequence and marks it unparsed. The first call to getForward or
 * getReverse runs parseEntries, which fills both certificates at once. The encoding and length
 * methods pass straight through to the stored sequence, so they never trigger parsing.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

public class CrossCertificatePair extends ASN1Object implements ASN1Encodable
{

   // Constructor for CrossCertificatePair from ASN1Sequence.
   //
   public CrossCertificatePair( ASN1Sequence seq )
   {
      sequence_ = seq;
      needsParsing_ = true;
   }


   // Reads the forward certificate from tag 0 and the reverse certificate from tag 1.
   public void parseEntries() throws ParseException
   {
      // Each element is cast to a tagged object, so an untagged element throws a
      // ClassCastException. Tags other than 0 and 1 are skipped. A tag that is absent leaves its
      // certificate null, and a repeated tag overwrites the earlier one.
      for( int i = 0; i < getEntryCount(); i++ ) {
         ASN1TaggedObject taggedObject = (ASN1TaggedObject)sequence_.get( i );
         switch( taggedObject.getTagNo() ) {
            case 0:
               forward_ = new Certificate2( (ASN1Sequence)taggedObject.getObject() );
               break;
            case 1:
               reverse_ = new Certificate2( (ASN1Sequence)taggedObject.getObject() );
               break;
         }
      }
      // This is cleared only after every entry has been read. If parsing throws, the flag stays
      // set and the next getter call parses again.
      needsParsing_ = false;
   }

   public Certificate2 getForward() throws ParseException
   {
      if( needsParsing_ ) parseEntries();
      return forward_;
   }

   public Certificate2 getReverse() throws ParseException
   {
      if( needsParsing_ ) parseEntries();
      return reverse_;
   }

   public int getEntryCount()
   {
      return sequence_.size();
   }

   @Override
   public byte[] getEncoded()  {
      return sequence_.getEncoded();
   }


   @Override
   public void encode( OutputStream out ) throws IOException
   {
      sequence_.encode( out );
   }


   @Override
   public long getEncodedLength()
   {
      return sequence_.getEncodedLength();
   }

   @Override
   public long getContentLength()
   {
      return sequence_.getContentLength();
   }

   @Override
   public String toDisplayString( String indent, boolean indentFirst ) throws ParseException
   {
      String innerIndent = indent + "    ";
      StringBuilder buffer = new StringBuilder();
      if( indentFirst ) buffer.append(indent);
      buffer.append( "{\n" );
      // Calling getForward here may parse the sequence. A half that is absent is left out of the
      // display, so a pair holding only tag 1 shows just the reverse block.
      if( getForward() != null ) {
         buffer.append( innerIndent+"[forward]\n" );
         buffer.append( getForward().toDisplayString( innerIndent, true ) + '\n' );
      }
      if( getReverse() != null ) {
         buffer.append( innerIndent+"[reverse]\n" );
         buffer.append( getReverse().toDisplayString( innerIndent, true ) + '\n' );
      }
      buffer.append( indent );
      buffer.append( "}" );
      return buffer.toString();
   }

   // Member variables
   //
   private ASN1Sequence sequence_;
   private Certificate2 forward_;
   private Certificate2 reverse_;
   private boolean needsParsing_;

}
