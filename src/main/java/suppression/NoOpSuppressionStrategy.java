/*
 * Suppression strategy that discards every suppressed exception.
 */
package suppression;

final class NoOpSuppressionStrategy extends SuppressionStrategy {
    @Override
    public final void addSuppressed(Throwable throwable, Throwable throwable2) {
    }
}
