package welroren.secsignerext;

import java.net.UnknownHostException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.IpBlockConfig;

/**
 * Storage of the IP block configuration.
 */
public interface IpBlockConfigStore {
	
	/**
	 * Get the IP block configuration.
	 * 
	 * @return IP blocking configuration. 
	 */
	@NotNull
	public IpBlockConfig getIpBlockConfig() throws SecSignException;
	
	/**
	 * Set the IP block configuration.
	 * 
	 * @param ibConfiguration new configuration to store.
	 */
	public void setIpBlockConfig(@NotNull IpBlockConfig ibConfiguration) throws SecSignException;
	
	/**
	 * Refresh the IP block configuration data.
	 */
	public void refreshIpBlockConfig() throws SecSignException, UnknownHostException;
	
	/**
	 * Get the string representation of the specified byte[] address.
	 * 
	 * @param address byte representation of the address
	 * @return Decoded address
	 */
	@NotNull
	public String decodeAddress(byte[] address);

	/**
	 * Get the byte representation of the specified string address.
	 * 
	 * @param address string representation of the address
	 */
	public byte[] encodeAddress(@Nullable String address);

	/**
	 * Resolve the names that are bound to the specified byte-encoded address.
	 * 
	 * @param address byte representation of the address to resolve.
	 * @return names bound to the specified address.
	 * @throws UnknownHostException if resolution failed.
	 */
	@NotNull
	public List<MachineName> resolveAddresses(byte[] address) throws UnknownHostException;

	/**
	 * Clear the cached IP block configuration.
	 */
	public void clearIpBlockCache();

}
