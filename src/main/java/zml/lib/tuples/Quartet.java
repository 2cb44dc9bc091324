/*
 * A mutable holder of four values. Setters exist only for the first three, so value3 is fixed at
 * construction. DataFrame.constructArrays returns a Quartet whose fourth value the tests read as
 * the kept attribute indices.
 */
package zml.lib.tuples;

/**
 * A tuple of four values; the setters change this tuple in place and return it.
 */
public class Quartet<A, B, C, D> {

	private A value0;
	private B value1;
	private C value2;
	private D value3;

	public Quartet(A value0, B value1, C value2, D value3) {
		this.value0 = value0;
		this.value1 = value1;
		this.value2 = value2;
		this.value3 = value3;
	}

	public A getValue0() {
		return value0;
	}

	public B getValue1() {
		return value1;
	}

	public C getValue2() {
		return value2;
	}

	public D getValue3() {
		return value3;
	}

	public Quartet<A, B, C, D> setValue0(A value0) {
		this.value0 = value0;
		return this;
	}

	public Quartet<A, B, C, D> setValue1(B value1) {
		this.value1 = value1;
		return this;
	}

	public Quartet<A, B, C, D> setValue2(C value2) {
		this.value2 = value2;
		return this;
	}
}
