package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A list of documents that can be locked.
 */

public class SignableDocumentList {
	/**
	 * Stays null until ensureItems runs. The static helpers and getItems treat null the same as an
	 * empty list.
	 */
	List<DocumentContent> items;

	/**
	 * Locking does not block add2 or addAll2. It only changes what toArray2 returns, and concat
	 * copies it to the new list.
	 */
	private boolean locked;

	/**
     * Provides static members to safely access a (possibly null) signable document list.
     */
    //region SignableDocumentListExtensions
    /**
     * Whether the given signable document list is either null or an empty list.
     *
     * @param l The signable document list to check.
     * @return True, if the list is empty or null, otherwise false.
     */
    public static boolean isEmpty(SignableDocumentList l) {
        if (l == null) return true;
        return CollectionUtil.isEmpty(l.items);
    }

    /**
     * Gets size of the list (if exists)
     *
     * @param l the signable document list
     * @return 0 if l is null, otherwise the size of the list
     */
    public static int size(SignableDocumentList l) {
        if (l == null) return 0;
        return CollectionUtil.size(l.items);
    }

    /**
     * Whether the given signable document list is locked.
     *
     * @param l The signable document list to check.
     * @return False, if the list is null, otherwise whether it is locked.
     */
    public static boolean isListLocked(SignableDocumentList l) {
        if (l == null) return false;
        return l.isLocked();
    }

    /**
     * Gets the contents of the signable document list as an array
     *
     * @param l the signable document list to access
     * @return null if l is empty or null, otherwise the documents depending on l.locked
     */
    public static DocumentContent[] toArray2(SignableDocumentList l) {
        // Returns null, not an empty array, for a null or empty list.
        if (isEmpty(l)) {
            return null;
        }
        // A locked list only returns the documents that have a content type
        if (l.isLocked()) {
            // The filtered array can be empty. For example, a locked list of two documents,
            // neither with a content type, yields length 0.
            return l.items.stream().filter(pd -> Objects.nonNull(pd.getContentType())).toArray(DocumentContent[]::new);
        } else {
            return l.items.toArray(new DocumentContent[0]);
        }
    }
    //endregion

    /**
     * Appends documents to a (possibly null) signable document list.
     *
     * @param a The first document list.
     * @param b The other documents.
     * @return a if b is empty, otherwise a new list with the documents of both, locked like a.
     */
    public static SignableDocumentList concat(SignableDocumentList a, List<DocumentContent> b) {
        // Returns a itself, possibly null, so an empty b never produces a new list.
        if (CollectionUtil.isEmpty(b)) {
            return a;
        }
        if (a == null) {
            // The new list copies b's elements into its own ArrayList and is unlocked.
            return SignableDocumentList.fromList(b);
        }
        // a keeps its items. For example, a locked a with 2 documents plus a b with 1 gives a new
        // locked list of 3. ensureItems may give a an empty list as a side effect.
        SignableDocumentList al = SignableDocumentList.fromList(Stream.concat(a.ensureItems().stream(), b.stream()).collect(Collectors.toList()));
        al.setLocked(a.isLocked());
        return al;
    }

    //region Construction
    /**
     * Creates a new signable document list from an existing list
     *
     * @param items The items to make signable.
     * @return A new signable document list.
     */
    public static SignableDocumentList fromList(List<DocumentContent> items) {
        return new SignableDocumentList(items);
    }

    public SignableDocumentList(){
    }
    /**
     * list of documents
     * @param docs list
     */
    public SignableDocumentList(List<DocumentContent> docs){
        // Copies the elements into a new internal list, so later changes to docs are not seen. A
        // null docs throws NullPointerException.
        addAll2(docs);
    }

    /**
     * Creates a new signable document list from a single parameter
     *
     * @param item The item to make signable.
     */
    public SignableDocumentList(DocumentContent item){
    	// A null item is stored as an element, not rejected.
    	add2(item);
    }
    //endregion

    //region Helpers
    private final List<DocumentContent> ensureItems(){
        // Lazy initialisation. Every accessor goes through here, so items is never null once any
        // instance method has run.
        if (items == null) items = new ArrayList<>();
        return items;
    }

    public void addAll2(List<DocumentContent> c){
        ensureItems().addAll(c);
    }

    public void add2(DocumentContent c){
        ensureItems().add(c);
    }
    //endregion

    //region Properties
    public List<DocumentContent> getItems(){
        // Returns the live internal list, never null. Changes made through it change this object.
        return ensureItems();
    }

    /**
     * Whether this document list is locked.
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * Sets whether this document list is locked.
     */
    public void setLocked(boolean value) {
        locked = value;
    }
    //endregion
}
