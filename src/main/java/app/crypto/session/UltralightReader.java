/*
 * Extends UltralightApi and adds no methods of its own.
 */
package app.crypto.session;

public interface UltralightReader extends UltralightApi { }
