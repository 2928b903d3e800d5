package welroren.secsignerext;

public class SignedMultipart extends MultipartBase
{
	public SignedMultipart(MimePart content, String hashAlgName)
	{
		super(content, "signed");
		setEncoding(9);
		contentTypeParams = "; protocol=\"application/x-pkcs7-signature\"; micalg=\"" + hashAlgName + '"';
	}

	// Setzt den Inhalt und haengt die Signatur als Anhang an
	public void setSignedContent(MimePart rqCont, byte[] sig)
	{

		// The count is read once and index 0 is removed each time, since every removal shifts the
		// remaining children down. Afterwards the content sits at index 0 and the signature at
		// index 1.
		int cc = getChildCount();
		for (int num = 0; num < cc; num++)   // remove all existing children
		{
			remove(0);
		}

		// Insert Content
		insert(rqCont, 0);

		MimePart sigMP = new MimePart(this, 10, sig, 2, "smime.p7s");
		sigMP.setDisposition("attachment");

		// Insert Signature
		insert(sigMP, 1);
	}

}
