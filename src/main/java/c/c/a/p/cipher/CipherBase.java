/*
 * Adds apply, which takes any number of short lengths; in this class it returns null.
 */
package c.c.a.p.cipher;

class CipherBase extends CipherRoot {

    public final byte[] apply(short... length) throws java.security.GeneralSecurityException {
        return null;
    }
}
