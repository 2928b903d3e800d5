/*
 * Data-access class for PromptMessage entities; it hands its context and session config to
 * AbstractDao and supplies blank instances through newEntity.
 */
package welroren.secsignerext;

import welroren.ai.bo.PromptMessage;

public class PromptMessageRequest extends AbstractDao<PromptMessage> {

    public PromptMessageRequest(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
        super(requestContext, dbSessionConfig);
    }

    @Override protected PromptMessage newEntity() {
        return new PromptMessage();
    }
}
