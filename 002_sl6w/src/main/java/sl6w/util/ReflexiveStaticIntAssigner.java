/*
 * A NameListener that treats each name as a public static int field of one class and sets it,
 * through reflection, to the value parsed as an int. A name NAME_N for which the class has no
 * field sets element N-1 of its static int[] NAME instead. Names or values that fit neither are
 * reported on System.err and change nothing.
 */
package sl6w.util;

import java.lang.reflect.Array;

public class ReflexiveStaticIntAssigner implements NameListener {

	Class target;

	public ReflexiveStaticIntAssigner(Class target) {
		this.target = target;
	}

	public void nameEncountered(String name, String value) {
		try {
			int v = Integer.parseInt(value.trim());
			try {
				target.getField(name).setInt(null, v);
			} catch (NoSuchFieldException e) {
				int cut = name.lastIndexOf('_');
				if (cut < 0) throw e;
				Array.setInt(target.getField(name.substring(0, cut)).get(null),
						Integer.parseInt(name.substring(cut + 1)) - 1, v);
			}
		} catch (Exception e) {
			System.err.println("Unable to assign " + name + " = " + value + ": " + e);
		}
	}
}
