package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.EvidRecCache;

public class EvidRecCacheDao extends AbstractDao<EvidRecCache> {

	public EvidRecCacheDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}
	
	@Override
	protected EvidRecCache newEntity() {
		return new EvidRecCache();
	}
    
    /**
     * Loads the cached evidence record with the given ID from the database.
     * 
     * @param id the ID value of the evidence record
     * 
     * @return the bytes of the evidence record
     * 
     * @throws SQLException if the ID is null or the evidence record cannot be found
     */
    public byte[] loadCachedBytes(Long id, Connection con) throws SQLException, ServiceException {

    	// A null ID is reported as SQLException, the same type as a missing record, so callers
    	// handle both cases alike.
    	if (null == id) {
    		throw new SQLException("ID for cached evidence record " + id + " could not be found.");
    	}

    	EvidRecCache evidenceRecord = findById(id, con);

    	// A null result is turned into an exception, so this method never returns for a record
    	// that was not found.
    	if (null == evidenceRecord) {
    		throw new SQLException("Cached evidence record " + id + " could not be found.");
    	}
    	return evidenceRecord.getData();

    }


}
