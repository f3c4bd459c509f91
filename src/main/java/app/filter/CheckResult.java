/*
 * Outcome of one category check: the HTTP code, a success flag, and the parsed status and judge
 * strings.
 */
package app.filter;

public final class CheckResult {
    public String judge;
    public boolean success;
    public String status;
    public int statusCode;
}
