package welroren.secsignerext;

/**
 * One signature position (annotation field) on a document of a portfolio step, as the signature
 * editor sends it.
 */
public class DocSigAnnotData extends AbstractTO {

	private static final long serialVersionUID = 20261217001L;

	private Long documentId;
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

	public Integer getPage() {
		return page;
	}

	public String getFieldName() {
		return fieldName;
	}

	public Float getX() {
		return x;
	}

	public Float getY() {
		return y;
	}

	public Float getWidth() {
		return width;
	}

	public Float getHeight() {
		return height;
	}

	public String getLabel() {
		return label;
	}
}
