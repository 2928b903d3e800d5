package welroren.secsignerext;

import java.util.Comparator;
import java.util.Objects;

public class VersionComparator
  implements Comparator<String>
{
  @Override
  public int compare(String a, String b) {
    
    Objects.requireNonNull(a, "Version A to compare is null.");
    Objects.requireNonNull(b, "Version B to compare is null.");
    
    // Parts are split on literal dots. Missing trailing parts count as 0, so "1.2" equals "1.2.0",
    // and "1.10" is greater than "1.9".
    String[] vals1 = a.split("\\.");
    String[] vals2 = b.split("\\.");
    
    int i = 0;
    
    // check parts as long as equal ...
    
    while(i<vals1.length||i<vals2.length)
    {
      final boolean a_to_short = vals1.length<=i;
      final boolean b_to_short = vals2.length<=i;
      
      final String vPartA = (a_to_short) ? "0" : vals1[i]; 
      final String vPartB = (b_to_short) ? "0" : vals2[i];
      
      final int partA, partB;
         
      try {
        partA = Integer.parseInt(vPartA);
      } catch (Exception e) {
        Logger.error(e,
          "Cannot compare the version numbers '"+a+"' and '"+b+"' since "+
          "they contain the non integer values '"+vPartA+"'.");
        // A non-numeric or empty part in A makes A the smaller version. A is checked first, so
        // this also holds if B is non-numeric too.
        return -1;
      }
      
      try {
        partB = Integer.parseInt(vPartB);
      } catch (Exception e) {
        Logger.error(e, 
          "Cannot compare the version numbers '"+a+"' and '"+b+"' since "+
          "they contain the non integer values '"+vPartB+"'.");
        // A non-numeric or empty part in B only makes B smaller when A's part parsed.
        return 1;
      }
      
      // check part of first version if A in fact is the greater:
      
      if (partA>partB) return 1;
      
      // check part of first other if B is in fact the greater version:
      
      if (partA<partB) return -1;
      
      // fall through to check if both versions are equal.
      
      if (a_to_short&&b_to_short) return 0;
      
      i+=1;
      
    }
    
    return 0;
    
  }
  
}
