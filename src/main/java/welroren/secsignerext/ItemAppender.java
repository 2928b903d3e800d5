package welroren.secsignerext;

import java.util.ArrayList;

/**
 * A functional interface for a behavior that adds an item to a list of
 * prompt request messages.
 */
@FunctionalInterface
public interface ItemAppender
{
    /**
     * Add the item to the list and return the resulting list.
     */
    ArrayList<PromptRequestMessage> append(ArrayList<PromptRequestMessage> list, PromptRequestMessage item);
}
