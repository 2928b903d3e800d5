package welroren.secsignerext;

import java.io.File;

/**
 * An upload whose content lies in a local file.
 */
public interface UploadSource {

	File getFile();
}
