/*
 * Single-method callback that receives one boolean outcome.
 */
package connection;

// ==========================================================================
public interface BooleanCallback {

    void onResult(boolean result);
}
