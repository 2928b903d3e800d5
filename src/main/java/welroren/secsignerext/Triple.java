/*
 * Immutable holder for three values of any types, each readable either as a public final field or
 * through its getter.
 */
package welroren.secsignerext;

/**
 * Three values handed around together.
 */
public final class Triple<A, B, C> {

	public final A first;

	public final B second;

	public final C third;

	/**
	 * Private so that instances come only from of, which infers the type arguments.
	 */
	private Triple(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public static <A, B, C> Triple<A, B, C> of(A first, B second, C third) {
		return new Triple<>(first, second, third);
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
}
