/*
 * Response exposing a list of ResponseItem objects; getItems() returns the stored list itself,
 * which is null if never assigned.
 */
package welroren.secsignerext;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;

public class ItemListResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;

	private List<ResponseItem> items;

	public ItemListResponse() {
	}

	public ItemListResponse(int result, String errors) {
		super(result, errors);
	}

	/**
	 * Result items
	 */
	public List<ResponseItem> getItems() {
		return this.items;
	}
}
