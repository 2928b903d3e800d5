/*
 * Builds new PromptMessage instances for the generic business-object factory, which is bound to
 * the given portal user and database service.
 */
package welroren.secsignersigg;

import welroren.ai.bo.PromptMessage;

/**
 *  Factory for PromptMessages
 */
 public class PromptMessageFactory extends BusinessObjectFactory<PromptMessage> {

  public PromptMessageFactory(PortalUser user, DatabaseService dbService) {
    super(user, dbService);
  }

  @Override
  protected PromptMessage newInstance() {
    return new welroren.ai.bo.PromptMessage();
  }

}
