/*
 * Pairs a file with its absolute, normalized path and a root path, so callers can test containment
 * with Path.startsWith.
 */
package welroren.secsignerext;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ResolvedPath {
    private final File file;
    private final Path normalizedPath;
    private final Path rootPath;

    public static ResolvedPath create(File file, Path rootPath) {
        return new ResolvedPath(file, rootPath);
    }

    public ResolvedPath(File file, Path rootPath) {
        this.file = file;
        // normalize() drops "." and ".." segments, so "/root/a/../b" becomes "/root/b" before any
        // startsWith comparison.
        this.normalizedPath = Paths.get(file.getAbsoluteFile().toURI()).normalize();
        this.rootPath = rootPath;
    }

    public File getFile() {
        return file;
    }

    public Path getNormalizedPath() {
        return normalizedPath;
    }

    public Path getRootPath() {
        return rootPath;
    }
}
