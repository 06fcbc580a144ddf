/*
 * Holds an exit code with output and error text; MainActivity treats any nonzero exitCode as a
 * failed command.
 */
package app.root;

public final class CommandResult {
    public int exitCode;
    public String stdout;
    public String stderr;
    public CommandResult(int exitCode, String stdout, String stderr) {
        this.exitCode = exitCode;
        this.stdout = stdout;
        this.stderr = stderr;
    }
}
