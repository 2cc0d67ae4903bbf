package app.desfire.session;

/**
 * A card session that the dispatcher hands on to the callback.
 */
public interface Session {
}
