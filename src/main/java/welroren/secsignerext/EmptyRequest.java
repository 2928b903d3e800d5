/*
 * Request with nothing beyond the ClientInfoMessage fields; it only passes both identifiers
 * through.
 */
package welroren.secsignerext;

public class EmptyRequest extends ClientInfoMessage {

	public EmptyRequest(int cid, int sid) {
		super(cid, sid);
	}
}
