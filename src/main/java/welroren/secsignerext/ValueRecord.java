/*
 * A BaseResponse of the given type, set to major version 66, adding no parameters.
 */
package welroren.secsignerext;

public class ValueRecord extends BaseResponse {

	public ValueRecord(int type) {
		super(type);
		setMajorVersion(66);
	}
}
