package value.primitive;

/**
 * A JSON value: the base of {@link PrimitiveValue}.
 */
public abstract class ValueElement {
}
