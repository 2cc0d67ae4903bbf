/*
 * Declares no members; it only names the base tag command set.
 */
package app.flags;

public interface BasicTagCommands extends TagCommands {}
