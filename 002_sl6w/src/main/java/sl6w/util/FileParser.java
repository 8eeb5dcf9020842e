/*
 * Reads a text file into a list of its lines.
 */
package sl6w.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class FileParser {

	/** Returns an ArrayList of the file's lines (String); a missing file throws IOException. */
	public static ArrayList fileToLines(String fileName) throws IOException {
		ArrayList lines = new ArrayList();
		BufferedReader in = new BufferedReader(new FileReader(fileName));
		try {
			for (String line; (line = in.readLine()) != null;) lines.add(line);
		} finally {
			in.close();
		}
		return lines;
	}
}
