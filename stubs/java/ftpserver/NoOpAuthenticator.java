package ftpserver;

import filesystem.FileStorage;

/**
 * Stand-in for the FTP server library's no-op authenticator (served by no registry): every user and
 * password is let in, and all of them see the same file system.
 */
public final class NoOpAuthenticator {
    private final FileStorage storage;

    public NoOpAuthenticator(FileStorage storage) {
        this.storage = storage;
    }

    /** The file system of a user who logged in with any name and password. */
    public FileStorage authenticate(String user, String password) {
        return storage;
    }
}
