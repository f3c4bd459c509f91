package connection;

// ==========================================================================
final class BooleanMessageCallback
implements BooleanCallback {

    private final TerminateClickListener owner;

    BooleanMessageCallback(final TerminateClickListener owner) {

        this.owner = owner;
    }

    // ----------------------------------------------------------------------
    // リザルト
    // ----------------------------------------------------------------------
    @Override
    public final void
    onResult(boolean result) {

        final TerminateClickListener owner = this.owner;

        owner.handler.sendMessage(owner.handler.obtainMessage(1, Boolean.valueOf(result)));
    }
}
