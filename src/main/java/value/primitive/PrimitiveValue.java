/*
 * Holds one JSON primitive: a Boolean, a Number or a String, with a Character stored as a
 * one-character String. The as* accessors convert between these forms, parsing a String value when
 * a number or boolean is asked for. equals compares integral numbers by long value and other
 * numbers by double value, so values of different wrapper types can be equal. hashCode uses the
 * long value for integral numbers and the double's bits for other numbers.
 */
package value.primitive;

import java.math.BigInteger;

public final class PrimitiveValue extends ValueElement {

    /**
     * List of all supported primitive and wrapper types.
     */
    private static final Class<?>[] PRIMITIVE_TYPES = {int.class, long.class, short.class, float.class, double.class, byte.class, boolean.class,
            char.class, Integer.class, Long.class, Short.class, Float.class, Double.class, Byte.class, Boolean.class, Character.class};

    private Object value;

    public PrimitiveValue(Boolean bool) {
        setValue(bool);
    }

    public PrimitiveValue(Number number) {
        setValue(number);
    }

    public PrimitiveValue(String string) {
        setValue(string);
    }

    /**
     * Check whether the {@link PrimitiveValue} contains an integral value.
     *
     * @param w1 wrapper to check
     * @return true if the wrapper holds an integral type
     */
    private static boolean isIntegral(PrimitiveValue w1) {
        // BigInteger counts as integral but Float, Double and other Number types do not. A value
        // held as a String is never integral, even if it is numeric text.
        return w1.value instanceof Number && (w1.value instanceof BigInteger || w1.value instanceof Long || w1.value instanceof Integer
                || w1.value instanceof Short || w1.value instanceof Byte);
    }

    public final boolean asBoolean() {
        // A non-Boolean value goes through Boolean.parseBoolean, which is true only for "true" in
        // any letter case. The number 1 gives "1" and so false.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(asString());
    }

    @Override public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        PrimitiveValue w = (PrimitiveValue) obj;
        if (value == null) {
            if (w.value == null) {
                return true;
            }
            return false;
        }

        if (isIntegral(this) && isIntegral(w)) {
            // Example: Integer 7 and Long 7 both reduce to 7L and are equal.
            return asNumber().longValue() == w.asNumber().longValue();
        }
        if (value instanceof Number && w.value instanceof Number) {
            // Two NaN values are treated as equal.
            double d1 = asNumber().doubleValue();
            double d2 = w.asNumber().doubleValue();
            return d1 == d2 || Double.isNaN(d1) && Double.isNaN(d2);
        }
        // Other pairs, including a Number against a String, use the stored object's own equals, so
        // 1 and "1" differ.
        return value.equals(w.value);
    }

    @Override public final int hashCode() {
        long l;
        if (value == null) {
            return 31;
        } else if (isIntegral(this)) {
            l = asNumber().longValue();
        } else {
            if (!(value instanceof Number)) {
                return value.hashCode();
            }
            l = Double.doubleToLongBits(asNumber().doubleValue());
        }
        // Folds 64 bits into 32 the way Long.hashCode does; Integer 5 gives l = 5 and a hash of 5.
        return (int) (l ^ (l >>> 32));
    }

    public final double asDouble() {
        return value instanceof Number ? asNumber().doubleValue() : Double.parseDouble(asString());
    }

    public final int asInt() {
        // A String value is parsed, so "12" gives 12 and "1.5" throws NumberFormatException, while
        // a Double 1.9 truncates to 1.
        return value instanceof Number ? asNumber().intValue() : Integer.parseInt(asString());
    }

    public final long asLong() {
        return value instanceof Number ? asNumber().longValue() : Long.parseLong(asString());
    }

    public final Number asNumber() {
        // A String is wrapped in a new LazilyParsedNumber on each call, and parsing waits until a
        // numeric method is used. A Boolean value fails the cast with ClassCastException.
        return value instanceof String ? new com.google.gson.internal.LazilyParsedNumber((String) value) : (Number) value;
    }

    public final String asString() {
        return value instanceof Number ? asNumber().toString() : value instanceof Boolean ? ((Boolean) value).toString() : (String) value;
    }

    public final boolean isBoolean() {
        return value instanceof Boolean;
    }

    public final boolean isNumber() {
        return value instanceof Number;
    }

    public final boolean isString() {
        return value instanceof String;
    }

    final void setValue(Object primitive) {
        if (primitive instanceof Character) {
            // characters are stored as strings
            this.value = String.valueOf(((Character) primitive).charValue());
        } else {
            // Numbers and Strings pass at once. Any other value passes only if its class is
            // assignable to an entry of PRIMITIVE_TYPES, which here leaves Boolean. Otherwise
            // util.Checks.checkArgument receives false.
            boolean array = primitive instanceof Number || primitive instanceof String;
            int len = PRIMITIVE_TYPES.length;
            if (!array) {
                Class<?> classType = primitive.getClass();
                for (int i = 0; i < len; i++) {
                    if (PRIMITIVE_TYPES[i].isAssignableFrom(classType)) {
                        array = true;
                        break;
                    }
                }
            }

            util.Checks.checkArgument(array);
            this.value = primitive;
        }
    }
}
