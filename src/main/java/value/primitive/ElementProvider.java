package value.primitive;

/**
 * Lets an object be turned into a ValueElement.
 */
public interface ElementProvider {
  /**
   * Returns Element instance
   */
  ValueElement toElement();
}
