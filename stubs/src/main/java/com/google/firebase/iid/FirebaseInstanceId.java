// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: a random registration token, kept in memory while the process lives.
package com.google.firebase.iid;

import java.util.UUID;

import com.google.android.gms.tasks.Task;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** The task that yields the token. */
    public Task<InstanceIdResult> getInstanceId() {
        return new Task<>(() -> token);
    }
}
