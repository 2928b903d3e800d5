package welroren.secsignerext;

/**
 * getFlag is computed from the 1 based getPosition
 *
 */
@FunctionalInterface
public interface BitFlag {
    
    /**
     * a 1 based position
     * 
     * @return the 1 based position of the bit/flag
     */
    int getPosition();
    
    /**
     * @return a value having bit i = 1 iff getPosition() = i
     */
    default int getFlag() {
        final int pos = this.getPosition();
        // Positions start at 1, so 0 or negative values have no bit.
        if (pos < 1) {
            throw new IllegalStateException("Position is negative or zero");
        }
        // Position 1 gives 1 and position 3 gives 4. Position 32 gives the sign bit.
        return 1 << (pos - 1);
    }
    
}
