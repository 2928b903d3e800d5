/*
 * A list of subtasks that turns itself into JSON text holding only each subtask's name.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SubTaskList extends ArrayList<SubTask> {

    public String toJson()
    {
        // Each subtask becomes its own JSON object, joined to the next by a comma and a newline,
        // with no surrounding brackets. An empty list yields an empty string.
        StringBuilder temp = new StringBuilder();
        Iterator iter = iterator();
        while (iter.hasNext())
        {
            SubTask subTask = (SubTask) iter.next();
            Map<String, String> tempJson = new HashMap<String, String>();
            tempJson.put("name",subTask.getName());
            String properties = JsonUtil.toJson(tempJson);
            temp.append(properties);
            if (iter.hasNext())
            {
                temp.append(",\n");
            }
        }
        return temp.toString();
    }
}
