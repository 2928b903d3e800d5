/*
 * Holds one filter as a raw string value with a type and an operator. Whichever setter runs last,
 * the pair is checked through type.isInvalidOperator as soon as both are known. getTypedValue
 * leaves parsing of the string to the type.
 */
package welroren.secsignerext;

import java.util.Objects;

public class FilterDto {

    private String value;
    private FilterType type;
    private Operator operator;

    public String getValue() { return value; }
    /**
     * Requires a type to be set; with a null type this throws NullPointerException.
     */
    public Object getTypedValue() { return type.parseValue(value); }
    public void setValue(String value) { this.value = value; }

    public FilterType getType() { return type; }
    public Operator getOperator() { return operator; }

    public void setType( FilterType type )
    {
        // A null type is accepted unchecked and clears the field. If the operator was set first
        // and the new type rejects it, this throws and the old type stays in place.
        if ( type != null && operator != null )
            if ( type.isInvalidOperator( operator ) )
                throw new IllegalArgumentException( "Operator " + operator + " not allowed for type " + type );

        this.type = type;
    }

    /**
     * The operator is checked only when a type is already set. Setting the operator first skips
     * the check here, and setType checks it instead.
     */
    public void setOperator(Operator operator) {
        if ( type != null )
            if ( type.isInvalidOperator( operator ) )
                throw new IllegalArgumentException( "Operator " + operator + " not allowed for type " + type );

        this.operator = operator;
    }

    @Override
    public String toString() {
        return "FilterDto{" +
                "value='" + value + '\'' +
                ", type=" + type +
                ", operator=" + operator +
                '}';
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;
        FilterDto filterDto = (FilterDto) o;
        // Value uses Objects.equals, so two null values match, while type and operator are
        // compared by reference. hashCode uses the same three fields.
        return Objects.equals( value, filterDto.value ) &&
                type == filterDto.type &&
                operator == filterDto.operator;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( value, type, operator );
    }
}
