package welroren.secsignerext;

import java.io.File;
import java.net.InetAddress;

import org.jetbrains.annotations.NotNull;

/**
 * A client connection of an HTTP server, as the request handlers see it.
 */
public interface HttpConnection {

	/** @return the ID of the layout the connection's requests are shown in */
	@NotNull
	Long getLayoutId();

	InetAddress getRemoteAddress();

	/** @return the file of the given name in the server's data folder */
	File getFile(@NotNull String fileName);
}
