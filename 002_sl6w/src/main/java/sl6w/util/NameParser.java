/*
 * Reads "NAME VALUE" lines and tells the listener registered for each name of the value set.
 * Blank lines and lines starting with # are skipped, and unregistered names are ignored.
 */
package sl6w.util;

import java.util.ArrayList;
import java.util.HashMap;

public class NameParser {

	HashMap listeners = new HashMap();

	public void registerName(String name, NameListener listener) {
		listeners.put(name, listener);
	}

	/** lines holds Strings; the value is the rest of the line after the name and whitespace. */
	public void parseFile(ArrayList lines) {
		for (int i = 0; i < lines.size(); i++) {
			String line = ((String) lines.get(i)).trim();
			if (line.length() == 0 || line.startsWith("#")) continue;
			String[] parts = line.split("\\s+", 2);
			NameListener l = (NameListener) listeners.get(parts[0]);
			if (l != null && parts.length == 2) l.nameEncountered(parts[0], parts[1]);
		}
	}
}
