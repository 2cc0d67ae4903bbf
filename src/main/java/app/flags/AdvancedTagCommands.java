/*
 * Declares no members; it only extends the password command set.
 */
package app.flags;

public interface AdvancedTagCommands extends AuthTagCommands  {
}
