/*
 * Extends UltralightApi without adding methods; DefaultUltralight implements it.
 */
package app.crypto.session;

public interface UltralightCard extends UltralightApi {
}
