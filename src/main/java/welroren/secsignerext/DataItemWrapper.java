package welroren.secsignerext;

import java.io.Serializable;

import welroren.workflow.bo.DataItem;

/**
 * Wraps a DataItem instance together with an enabled flag.
 */
public class DataItemWrapper  implements Serializable
{

    private static final long serialVersionUID = 100007L;

    private Boolean enabled;
    private DataItem item;

    /**
     * Standard constructor.
     */
    public DataItemWrapper()
    {
        super();
    }

    /**
     * Get enabled value.
     */
    public Boolean getEnabled()
    {
        return enabled;
    }

    /**
     * Set enabled value.
     *
     * @param enabled_ New value for enabled setting.
     */
    public void setEnabled(Boolean enabled_)
    {
        enabled = enabled_;
    }

    /**
     * Set wrapped DataItem instance.
     *
     * @param item_ DataItem that should be wrapped.
     */
    public void setItem(DataItem item_)
    {
        item = item_;
    }

    /**
     * Get wrapped DataItem instance.
     *
     * @return Returns the wrapped DataItem instance.
     */
    public DataItem getItem()
    {
        return item;
    }
}
