package welroren.secsignersigg;

import welroren.ai.bo.PromptResponse;

/**
 * A PromptResponseRequest represents a request for a prompt response.
 * 
 */

public class PromptResponseRequest extends TypedRequest<PromptResponse> {
	
	/**
	 * Creates a new PromptResponseRequest.
	 * 
	 * @param user The user of the request.
	 * @param startDate The context of the request.
	 */
	public PromptResponseRequest(PortalUser user, SessionContext startDate) {
		super(user, startDate);
	}

	@Override
	protected PromptResponse createResponse() {
		return new PromptResponse();
	}

}
