/*
 * Adds password authentication and password setting, with pack bytes, to the base page commands.
 */
package app.flags;

import app.error.CodedException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public interface AuthTagCommands extends TagCommands {
    boolean authenticate() throws CodedException, IOException, NoSuchAlgorithmException;
    void setPassword(byte[] password, byte[] pack) throws CodedException, IOException;
}
