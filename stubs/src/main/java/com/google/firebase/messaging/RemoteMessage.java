// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage: a push message's data map.
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    /** The message's key/value payload. */
    public Map<String, String> getData() {
        return data;
    }
}
