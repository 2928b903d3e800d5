/*
 * Algorithm catalogue entity holding a name, two URLs and the catalogue itself as raw bytes. This
 * class only exposes these values through getters. The entity is neither versioned nor audited.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

public class AlgoCat extends Entity {
	private static final long serialVersionUID = 100001L;

	private String algoCatName;
	private String algoCatNameUrl;
	private String algoCatUrl;
	private byte[] algoCat;

	protected static String[] attributeNames = {
		"algoCatName",
		"algoCatNameURL",
		"algoCatURL",
		"DateChanged",
		"algoCat"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public boolean isVersioned() {
		return false;
	}

	public String getAlgoCatName(){
		return algoCatName;
	}

	public String getAlgoCatNameUrl(){
		return algoCatNameUrl;
	}

	public String getAlgoCatUrl(){
		return algoCatUrl;
	}

	/**
	 * Returns the stored array itself, so a caller that writes into it changes this entity's
	 * content.
	 */
	public byte[] getAlgoCat(){
		return algoCat;
	}

	@Override
	public boolean isAudited() {
		return false;
	}

}
