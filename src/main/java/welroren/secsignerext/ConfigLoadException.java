/*
 * A subtype of ArchiveStateException that carries a message and, optionally, a cause, both handed
 * straight to the superclass.
 */
package welroren.secsignerext;

public class ConfigLoadException
    extends ArchiveStateException
{
    private static final long serialVersionUID = -5679711328434808825L;


    public ConfigLoadException (String msg)
    {
        super(msg);
    }

    public ConfigLoadException (String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
