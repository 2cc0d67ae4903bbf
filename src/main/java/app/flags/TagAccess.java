/*
 * Declares no members; it only names the page command set.
 */
package app.flags;

public interface TagAccess extends TagCommands {
}
