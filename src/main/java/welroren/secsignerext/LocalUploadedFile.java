/*
 * Represents an uploaded file whose bytes stay in a local file instead of memory. The base class
 * gets null content, and getContent and readHeader read the file again on each call. The length
 * comes from the size passed in, not from the file, so the two can differ if the file changes.
 * readHeader also serves the base class's hasValidHeader check, which asks for the first four
 * bytes.
 */
package welroren.secsignerext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Instances of this class represent uploaded files (e.g. pdf or png files) that are stored in a local file.
 *
 */
public class LocalUploadedFile extends UploadedFile implements UploadSource {
    private File file;
    private long size;
    private byte[] headerBytes;
    private Digest source;
    public LocalUploadedFile(
            File file,
            long size,
            boolean isStored,
            String contentType,
            String fileName,
            byte[] headerBytes,
            Digest source

    )
    {
        // Passing null content keeps the base class from holding the bytes, so every content
        // access goes through the overrides below.
        super(null, contentType,fileName);
        this.file=file;
        this.size=size;
        this.headerBytes =headerBytes;
        this.source = source;
        super.setStored(isStored);
    }

    public File getFile(){
        return file;
    }
    @Override
    public long getLength(){
        return this.size;
    }

    @Override
    public byte[] readHeader(int length) throws WorkflowException {
        File file = getFile();
        FileInputStream fin = null;
        byte[] buffer;
        int read;
        try {
            fin = new FileInputStream(file);
            // Reads up to length bytes in one call. The array is always
            // length long, and zeros remain past the bytes actually read.
            buffer = new byte[length];
            read = fin.read(buffer);
        } catch (Exception ex) {
            throw
                    new WorkflowException
                            ("Could not read the uploaded document from " + file, 500, ex);
        } finally {
            if (null != fin) {
                try {
                    fin.close();
                } catch (IOException iex) {
                    Logger.warn("Could not close the uploaded document file " + file +
                            " after reading its starting bytes.");
                }
            }
        }
        // An empty file makes read return -1, which also lands here, and the all-zero buffer is
        // still returned.
        if (read < buffer.length) {
            Logger.warn("Have only read " + read + " bytes from " +
                    file + " instead of " + buffer.length +
                    ". The file format recognition may fail.");
        }
        return buffer;
    }
    @Override
    public byte[] getContent(){
        try {
            // Reads the whole file with no byte limit on every call. An IOException, such as one
            // for a missing file, yields null instead of propagating.
            return FileUtils.readBytes(file.getAbsolutePath(), Integer.MAX_VALUE);
        } catch (IOException e) {

            return null;
        }
    }
}
