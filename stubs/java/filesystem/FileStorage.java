package filesystem;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the FTP server library's native file system (served by no registry): the folder an
 * FTP session sees as "/". Paths are resolved against it and never lead outside it.
 */
public final class FileStorage {
    private final File root;

    public FileStorage(File root) {
        this.root = root;
    }

    public File getRoot() {
        return root;
    }

    /** The file at {@code path} ("/a/b" from the root, "b" from {@code cwd}), or null outside the root. */
    public File resolve(String cwd, String path) throws IOException {
        String full = path.startsWith("/") ? path : cwd + "/" + path;
        File file = new File(root, full).getCanonicalFile();
        String top = root.getCanonicalPath();
        return file.getPath().equals(top) || file.getPath().startsWith(top + File.separator) ? file : null;
    }

    /** The FTP path ("/a/b") of a file under the root. */
    public String pathOf(File file) throws IOException {
        String relative = file.getCanonicalPath().substring(root.getCanonicalPath().length()).replace(File.separatorChar, '/');
        return relative.isEmpty() ? "/" : relative;
    }
}
