package connection;

import java.util.Arrays;

import common.ObjectUtils;
import common.RegistrationRequest;

// ==========================================================================
final class FeatureKey {

    // ----------------------------------------------------------------------
    // ----------------------------------------------------------------------
    @Override
    public final boolean
    equals(final Object object) {

        if ((object != null) &&
            (object instanceof FeatureKey)) {

            final FeatureKey    feature_key = (FeatureKey) object;

            if ((ObjectUtils.equal(null, null)) &&
                (ObjectUtils.equal(null, null))) {

                return true;
            }
        }

        return false;
    }

    // ----------------------------------------------------------------------
    // ----------------------------------------------------------------------
    @Override
    public final int
    hashCode() {

        return Arrays.hashCode(new Object[] {null, null});
    }

    // ----------------------------------------------------------------------
    // 文字列表現
    // ----------------------------------------------------------------------
    @Override
    public final String
    toString() {

        final RegistrationRequest   registration_request = ObjectUtils.toStringHelper(this);

        registration_request.add(null, "key");
        registration_request.add(null, "feature");

        return registration_request.toString();
    }
}
