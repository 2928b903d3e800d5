/*
 * Parses one item's processing result from a sign-me XML node into its name, signature state and
 * optional decoded content, throwing ParseException when a required child is missing or
 * unreadable.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * Holds the signature result of one item.
 */
public class ItemProcessingResult {

    private final String itemName;
    private final SignResultStatus signatureState;
    private final byte[] content;

    /**
     * Creates the processing result for one item.
     * @param itemProcessingResultNode The XML node holding the processing result
     * @throws ParseException When an error occurred
     */
    public ItemProcessingResult(XmlElement itemProcessingResultNode) throws ParseException {

        // One variable is reused for each child lookup; every getChild failure is logged and
        // rewrapped with the node's text in the message.
        XmlElement node;
        try {
            node = itemProcessingResultNode.getChild("name");
        } catch (ParseException e) {
            Logger.error(e);
            throw new ParseException("Could not parse the name node in sign-me's itemsAndTheirProcessingResults '" + itemProcessingResultNode + "': " + e.getMessage(), 0);
        }
        if (null == node)
            throw new ParseException("name node not found in the sign-me's itemsAndTheirProcessingResults '" + itemProcessingResultNode + "'.", 0);
        this.itemName = node.getTextContent();

        try {
            node = itemProcessingResultNode.getChild("signatureState");
        } catch (ParseException e) {
            Logger.error(e);
            throw new ParseException("Could not parse the signatureState node in sign-me's itemsAndTheirProcessingResults '" + itemProcessingResultNode + "': " + e.getMessage(), 0);
        }
        if (null == node)
            throw new ParseException("signatureState node not found in the sign-me's itemsAndTheirProcessingResults '" + itemProcessingResultNode + "'.", 0);
        // valueOf requires the text to match a SignResultStatus constant exactly, including case
        // and surrounding whitespace; otherwise it throws IllegalArgumentException, which is not
        // converted to ParseException.
        this.signatureState = SignResultStatus.valueOf(node.getTextContent());

        try {
            node = itemProcessingResultNode.getChild("contentOrSignedContent");
        } catch (ParseException e) {
            Logger.error(e);
            throw new ParseException("Could not parse the contentOrSignedContent node in sign-me's itemsAndTheirProcessingResults '" + itemProcessingResultNode + "': " + e.getMessage(), 0);
        }
        // Content is optional: a missing contentOrSignedContent child leaves it null, while a
        // present one is base64 decoded.
        this.content = null == node ? null : Base64Codec.decode(node.getTextContent());
    }

    /**
     * Gets the signature state.
     * @return The signature state
     */
    public synchronized SignResultStatus getSignatureState() {
        return signatureState;
    }

    /**
     * Gets the content.
     * @return The content
     */
    public synchronized byte[] getContent() {
        // Returns the decoded array itself, so callers share it with this object.
        return content;
    }

}
