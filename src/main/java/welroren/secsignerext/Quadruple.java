/*
 * Holds four values of independent types so that a method can return them together; each field is
 * set once in the constructor and only read through its getter, so the references never change
 * after construction.
 */
package welroren.secsignerext;

/**
 * Four values returned together.
 */
public class Quadruple<A, B, C, D> {

    private final A first;

    private final B second;

    private final C third;

    private final D fourth;

    public Quadruple(A first, B second, C third, D fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public C getThird() {
        return third;
    }

    public D getFourth() {
        return fourth;
    }
}
