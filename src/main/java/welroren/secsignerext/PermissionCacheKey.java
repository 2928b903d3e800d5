package welroren.secsignerext;

import java.util.Objects;

import welroren.user.bo.UserId;

/**
 * Defines the key class for caching permissions by data process.
 */
public class PermissionCacheKey {
	
    /**
     * The data process name.
     */
    private final String processName;
    
    /**
     * The user id
     */
    private final Long userId;
    
    /**
     * Decoration flag.
     */
    private final Boolean flag;
    
    /**
     * Cached hash value for performance reasons. 
     */
    private int hash;
    
    /**
     * Constructs cache key for given process.
     * 
     * @param processName    The process name.
     * 
     * @param userId The user id.
     * 
     * @throws NullPointerException if name is {@code null}. 
     */
    public PermissionCacheKey(String processName, Long userId) {
        Objects.requireNonNull(processName, "Data process name in permission cache must not be null");
        this.processName = processName;
        this.userId = userId;
        // Keys from this constructor have a null flag, so they never equal keys that carry a flag.
        this.flag = null;
    }
    
    /**
     * Fully qualifying constructor to build the key.
     * 
     * @param processName   The processname.
     * 
     * @param userId	The user id.
     * 
     * @param flag    Flag to decide for permission check.
     * 
     * @throws NullPointerException if name is {@code null}.
     */
    public PermissionCacheKey(String processName, UserId userId, boolean flag) {
		Objects.requireNonNull(processName, "Data process name in permission cache must not be null");
		this.processName = processName;
        // A null UserId gives a null user id.
        this.userId = userId == null ? null : userId.getId();
        this.flag = flag;
    }
    
    
    @Override
    public int hashCode() {
    	// 0 means not computed yet. The fields are final, so recomputing is harmless.
    	if (this.hash == 0)
    		this.hash = Objects.hash(this.processName, this.userId, this.flag);
	    return this.hash;
    }
    
	/**
     * Tests the key for equality to another object.
     * 
     * @param obj	The other object.
     * 
     * @return {@code true} if process name, user id and flag are equal, otherwise 
     *    {@code false}.
	 */
    
	@Override
	public boolean equals(Object obj) {
		if(obj == null)
			return false;

		if(!(obj instanceof PermissionCacheKey))
			return false;

		PermissionCacheKey other = (PermissionCacheKey)obj;
		if (other.userId == null) {
			if (this.userId != null)
				return false;
		} else {
			if (this.userId == null)
				return false;
			else if (!this.userId.equals(other.userId))
				return false;
		}
		if (!this.processName.equals(other.processName))
			return false;
		// Comparing with == works because autoboxing yields the canonical TRUE and FALSE, and both
		// flags are null for keys from the short constructor.
		return (other.flag == this.flag);
	}    
}
