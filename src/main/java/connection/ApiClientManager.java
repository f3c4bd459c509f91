/*
 * Coordinates queued API calls for an ApiClientOwner, using the owner's Handler, Context and
 * availability checker. Each public method first runs HandlerChecks.checkHandlerThread on the
 * owner's handler, so those methods read or change the pending queue and connected flag only after
 * that check. failAll is the drain point: resume, when connected, cancels messages 11 and 9,
 * clears the flag, picks a failure Status and passes it to failAll. clearKeyUnlockEnable drops a
 * FeatureKey from the watcher list, cancels that key's messages 15 and 16 and fails calls with
 * MissingFeatureException, while checkKey rejects a watched key when not connected.
 */
package connection;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import apiutil.ApiUtil;
import apiutil.MissingFeatureException;
import checks.HandlerChecks;

// ==========================================================================
public final class ApiClientManager {

    /**
     * Source of the Handler, Context and availability checker used below; every thread check and
     * message removal in this class goes through its handler.
     */
    final ApiClientOwner host;

    /**
     * Cleared by resume once its messages are cancelled; connect and resume branch on it, and
     * checkKey throws for a watched key while it is false.
     */
    private boolean connected;

    /**
     * Raw queue of PendingCall objects; failAll notifies them in order and then empties it, and
     * clearKeyUnlockEnable removes entries from it.
     */
    private final LinkedList pendingCalls;

    /**
     * Holds FeatureKey entries; clearKeyUnlockEnable uses the boolean from remove to decide
     * whether any cleanup runs.
     */
    private final ArrayList watchers;

    // ----------------------------------------------------------------------
    // コンストラクタ
    // ----------------------------------------------------------------------
    public
    ApiClientManager(final ApiClientOwner host, final ApiUtil api_util) {

        this.pendingCalls = new LinkedList();

        new HashSet();
        new HashMap();

        this.watchers = new ArrayList();

        this.host = host;

        host.handler.getLooper();

        // Calling getClass dereferences api_util, so a null argument fails here with
        // NullPointerException before the helper call.
        api_util.getClass();

        ApiUtil.unsupported();

        throw null;
    }

    // ----------------------------------------------------------------------
    // ハンドラースレッド確認
    // ----------------------------------------------------------------------
    static void
    assertOnLooper(final ApiClientManager api_client_manager) {

        // Static form of the thread check that takes the manager as an argument instead of using
        // this.
        HandlerChecks.checkHandlerThread(api_client_manager.host.handler);

        throw null;
    }

    // ----------------------------------------------------------------------
    // キーチェック
    // ----------------------------------------------------------------------
    static void
    checkKey(final ApiClientManager api_client_manager, final FeatureKey feature_key) {

        // Both conditions must hold to throw: a watched key while disconnected throws, while an
        // unwatched key, or any key once connected, returns normally.
        if (api_client_manager.watchers.contains(feature_key) &&
            (!api_client_manager.connected)) {

            throw null;
        }
    }

    // ----------------------------------------------------------------------
    // キー削除
    // ----------------------------------------------------------------------
    static void
    clearKeyUnlockEnable(final ApiClientManager api_client_manager, final FeatureKey feature_key) {

        // List.remove(Object) matches through FeatureKey.equals and returns true only when an
        // entry was removed, so nothing below runs for a key not in the list.
        if (api_client_manager.watchers.remove(feature_key)) {

            final ApiClientOwner    host = api_client_manager.host;

            // Queued messages with what 15 or 16 whose obj is this key are cancelled before the
            // queued calls are failed.
            host.handler.removeMessages(15, feature_key);
            host.handler.removeMessages(16, feature_key);

            final LinkedList                pending_calls = api_client_manager.pendingCalls;

            final ArrayList                 calls = new ArrayList(pending_calls.size());

            // Matches are not removed inside this loop, because removing from a LinkedList during
            // for-each iteration would throw ConcurrentModificationException; removal happens in
            // the second loop.
            for (final Object call : pending_calls) {

                if (call instanceof ThrowingPendingCall) {

                    final ThrowingPendingCall   throwing_pending_call = (ThrowingPendingCall) call;

                    throwing_pending_call.getClass();

                    throw null;
                }
            }

            // Each call leaves the queue before it is told of the failure, so a callback that
            // looks at the queue no longer finds itself there.
            for (final PendingCall call : (ArrayList<PendingCall>) calls) {

                pending_calls.remove(call);
                // The exception carries a null feature, so its message reads "Missing null".
                call.deliverException(new MissingFeatureException(null));
            }
        }
    }

    // ----------------------------------------------------------------------
    // 接続
    // ----------------------------------------------------------------------
    public final void
    connect() {

        final ApiClientOwner    host = this.host;

        // The thread check runs before the connected flag is read.
        HandlerChecks.checkHandlerThread(host.handler);

        // When not connected the method just returns after the check.
        if (this.connected) {

            HandlerChecks.checkHandlerThread(host.handler);

            throw null;
        }
    }

    // ----------------------------------------------------------------------
    // 再開
    // ----------------------------------------------------------------------
    public final void
    resume() {

        final ApiClientOwner    host = this.host;

        HandlerChecks.checkHandlerThread(host.handler);

        // When not connected, resume does nothing beyond the thread check.
        if (this.connected) {

            if (this.connected) {

                // A null obj matches any message with that what, so every queued message 11 and 9
                // is cancelled before the flag is cleared.
                host.handler.removeMessages(11, null);
                host.handler.removeMessages(9, null);
                this.connected = false;
            }

            final Status    status;

            // A result of 18 selects the Play services update message and any other result, for
            // example 0, selects the unknown-error one; both statuses carry code 8.
            if (18 == host.availability.isGooglePlayServicesAvailable(host.context, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE)) {

                status = new Status(8, "Connection timed out while waiting for Google Play services update to complete.");

            } else {
                status = new Status(8, "API failed to connect while resuming due to an unknown error.");
            }

            // failAll repeats the thread check, then gives this status to each queued call and
            // empties the queue.
            failAll(status);

            throw null;
        }
    }

    // ----------------------------------------------------------------------
    // スレッド確認
    // ----------------------------------------------------------------------
    public final void
    verifyThread() {

        // Performs only the handler thread check and changes no state.
        HandlerChecks.checkHandlerThread(this.host.handler);
    }

    // ----------------------------------------------------------------------
    // 再接続
    // ----------------------------------------------------------------------
    public final void
    reconnect() {

        HandlerChecks.checkHandlerThread(this.host.handler);

        throw null;
    }

    // ----------------------------------------------------------------------
    // 保留中の呼び出しへのステータス通知
    // ----------------------------------------------------------------------
    public final void
    failAll(final Status status) {

        HandlerChecks.checkHandlerThread(this.host.handler);

        final LinkedList    pending_calls = this.pendingCalls;

        final Iterator      iterator = pending_calls.iterator();

        // Calls get the status in queue order, and the queue is cleared only after all have been
        // notified, so a deliverStatus that throws leaves every call still queued.
        while (iterator.hasNext()) {
            ((PendingCall) iterator.next()).deliverStatus(status);
        }

        pending_calls.clear();
    }
}
