package welroren.secsignerext;

import java.util.Date;

import welroren.workflow.bo.DataProcess;

/**
 * Defines a cache entry in the permission cache.
 * 
 * A class instance has no methods to modify its state, instead a new instance should be created and put into cache
 * in order to update it.
 */
public class PermissionCacheEntry {
    
    /**
     * The process id that was used when checking the permission.
     */
    private Long processId;
    
    /**
     * Process name, returned by {@link #toString()}.
     */
    private String processName;
    
    /**
     * Date and time of creation.
     */
    private final Date created;
    
    /**
     * State if the user is an administrator.
     */
    private final boolean admin;
    
    /**
     * State if the user has the permission.
     */
    private final boolean granted;
    
    /**
     * Creates a cache entry for the given process and attributes.
     * 
     * @param dataProcess    The process to check the permission for.
     * 
     * @param admin    Flag to determine the state if the user is an administrator.
     * 
     * @param granted    Flag to determine the state if the user has the permission.
     */
    public PermissionCacheEntry(DataProcess dataProcess, boolean admin,
                                                        boolean granted) {
        // Without a process, id and name stay null, and toString falls back to Object's form.
        if (dataProcess != null) {
            // only store if process was given
            this.processId = dataProcess.getId();
            this.processName = dataProcess.toString();
        }
        this.admin = admin;
        this.granted = granted;
        // The creation time is fixed here. A new entry must be created to refresh it.
        this.created = new Date();
    }
    
    public Long getProcessId() {
        return this.processId;
    }
    
    public boolean isGranted() {
        return this.granted;
    }
    
    /**
     * Complete only when both flags are true. The shared granted entry therefore is never
     * complete.
     */
    public boolean isComplete() {
        return this.admin && this.granted;
    }
    
    public Date getCreated() {
        return created;
    }
    
    @Override
    public String toString() {
        if (this.processName != null) {
            return this.processName;
        }
        return super.toString();
    }
}
