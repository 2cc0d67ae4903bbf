/*
 * Declares no members; drivers implement it to get page access.
 */
package app.flags;

public interface TagDriver extends TagAccess {}
