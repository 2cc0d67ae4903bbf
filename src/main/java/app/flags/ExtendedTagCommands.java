/*
 * Declares no members; it only extends the advanced command set.
 */
package app.flags;

public interface ExtendedTagCommands extends AdvancedTagCommands  {
}
