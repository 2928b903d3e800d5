package welroren.secsignerext;

/**
 * Interface zur Entgegennahme von Long- und String-Werten.
 */
public interface ValueSink {
    
    /**
     * accepts Long Values
     * @param value 
     */
    public void accept(Long value);
    
    /**
     * accepts String Values
     * @param value 
     */
    public void accept(String value);
    
}
