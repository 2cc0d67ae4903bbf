/*
 * Empty root of the cipher classes; its protected constructor limits creation to subclasses and
 * the package.
 */
package c.c.a.p.cipher;

class CipherRoot {

    protected CipherRoot() {
    }
}
