/*
 * Lookup entity for workflow action types, with a required description, a bulk flag and a fixed
 * catalogue of action kinds. ActionKind maps each kind to a numeric id, a display label and a
 * string key, and fromKey finds a kind by its key through a map built on first use. The entity
 * itself is neither copyable nor archivable and uses wflActionTypeId as its id name.
 */
package welroren.workflow.bo;

import java.util.Map;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.EnumMapUtils;
import welroren.secsignerext.ValidationException;

public class WorkflActionType extends Entity {
	private static final long serialVersionUID = 20240906001L;
	private Integer typeId;

	/**
	 * Published as the attribute bulkPossible and read by getBulkPossible; as a boxed Boolean it
	 * may be null.
	 */
	private Boolean bulkPossible;
	
	public enum ActionKind {
		VIEW_AND_CHECK(1, "View and check", "view-and-check", true),
		SIMPLE_SIGNATURE(2, "Simple signature", "simple-signature", true),
		ADVANCED_SIGNATURE(3, "Advanced signature", "advanced-signature", true),
		QUALIFIED_SIGNATURE(4, "Qualified signature", "qualified-signature", true),
		/**
		 * Ids are not in declaration order and have gaps: the remote kinds use 18, 8, 9 and 17,
		 * and the later groups run from 19 to 26, so never derive an id from ordinal().
		 */
		QUALIFIED_ELECTRONIC_SEAL(5, "Qualified electronic seal", "qualified-electronic-seal", false),		
		
		GENERAL_SIGNATURE(21, "General Signature", "general-signature", false),
		ACKNOWLEDGEMENT(26, "Acknowledgement", "acknowledgement", false),

		SIMPLE_REMOTE_SIGNATURE(18, "Simple remote signature", "simple-remote-signature", true),		
		ADVANCED_REMOTE_SIGNATURE(8, "Advanced remote signature", "advanced-remote-signature", true),
		QUALIFIED_REMOTE_SIGNATURE(9, "Qualified remote signature", "qualified-remote-signature", true),
		QUALIFIED_REMOTE_ELECTRONIC_SEAL(17, "Qualified remote electronic seal", "qualified-remote-electronic-seal", false),	
		
		TIMESTAMP(19, "Timestamp", "timestamp", false),
		
		FORM_FILL(20, "Form fill", "form-fill", false),
		
		DOCUMENT_UPLOAD(22, "Document upload", "document-upload", false),
		DOCUMENT_CHECK(23, "Document check", "document-check", false),
		INITIALS(24, "Initials", "initials", false),
		
		BULK_SIGNATURE(25, "Bulk Signature", "bulk-sign", false);
		
		private final Long id;
		private final String label;
		private final String key;
		/**
		 * Set from the constructor's last argument: true for view and check and for the simple,
		 * advanced and qualified signatures, local and remote, and false for the rest.
		 */
		private final Boolean bulkCapable;
		
		ActionKind(int id, String label, String key, boolean bulkCapable){
			// The int id is widened to long and boxed, so getId returns a Long, for example 25L
			// for BULK_SIGNATURE.
			this.id = (long)id;
			this.label = label;
			this.key = key;
			this.bulkCapable = bulkCapable;
		}
		
		public Long getId() { return id; }
		public String getLabel() { return label; }
		public String getKey() { return key; }
		
        // built lazily on first lookup
        private static Map<String,ActionKind> lookup = null;
        public static ActionKind fromKey(String key) {
            // The map is filled on the first call and reused afterwards; it indexes every constant
            // by getKey, so fromKey("bulk-sign") yields BULK_SIGNATURE. Keys must stay distinct so
            // that each key finds a single constant.
            if (lookup == null) {
                lookup = EnumMapUtils.indexBy(
                    ActionKind.values(),
                    e -> e.getKey());
            }
            return lookup.get(key);
        }
	}
	
	private static final String attributeNames[] = new String[]
		{"wflActionTypeId", "description", "bulkPossible"};

	@Override
	public String[] defAttributes() { return attributeNames; }
	@Override
	public boolean isCopyable() { return false; }
	@Override
	public boolean isArchivable() { return false; }

	@Override
	public void validate() throws ValidationException {
		String descr = getDescription();
		// Same description rule as the access type: required, at most 100 characters, with null
		// tested before length.
		if (descr == null) {
			throw new ValidationException(this, "Description",
							BoErrorType.REQUIRED);
		} else if (descr.length() > 100) {
			throw new ValidationException(this, "Description",
							BoErrorType.TOO_LONG);
		}
	}
	
	@Override
	public String getIdName() { return "wflActionTypeId"; }

	public Integer getTypeId() {
		return typeId;
	}
	public Boolean getBulkPossible() {
		return bulkPossible;
	}

}
