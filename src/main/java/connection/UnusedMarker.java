package connection;

// ==========================================================================
final class UnusedMarker {}
