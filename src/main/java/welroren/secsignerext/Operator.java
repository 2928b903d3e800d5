package welroren.secsignerext;

/**
 * The comparison of an archive search filter, by the symbol the request names it with, and its
 * query operator code (see {@link Entity#addCondition(String, int, Object)}).
 */
public enum Operator {

    EQUAL("=", Entity.EQUAL),
    NOT_EQUAL("!=", Entity.NOT_EQUAL),
    LESS("<", Entity.LESS),
    LESS_EQUAL("<=", Entity.LESS_EQUAL),
    GREATER(">", Entity.GREATER),
    GREATER_EQUAL(">=", Entity.GREATER_EQUAL);

    private final String symbol;
    private final int sqlType;

    Operator(String symbol, int sqlType) {
        this.symbol = symbol;
        this.sqlType = sqlType;
    }

    public int getSqlType() {
        return sqlType;
    }

    /** @return the operator of the symbol; an unknown one throws IllegalArgumentException */
    public static Operator fromSymbol(String symbol) {
        for (Operator operator : values()) {
            if (operator.symbol.equals(symbol)) {
                return operator;
            }
        }
        throw new IllegalArgumentException("Unknown filter operator: " + symbol);
    }
}
