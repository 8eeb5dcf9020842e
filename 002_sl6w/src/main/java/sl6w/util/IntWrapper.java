/*
 * A mutable int shared by reference, so one object can change a count another one reads.
 */
package sl6w.util;

public class IntWrapper {

	private volatile int value;

	public IntWrapper(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
