package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

/**
 * Filter types for exporting step signers
 */
public enum SignerExportFilter
{
	/** export all signers */
	ALL,
	/** export signers of open process steps */
	OPEN,
	/** export signers of finished process steps */
	FINISHED;
	
	/**
	 * Builds a filter value based on request arguments.
	 * 
	 * @param downloadSignersAll export signers of all process steps
	 * @param downloadSignersOpen export signers of open process steps
	 * @param downloadSignersFinished export signers of finished process steps
	 * @return the signer export filter or null if no filter is set
	 * @throws WorkflowException more than one signer download filter is enabled
	 */
	@Nullable
	public static SignerExportFilter fromFlags(boolean downloadSignersAll, boolean downloadSignersOpen, boolean downloadSignersFinished) throws WorkflowException
	{
		// Exactly one flag may be set. None returns null, and two or more, such as all and open,
		// fail with status 400.
		int cnt = 0;
		if(downloadSignersAll)
			cnt++;
		if(downloadSignersOpen)
			cnt++;
		if(downloadSignersFinished)
			cnt++;
		
		if(cnt == 0)
		{
			return null;
		}
		else if(cnt > 1)
			throw new WorkflowException("Only one signer export filter can be set: download-signers-all, download-signers-open or download-signers-finished.", 400);
		else if(downloadSignersAll)
			return ALL;
		else if(downloadSignersOpen)
			return OPEN;
		else
			return FINISHED;
	}
}
