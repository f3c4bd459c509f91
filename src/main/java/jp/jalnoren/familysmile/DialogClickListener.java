/*
 * Dialog button handler whose action depends on kind, and the type of target is tied to that kind.
 * Kind 0 expects a MainActivity; it opens the start page, checks the foreground app and finishes
 * the activity. Kind 1 and every other kind expect a SubscribeAuthTask and start a fresh copy with
 * the same activity, term id and callback. The copies differ only in their last argument: 0 for
 * kind 1, 1 otherwise.
 */
package jp.jalnoren.familysmile;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    final Object target;

    public DialogClickListener(final int argKind, final Object argTarget) {
        this.kind = argKind;
        this.target = argTarget;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        switch (kind) {

            case 1:
                // A new task is built because an AsyncTask instance can execute only once.
                new SubscribeAuthTask(((SubscribeAuthTask) target).activity, ((SubscribeAuthTask) target).termId, ((SubscribeAuthTask) target).observerCallback, 0).execute(new Void[0]);
                break;

            default:
                new SubscribeAuthTask(((SubscribeAuthTask) target).activity, ((SubscribeAuthTask) target).termId, ((SubscribeAuthTask) target).observerCallback, 1).execute(new Void[0]);
                break;

            case 0:
                final MainActivity tgt = (MainActivity) target;
                tgt.openStartPage(null, false);
                tgt.checkForegroundApp(true);
                tgt.finish();
                break;

        }
    }
}
