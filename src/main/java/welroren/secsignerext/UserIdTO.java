/*
 * Carries a single user id, settable so map conversion can fill it.
 */
package welroren.secsignerext;

public class UserIdTO extends TransferObject
{
	private static final long serialVersionUID = 2024_10_11_001L;
	
	private Long userId;

	public Long getUserId()
	{
		return userId;
	}

	public void setUserId(Long userId)
	{
		this.userId = userId;
	}
}
