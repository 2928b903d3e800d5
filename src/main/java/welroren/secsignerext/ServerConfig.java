package welroren.secsignerext;

import java.net.InetAddress;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A {@code ServerConfig} describes the configuration of a server.
 */
public interface ServerConfig {

	/**
	 * Returns the server name.
	 * 
	 * @return the server name
	 */
	public @NotNull String getServerName();
	
	/**
	 * Returns a hash key derived from the lifetime.
	 * 
	 * @return the hash key
	 */
	public default @NotNull Long getHashKey() {
		// Only the lifetime feeds the key, so configs with equal lifetimes share it. Lifetime 5
		// gives 31 + 5 = 36, and a null lifetime gives 31.
		return (long)Objects.hash(getLifetime());
	}
	
	/**
	 * Returns the port.
	 * 
	 * @return the server port
	 */
	public @NotNull Long getPort();
	
	/**
	 * Returns the lifetime.
	 * 
	 * @return the lifetime
	 */
	public Long getLifetime();
	
	/**
	 * Returns the ID.
	 * 
	 * @return the ID, can be null
	 */
	public @Nullable String getSecSignId();
	
	/**
	 * Returns the hostname.
	 * 
	 * @return the hostname
	 */
	public String getHostName();
	
	/**
	 * Returns whether the server is supported. Defaults to true.
	 * 
	 * @return true by default
	 */
	public default boolean isSupported() {
		// Implementations override this to mark a server unsupported.
		return true;
	}
	
	/**
	 * Returns the type.
	 * 
	 * @return the type
	 */
	public int getType();

	/** @return the id of the organisation the server session acts for, null by default */
	public default Long getOrgId() {
		return null;
	}
	
	/**
	 * Returns the IP address. Defaults to null.
	 * 
	 * @return the IP address, null by default
	 */
	public default InetAddress getAddress() {
		// Callers must handle null unless the implementation overrides this.
		return null;
	}

	/**
	 * Returns the client port. Defaults to null.
	 * @return the client port
	 */
	public default Long getClientPort() {
		// Callers must handle null unless the implementation overrides this.
		return null;
	}
}
