/*
 * Base result: the HTTP code and a success flag that starts false.
 */
package filter.model;

public class HttpResult {
    public int responseCode;
    public boolean success = false;
}
