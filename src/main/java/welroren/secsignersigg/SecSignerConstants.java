package welroren.secsignersigg;

/**
 * Constants shared by the SecSigner clients: the type of data a client hands to the signer.
 */
public interface SecSignerConstants {

	/** Signing data type of documents signed as raw bytes (the default of the clients). */
	Integer SIGNDATATYPE_BINARY = 1;
}
