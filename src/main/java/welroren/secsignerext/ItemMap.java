package welroren.secsignerext;

import java.util.HashMap;

/**
 * Map of entities by name.
 */
public class ItemMap extends HashMap<String, Entity>
{

}
