package welroren.secsignerext;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    /**
     * Reads the whole file. The name comes from File.getName, so the directory is dropped, and the
     * content type stays null.
     */
    public static final UploadedFile loadUploadedFile(File file) throws IOException{
        return new UploadedFile(readBytes(file), file.getName());
    }

    /**
     * Reads bytes from a file.
     * @param file The input file
     * @return Tha content of the file as a byte array or <code>null</code>.
     */
    public static final byte[] readBytes(String file) throws IOException {
        // Integer.MAX_VALUE means no limit beyond what a single array can hold.
        return readBytes(file, Integer.MAX_VALUE);
    }

    /**
     * Reads bytes from a file.
     * @param file The input file
     * @param maxBytes Limitation of bytes to be read
     * @return Tha content of the file as a byte array or <code>null</code>.
     */
    public static final byte[] readBytes(String file, int maxBytes) throws IOException {
        // A null name throws IOException rather than returning null.
        if (null == file) {
            throw new IOException("Cannot read file: No file name provided.");
        }
        return readBytes(new File(file), maxBytes);
    }

    /**
     * Reads bytes from a file.
     * @param f the input file
     * @return the content of the file as a byte array or <code>null</code>.
     */
    public static final byte[] readBytes(File f) throws IOException {
        return readBytes(f, Integer.MAX_VALUE);
    }

    /**
     * Reads bytes from a file.
     * @param f the input file
     * @param maxBytes Limitation of bytes to be read
     * @return the content of the file as a byte array or <code>null</code>.
     */
    public static final byte[] readBytes(File f, int maxBytes) throws IOException {
        return readBytesInternal(f, maxBytes, true);
    }

    /**
     * Reads bytes from a file.
     * @param f Input file
     * @param maxBytes Limitation of bytes to be read
     * @param throwException Whether to throw exceptions if reading fails
     * @return Content of file as byte array or <code>null</code>
     */
    private static byte[] readBytesInternal(
            File f,
            int maxBytes,
            boolean throwException
    ) throws IOException, FileNotFoundException {
        // throwException decides whether a missing file or a read error throws or returns null.
        // All public callers pass true.
        if (null == f) {
            if (throwException) {
                throw new IOException("Cannot read file: No file provided.");
            }
            return null;
        }
        if (!f.exists()) {
            if (throwException) {
                throw new IOException("Cannot read file: File '" + f.getAbsolutePath() + "' does not exist.");
            }
            return null;
        }
        // The length only sizes the output buffer at first. The loop reads until end of file or
        // maxBytes, so a file that changes size meanwhile is still read to its end.
        final int s = (int)f.length();
        try (FileInputStream fin = new FileInputStream(f);) {
            try (BufferOutputStream byteStream = new BufferOutputStream(Math.min(maxBytes, s));) {
                // The buffer is at most 16 KiB, or smaller when maxBytes is smaller, e.g. maxBytes
                // 100 gives a 100-byte buffer.
                final byte[] buffer = new byte[Math.min(maxBytes, 16384)];
                // When maxBytes is 0, the loop never runs and an empty array comes back.
                for (int n = 0; n < maxBytes;) {
                    // Never asks for more than the remaining allowance. For example, maxBytes
                    // 20000 reads 16384 bytes and then at most 3616.
                    final int count = fin.read(buffer, 0, Math.min(buffer.length, maxBytes - n));
                    // A negative count marks the end of the stream.
                    if (0 > count) {
                        break;
                    }
                    byteStream.write(buffer, 0, count);
                    n += count;
                }
                return byteStream.toByteArray(false);
            }
        } catch (final IOException ie) {
            // With throwException false, read errors return null.
            if (throwException) {
                throw ie;
            }
        }
        return null;
    }

    /**
     * Reads the lines from a file.
     * If an error occurs, an error message is logged and processing is continued.
     * @param fileName The name of the file to read.
     * @return the lines of this file as an array or <code>null</code>.
     */
    public static final String[] readLines(final String fileName) {
        // new File(null) throws NullPointerException before the error handling below is reached.
        return readLines(new File(fileName));
    }

    /**
     * Reads the lines from a file.
     * If an error occurs, an error message is logged and processing is continued.
     * @param file The file to read.
     * @return the lines of this file as an array or <code>null</code>.
     */
    public static final String[] readLines(final File file) {
        // Errors are logged, not thrown. Lines read before an error are kept.
        final List<String> lines = new ArrayList<>();
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);
            String line = StreamUtil.readLine(fin);
            while (null != line) {
                lines.add(line);
                line = StreamUtil.readLine(fin);
            }
        } catch (final Exception e) {
            Logger.error("Could not read lines from file " + file.getAbsolutePath() + " : " + e);
        }
        // Runs after both success and failure. A close error is only logged.
        try {
            if (null != fin) {
                fin.close();
            }
        } catch (final Exception e) {
            Logger.error("Could not close input stream for file " + file.getAbsolutePath() + " : " + e);
        }
        // An empty file and a failure before the first line both give null, never an empty array.
        return lines.isEmpty() ? null : lines.toArray(new String[0]);
    }

    /**
     * Writes an array of lines to a file.
     * If an error occurs, an error message is logged and processing is continued.
     * @param file The file to write in.
     * @param lines The array of lines.
     */
    public static final void writeLines(final File file, final String[] lines) {
        // FileWriter replaces any existing content. If opening fails, the error is logged and
        // nothing is written.
        final BufferedWriter bufWriter;
        try {
            bufWriter = new BufferedWriter(new FileWriter(file));
        } catch (final Exception e) {
            Logger.error("Could not open/create file " + file.getAbsolutePath() + " : " + e);
            return;
        }
        // With null lines the file is still created or truncated, and it ends up empty.
        if (null != lines) {
            for (final String s : lines) {
                // Each line ends with the platform line separator. A failed line is logged, and
                // writing continues with the next line.
                try {
                    bufWriter.write(s);
                    bufWriter.newLine();
                } catch (final Exception e) {
                    Logger.error("Could not write to file " + file.getAbsolutePath() + " : " + e);
                }
            }
        }
        try {
            bufWriter.flush();
            bufWriter.close();
        } catch (final Exception e) {
            Logger.error("Could not close file " + file.getAbsolutePath() + " : " + e);
        }
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }


    /**
     * Writes the files under a directory into a ZIP archive, with paths relative to the directory.
     */
    public static void zip(File dir, File zipFile) {
        try (ZipOutputStream out = new ZipOutputStream(new java.io.FileOutputStream(zipFile));
             java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(dir.toPath())) {
            for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) files.filter(java.nio.file.Files::isRegularFile)::iterator) {
                out.putNextEntry(new ZipEntry(dir.toPath().relativize(p).toString().replace(File.separatorChar, '/')));
                java.nio.file.Files.copy(p, out);
                out.closeEntry();
            }
        } catch (IOException e) {
            Logger.error(e, "Could not zip '" + dir + "' to '" + zipFile + "'.");
        }
    }

    /**
     * Extracts a ZIP archive into a directory; entries leading out of it are refused.
     *
     * @return whether all entries were extracted
     */
    public static boolean unzip(File zipFile, String dir) {
        File target = new File(dir);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                File f = new File(target, e.getName());
                if (!f.getCanonicalPath().startsWith(target.getCanonicalPath() + File.separator)) {
                    throw new IOException("ZIP entry outside of the target: " + e.getName());
                }
                if (e.isDirectory()) {
                    f.mkdirs();
                } else {
                    f.getParentFile().mkdirs();
                    java.nio.file.Files.copy(in, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return true;
        } catch (IOException e) {
            Logger.error(e, "Could not unzip '" + zipFile + "' to '" + dir + "'.");
            return false;
        }
    }

    /**
     * @return the last part of the path, after its last '/' or '\\'
     */
    public static String getFileName(String path) {
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    /**
     * @return the file name of the path without its last extension: "a/contract.pdf" gives "contract"
     */
    public static String getBaseName(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * @return the last extension of the file name with its dot, "" if there is none: "a/contract.pdf" gives ".pdf"
     */
    public static String getExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot) : "";
    }

    /** The files as the entries of a zip archive made in memory, each under its file name. */
    public static byte[] zipFiles(UploadedFile... files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (UploadedFile file : files) {
                zip.putNextEntry(new ZipEntry(file.getFileName()));
                zip.write(file.getContent());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
