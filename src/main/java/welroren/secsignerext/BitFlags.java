package welroren.secsignerext;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

public final class BitFlags {
    
    /**
     * Creates a bit flags instance from a list of Flags.
     * 
     * @param flags a set of flags
     * 
     * @return a bit flags instance
     */
    public static <E extends BitFlag> PdfInteger toFlags(Set<E> flags) {
        // An empty set gives 0. Flags sharing a bit simply merge through OR.
        return PdfInteger.valueOf(flags.stream()
            .mapToInt(BitFlag::getFlag)
            .reduce(0, (x,y) -> x | y));
    }
    
    /**
     * Returns the enum constants whose bit is set in the given flags value.
     * 
     * @param <E> the BitFlag enum type
     * @param type enum type
     * @param pInt a flags value
     * @return the set of flags contained in pInt
     */
    public static <E extends Enum<E> & BitFlag>
        EnumSet<E> fromFlags(Class<E> type, PdfInteger pInt) {
        
            final int flags = pInt.intValue();
            
            // A constant is included if any of its bits is set. Bits that match no constant are
            // dropped.
            return Arrays.stream(type.getEnumConstants())
            .filter(v -> (v.getFlag() & flags) != 0)
            .collect(Collectors.toCollection(() -> EnumSet.noneOf(type)));
    }
    
    /**
     * Set a bit of a given flag instance.
     * @param <E> the BitFlag type
     * @param type
     * @param flags
     * @param flag a bit flag to be added
     * @return flags plus flag
     */
    public static <E extends Enum<E> & BitFlag>
        PdfInteger withFlag(Class<E> type, PdfInteger flags, E flag) {
            
            // Rebuilding from the enum set drops unknown bits. For example, 9 with only position 1
            // known, plus position 2, returns 3.
            final Set<E> current = fromFlags(type, flags);
            
            current.add(flag);
            
            return toFlags(current);
    }
    
}
