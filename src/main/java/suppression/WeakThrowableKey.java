/*
 * Weak map key that compares throwables by identity. The identity hash is captured at
 * construction, so the key keeps the same hash after its referent is collected and can still be
 * found for removal.
 */
package suppression;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

final class WeakThrowableKey extends WeakReference {
    private final int identityHash;

    public WeakThrowableKey(Throwable th, ReferenceQueue referenceQueue) {
        super(th, referenceQueue);
        if (th == null) {
            throw new NullPointerException("The referent cannot be null");
        }
        identityHash = System.identityHashCode(th);
    }

    @Override
    public final boolean equals(Object obj) {
        // Only exact WeakThrowableKey instances can be equal; subclasses and other types never
        // match.
        if (obj == null || obj.getClass() != WeakThrowableKey.class) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        WeakThrowableKey weakThrowableKey = (WeakThrowableKey) obj;
        // A live key matches only a key for the same object; once its referent is collected, get()
        // returns null and it no longer matches any live key.
        return identityHash == weakThrowableKey.identityHash && get() == weakThrowableKey.get();
    }

    @Override
    public final int hashCode() {
        return identityHash;
    }
}
