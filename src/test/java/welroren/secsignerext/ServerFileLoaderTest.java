/*
 * Checks that ServerFileLoader opens a file under the working directory, reporting its name and
 * size, and refuses paths that lead out of it.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Files are served only from below the server root (the working directory). */
class ServerFileLoaderTest {

	@Test
	void opensFileBelowRootAndRefusesPathsLeadingOut() throws Exception {
		// This depends on the test running in the project root, where README.md exists; the stream
		// is closed to release the file.
		FileContent c = ServerFileLoader.openFile("README.md");
		c.getStream().close();
		assertEquals("README.md", c.getFileName());
		assertEquals(Files.size(Path.of("README.md")), c.getLength());
		// Both a .. climb past the root and an absolute path are expected to throw
		// ServiceException.
		assertThrows(ServiceException.class, () -> ServerFileLoader.openFile("src/../../etc/passwd"));
		assertThrows(ServiceException.class, () -> ServerFileLoader.openFile("/etc/passwd"));
	}
}
