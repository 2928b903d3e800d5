package welroren.secsignerext;

/**
 * MIME part holding raw attachment bytes. The flags choose presentation and encoding, then the
 * file name and bytes are set.
 */
public class AttachmentPart extends MimePart
{
	public AttachmentPart(MimePart body, boolean show, byte[] content, boolean enc7bit, String fileName)
	{
		// Set Category
		super(body);
		setContentTypeHeader("application/octet-stream");

		// Set Presentation
		setDisposition(show ? "inline" : "attachment");

		// Set Encoding
		if (enc7bit)
		{
			setTransferEncoding("base64");
		} else
		{
			setTransferEncoding("binary");
		}

		// Set Filename
		setFileName(fileName);

		// Set Bytes
		setBytes(content);
	}

}
