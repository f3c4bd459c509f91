/*
 * Suppression strategy that calls Throwable.addSuppressed on the outer throwable directly.
 */
package suppression;

final class ReflectiveSuppressionStrategy extends SuppressionStrategy {
    @Override
    public final void addSuppressed(Throwable throwable, Throwable throwable2) {
        throwable.addSuppressed(throwable2);
    }

    public ReflectiveSuppressionStrategy() {
    }
}
