package welroren.secsignerext;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class FieldAliases {
    /**
     * A map from the field names of the WebformTO class
     * to the aliases of each field.
     */
    static final Map<String, List<String>> aliases = buildAliases();
    /**
     * The map cannot be modified, and each alias list has a fixed size. The aliases must match the
     * keys WebformMapper.toMap writes.
     */
    private static Map<String, List<String>> buildAliases() {
        Map<String, List<String>> aliasMap = new HashMap<>();
        aliasMap.put("externalId", Arrays.asList("id", "externalid"));

        return Collections.unmodifiableMap(aliasMap);
    }
}
