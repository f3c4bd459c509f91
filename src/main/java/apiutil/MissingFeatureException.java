/*
 * Unchecked exception that carries the Feature found missing and builds its message from that
 * feature on request; ApiClientManager hands it to the pending calls it drops.
 */
package apiutil;

import com.google.android.gms.common.Feature;

// ==========================================================================
public final class MissingFeatureException extends UnsupportedOperationException {

    private final Feature feature;

    public
    MissingFeatureException(Feature feature) {
        this.feature = feature;
    }

    @Override
    public final String
    getMessage() {

        final String s = String.valueOf(feature);
        // The capacity is the feature text length plus 8, the length of "Missing ", so the builder
        // never grows; a null feature gives "Missing null" through String.valueOf.
        return new StringBuilder(s.length() + 8).append("Missing ").append(s).toString();
    }
}
