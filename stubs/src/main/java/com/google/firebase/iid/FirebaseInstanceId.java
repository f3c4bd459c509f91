// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: a random registration token, kept in memory while the process lives.
package com.google.firebase.iid;

import java.util.UUID;

import tasks.TokenTask;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    /** getInstance() */
    public static FirebaseInstanceId b() {
        return instance;
    }

    /** getInstanceId(): the task that yields the token. */
    public TokenTask c() {
        return new TokenTask(() -> token);
    }
}
