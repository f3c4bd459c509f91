package value.primitive;

/**
 * Extends Gson's JsonParseException, so code that catches that type also catches this one.
 */
public final class ValueException extends com.google.gson.JsonParseException {

    public ValueException(String msg) {
        super(msg);
    }

    public ValueException(String msg, Throwable rootCause) {
        super(msg, rootCause);
    }

    public ValueException(Throwable rootCause) {
        super(rootCause);
    }
}
