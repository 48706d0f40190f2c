package dravetro.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads answers of the command line tools from standard input.
 */
class InputTools {
	private static InputStream in;
	private static BufferedReader reader;

	/**
	 * Prints the prompt and reads a line; <code>null</code> at the end of input.
	 */
	static String readString(String prompt) {
		System.out.print(prompt);
		System.out.flush();
		if (in != System.in) {
			in = System.in;
			reader = new BufferedReader(new InputStreamReader(in));
		}
		try {
			return reader.readLine();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Prints the prompt and reads a number, asking again on other text; 0 at the end of input.
	 */
	static int readInteger(String prompt) {
		while (true) {
			String line = readString(prompt);
			if (line == null)
				return 0;
			try {
				return Integer.parseInt(line.trim());
			} catch (NumberFormatException e) {
				System.out.println("not a number: " + line); //$NON-NLS-1$
			}
		}
	}
}
