/*
 * Sends a batch of commands to one shell through its standard input, then returns the exit code
 * and, on request, both output streams as text.
 */
package app.root;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Runs commands in one su shell (sh when not root), each followed by a newline, then "exit".
 */
public final class RootShell {

	public static CommandResult exec(String[] commands, boolean isRoot,
			boolean isNeedResultMsg) {
		try {
			Process process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
			OutputStream os = process.getOutputStream();
			for (String command : commands) {
				os.write((command + "\n").getBytes());
			}
			os.write("exit\n".getBytes());
			os.close();
			// Output is read to its end, then the error stream, and only then is the exit code
			// awaited; without isNeedResultMsg both texts stay null.
			String stdout = isNeedResultMsg ? read(process.getInputStream()) : null;
			String stderr = isNeedResultMsg ? read(process.getErrorStream()) : null;
			return new CommandResult(process.waitFor(), stdout, stderr);
		} catch (Exception e) {
			// The shell could not be started or fed: a non-zero code, so callers report failure.
			return new CommandResult(-1, null, e.getMessage());
		}
	}

	private static String read(InputStream in) throws java.io.IOException {
		StringBuilder text = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		for (String line; (line = reader.readLine()) != null;) {
			// The last line gets a newline too, so non-empty output always ends in one.
			text.append(line).append('\n');
		}
		return text.toString();
	}
}
