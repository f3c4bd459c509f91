/*
 * Common contract for attaching one throwable as suppressed by another.
 */
package suppression;

abstract class SuppressionStrategy {
    public abstract void addSuppressed(Throwable th, Throwable th2);

    public SuppressionStrategy() {
    }
}
