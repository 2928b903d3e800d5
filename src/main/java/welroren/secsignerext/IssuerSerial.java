/*
 * Pairs an issuer name with optional serial bytes to serve as an equality and hash key. The hash
 * is fixed at construction: the issuer's hashCode, XORed with the serial's when a serial is given.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class IssuerSerial {
   private DistinguishedName issuer;
   private BinaryValue serial;
   private int hash;
   
   public IssuerSerial(@NotNull DistinguishedName issuer, byte [] serial) {
      Objects.requireNonNull(issuer, "Issuer null");
      this.issuer = issuer;
      this.hash = issuer.hashCode();
      if (null != serial) {
         this.serial = new BinaryValue(serial);
         this.hash ^= this.serial.hashCode();
      }

   }

   @Override
   public boolean equals(Object obj1) {
      if (!(obj1 instanceof IssuerSerial)) {
         return false;
      } else {
         IssuerSerial obj = (IssuerSerial)obj1;
         if (!obj.issuer.equals(this.issuer)) {
            return false;
         } else if ((obj.serial == null) == (this.serial == null)) {
            return null != this.serial ? this.serial.equals(obj.serial) : true;
         } else {
            return false;
         }
      }
   }

   @Override
   public int hashCode() {
      return this.hash;
   }
}
