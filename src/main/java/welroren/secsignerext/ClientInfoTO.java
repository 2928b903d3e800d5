package welroren.secsignerext;

import java.net.InetAddress;

/**
 * There is no no-arg constructor and no setter, so instances come only from this constructor and
 * are never filled from a map.
 */
public class ClientInfoTO extends TransferObject
{
	private static final long serialVersionUID = 2026_06_25_1L;

	private InetAddress address;
	private String userAgent;
	private Long port;
	private String label;

	/**
	 * @param label
	 * @param port
	 * @param address 
	 * @param userAgent
	 */
	public ClientInfoTO(String label, Long port, InetAddress address, String userAgent)
	{
		super();
		this.address = address;
		this.userAgent = userAgent;
		this.port = port;
		this.label = label;
	}

	/**
	 * @return the address
	 */
	public InetAddress getAddress()
	{
		return address;
	}

	/**
	 * @return the userAgent
	 */
	public String getUserAgent()
	{
		return userAgent;
	}

	/**
	 * @return the port
	 */
	public Long getPort()
	{
		return port;
	}
}
