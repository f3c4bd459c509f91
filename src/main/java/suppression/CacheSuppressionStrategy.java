/*
 * Records suppressed exceptions in a side table keyed weakly by the outer throwable, without
 * touching the throwable itself. Suppressing a throwable into itself throws
 * IllegalArgumentException.
 */
package suppression;

final class CacheSuppressionStrategy extends SuppressionStrategy {
    private final SuppressedExceptionsCache cache;

    CacheSuppressionStrategy() {
        cache = new SuppressedExceptionsCache();
    }

    @Override
    public final void addSuppressed(Throwable throwable, Throwable throwable2) {
        if (throwable2 == throwable) {
            throw new IllegalArgumentException("Self suppression is not allowed.", throwable2);
        }
        cache.getSuppressedList(throwable).add(throwable2);
    }
}
