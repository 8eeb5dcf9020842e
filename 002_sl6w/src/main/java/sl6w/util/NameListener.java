/*
 * Told by a NameParser of each registered name that a parsed line sets, with its value.
 */
package sl6w.util;

public interface NameListener {
	public void nameEncountered(String name, String value);
}
