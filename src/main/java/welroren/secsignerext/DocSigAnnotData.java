/*
 * Carries the place of one signature field on a document page as plain settable properties with no
 * checks, so any of them may be null when the sender leaves it out.
 */
package welroren.secsignerext;

/**
 * One signature position (annotation field) on a document of a portfolio step, as the signature
 * editor sends it.
 */
public class DocSigAnnotData extends AbstractTO {

	private static final long serialVersionUID = 20261217001L;

	private Long documentId;
	/**
	 * Page and the position and size values are boxed, so an unset value stays null rather than
	 * defaulting to 0.
	 */
	private Integer page;
	private String fieldName;
	private Float x;
	private Float y;
	private Float width;
	private Float height;
	private String label;

	public Long getDocumentId() {
		return documentId;
	}

	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
	}

	public Integer getPage() {
		return page;
	}

	public void setPage(Integer page) {
		this.page = page;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public Float getX() {
		return x;
	}

	public void setX(Float x) {
		this.x = x;
	}

	public Float getY() {
		return y;
	}

	public void setY(Float y) {
		this.y = y;
	}

	public Float getWidth() {
		return width;
	}

	public void setWidth(Float width) {
		this.width = width;
	}

	public Float getHeight() {
		return height;
	}

	public void setHeight(Float height) {
		this.height = height;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
