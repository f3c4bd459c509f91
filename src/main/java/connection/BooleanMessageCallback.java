/*
 * Adapts BooleanCallback to the owner's handler: each result becomes a message with what 1 and a
 * Boolean obj, so it is handled on that handler's thread, not the caller's.
 */
package connection;

// ==========================================================================
final class BooleanMessageCallback
implements BooleanCallback {

    private final ApiClientOwner owner;

    BooleanMessageCallback(final ApiClientOwner owner) {

        this.owner = owner;
    }

    // ----------------------------------------------------------------------
    // リザルト
    // ----------------------------------------------------------------------
    @Override
    public final void
    onResult(boolean result) {

        final ApiClientOwner owner = this.owner;

        // Boolean.valueOf returns the shared TRUE or FALSE instance, so no new Boolean is made per
        // result.
        owner.handler.sendMessage(owner.handler.obtainMessage(1, Boolean.valueOf(result)));
    }
}
