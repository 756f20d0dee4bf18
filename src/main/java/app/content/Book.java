package app.content;

/**
 * The content a session may hand to GameCallback.onSessionEnd; this game reads none of it.
 */
public final class Book {
}
