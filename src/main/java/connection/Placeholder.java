package connection;

// ==========================================================================
public final class Placeholder {}
