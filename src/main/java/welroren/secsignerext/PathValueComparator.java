/*
 * Orders keys of a shared value map by a value found inside each key's entry. When both entries
 * are maps, it walks down the path and compares the leaf values. Dates sort newest first, strings
 * case-insensitively and other comparables naturally. Anything left over falls back to lower-cased
 * string form with nulls first.
 */
package welroren.secsignerext;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;

public class PathValueComparator implements Comparator<String>{

	private Map<String, Object> values;
	private String [] path;
	
	public PathValueComparator(Map<String, Object> values, String [] path){
		this.values = values;
		this.path = path;
	}

	@Override
	public int compare(String key1, String key2) {
		
		Object comp1;
		Object comp2;
		
		if(this.values.get(key1) instanceof Map && this.values.get(key2) instanceof Map){
			
			Map<String, Object> map1= (Map<String, Object>) this.values.get(key1);
			Map<String, Object> map2= (Map<String, Object>) this.values.get(key2);
			
			// Index of the leaf key, so the path needs at least one element. For path
			// {"details","date"} it is 1: the loop steps once into "details" and the leaf lookup
			// reads "date".
			int path_length= path.length-1;
			
			if( path_length > 0){
				
				for(int i=0; i < path.length -1; i++){
					
					map1= map1 == null ? null : (Map<String, Object>) map1.get(path[i]);
					map2= map2 == null ? null : (Map<String, Object>) map2.get(path[i]);
				}
			}
	
			comp1= map1 == null ? null : map1.get(path[path_length]);
			comp2= map2 == null ? null : map2.get(path[path_length]);

			// Negated so that later dates come first.
			if(comp1 instanceof Date && comp2 instanceof Date) return -1* ((Date) comp1).compareTo((Date) comp2);
			if(comp1 instanceof String && comp2 instanceof String) return ((String)comp1).toLowerCase().compareTo(((String)comp2).toLowerCase());
			if(comp1 instanceof Comparable && comp2 instanceof Comparable) {
				try {
					return ((Comparable)comp1).compareTo(comp2);
				} catch (ClassCastException e) {
					// incompatible types: compare by string form below
				}
			}
		}else {
			
			comp1 = this.values.get(key1);
			comp2 = this.values.get(key2);
			
		}
		
		if(comp1 == null && comp2 == null) return 0;
		if(comp1 == null) return -1;
		if(comp2 == null) return 1;
		
		return String.valueOf(comp1).toLowerCase().compareTo(String.valueOf(comp2).toLowerCase());
		
	}
	
}
