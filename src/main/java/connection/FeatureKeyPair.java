/*
 * Value type whose equals checks identity first, then type, then compares two null literals, so
 * any two FeatureKeyPair instances are equal; hashCode returns the constant 0, which keeps equal
 * instances in the same hash bucket.
 */
package connection;

import common.ObjectUtils;

// ==========================================================================
public
final class FeatureKeyPair {

    // ----------------------------------------------------------------------
    // ----------------------------------------------------------------------
    @Override
    public final boolean
    equals(final Object object) {

        // Comparing an instance with itself returns true before any other work.
        if (object == this) {

            return true;
        }

        // instanceof also rejects null, so equals(null) returns false.
        if (!(object instanceof FeatureKeyPair)) {

            return false;
        }

        final FeatureKeyPair    feature_key_pair = (FeatureKeyPair) object;

        feature_key_pair.getClass();

        return (ObjectUtils.equal(null, null)) && (ObjectUtils.equal(null, null));
    }

    // ----------------------------------------------------------------------
    // ----------------------------------------------------------------------
    @Override
    public final int
    hashCode() {

        return 0;
    }
}
