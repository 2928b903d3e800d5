/*
 * Holds the name of a smartcard key container, the name of the card reader and the card's GUID
 * bytes, all set once in the constructor. The getters return these same objects, the array
 * included.
 */
package welroren.secsignerext;

/**
 * A key container of the Microsoft smartcard cryptographic provider.
 */
public class ContainerInfo {

	private final String containerName;
	private final String readerName;
	private final byte[] smartcardGuid;

	public ContainerInfo(String containerName, String readerName, byte[] smartcardGuid) {
		this.containerName = containerName;
		this.readerName = readerName;
		this.smartcardGuid = smartcardGuid;
	}

	public String getContainerName() {
		return containerName;
	}

	public String getReaderName() {
		return readerName;
	}

	public byte[] getSmartcardGuid() {
		return smartcardGuid;
	}
}
