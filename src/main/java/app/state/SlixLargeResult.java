package app.state;

/**
 * A reader result type that the dispatcher raises for no card family here.
 */
public interface SlixLargeResult {
}
