import java.util.Hashtable;
import java.util.Vector;

/**
 * A text resource in groups: a line "[name]" starts a group, and each line after it, up to the
 * next group, is one entry of that group.
 */
public final class LangFile {
	public Hashtable entries = new Hashtable();

	public LangFile(String name) throws Exception {
		// Names are made absolute: "lang/en.txt" becomes "/lang/en.txt".
		if (0 != name.indexOf('/'))
			name = "/" + name;

		final byte[] data = GameScreen.readResource(name);
		if (null == data)
			throw new Exception("no resource " + name);

		final String text = new String(data, "UTF-8");
		Vector group = null;
		int start = 0;

		// Lines before the first group are dropped. A blank line inside a group stays as an empty
		// entry. A final line break adds no entry.
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (-1 == end)
				end = text.length();

			String line = text.substring(start, end);
			// This also reads files with CRLF line ends.
			if (line.endsWith("\r"))
				line = line.substring(0, line.length() - 1);

			if (line.startsWith("[") && line.endsWith("]")) {
				group = new Vector();
				// A group name that appears twice keeps only its last group.
				this.entries.put(line.substring(1, line.length() - 1), group);
			} else if (null != group) {
				group.addElement(line);
			}

			start = end + 1;
		}
	}

	public final boolean hasKey(final String group) {
		return this.entries.containsKey(group);
	}

	// A group the file does not hold gives null.
	public final String[] getArray(final String group) {
		final Vector lines = (Vector) this.entries.get(group);
		if (null == lines)
			return null;

		final String[] array = new String[lines.size()];
		// The caller gets a copy, so changing it leaves the file's entries alone.
		lines.copyInto(array);

		return array;
	}

	public final void release() {
		// After this, getArray gives null for every group.
		this.entries.clear();
	}
}
