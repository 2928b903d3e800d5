package welroren.secsignerext;

/**
 * MIME part holding raw attachment bytes. The flags choose presentation and encoding, then the
 * file name and bytes are set.
 */
public class AttachmentPart extends MimePart
{
	public AttachmentPart(ContentRequest body, boolean show, byte[] content, boolean enc7bit, String fileName)
	{
		// Set Category
		super(body);
		setCategory(2);

		// Set Presentation
		setPresentation(show ? 1 : 2);

		// Set Encoding
		if (enc7bit)
		{
			setEncoding(7);
		} else
		{
			setEncoding(11);
		}

		// Set Filename
		setFileName(fileName);

		// Set Bytes
		setBytes(content);
	}

}
