/*
 * Binds no entity type: the class extends the raw AbstractDao, and newEntity returns null.
 */
package welroren.secsignerext;

@RestResource
public class PlaceholderDao extends AbstractDao {
	
	class Placeholder {
		
	}


	@Override
	protected Entity newEntity() {
		return null;
	}

	
}
