package welroren.secsignerext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.jetbrains.annotations.NotNull;

public class ServerFileLoader
{

	/**
	 * Opens a file from the server path
	 * @param path	the server path
	 * @return		the loaded file
	 * @throws ServiceException if the requested path is not inside server root
	 * @throws IOException 
	 */
	public static @NotNull FileContent openFile(String path) throws IOException, ServiceException
	{
		// The check runs before any file access, so a rejected path is never sized or opened.
		validateServerPath(path);
		final Path p = Paths.get(path);
		final String filename = FileUtils.getFileName(path);
		final long size = Files.size(p);
		// The stream is not closed here. It stays open inside the returned FileContent.
		return new FileContent(new FileInputStream(path), size, "UTF-8", filename);
	}


	/**
	 * Validates that a requested server path is not outside of the server root directory.
	 * @param ruPath	the requested path
	 * @throws ServiceException if the requested path is not inside server root
	 * @return	true, if the requested path is within server root
	 */
	public static boolean validateServerPath(String ruPath) throws ServiceException
	{
		// Both paths are made absolute and normalized before comparing, so ".." segments are
		// resolved first. For example, "<root>/a/../../x" ends outside the root and is rejected.
		// Path.startsWith compares whole name elements, so "/srv/app2" is not under "/srv/app".
		// The root is the JVM working directory.
		final Path rRequ		= Paths.get(new File(ruPath).getAbsoluteFile().toURI()).normalize();
		final String userDir	= System.getProperty("user.dir");
		final Path rInst		= Paths.get(new File(userDir).getAbsoluteFile().toURI()).normalize();

		final boolean bPerm	= rRequ.startsWith(rInst);

		if (!bPerm)
		{
			Logger.error("Requested file '" + rRequ + "' is not a child of server root path.");
			throw new ServiceException("Requested file '" + ruPath + "' cannot be loaded due to violated permissions");
		}

		return true;
	}

}
