/*
 * Mutable bean pairing a Long key with a Double value, plus a label and an owner id.
 */
package welroren.secsignerext;

public class PortfolioKeyValue {
    private Long key;
    private Double value;
    private String label;
    private Long ownerId;

    public PortfolioKeyValue() {
    }

    public Long getKey() {
        return key;
    }

    /**
     * Builds a new pair on each call; key or value may be null while unset.
     */
    public Pair<Long, Double> toPair() {
        return new Pair<>(key, value);
    }

    public void setKey(Long key) {
        this.key = key;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

}
