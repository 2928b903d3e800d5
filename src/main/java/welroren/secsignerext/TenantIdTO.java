/*
 * Carries a single tenant id, settable so map conversion can fill it.
 */
package welroren.secsignerext;

public class TenantIdTO extends TransferObject
{
	private static final long serialVersionUID = 2025_03_27_001L;
	
	private Long tenantId;

	public Long getTenantId()
	{
		return tenantId;
	}

	public void setTenantId(Long tenantId)
	{
		this.tenantId = tenantId;
	}
}
