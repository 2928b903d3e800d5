package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.TrustedCACerts;

/**
 * Trusted CA pair response.
 */
public class TrustedCaPairResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100010L;

	/**
	 * Primary and secondary arrays are independent; either may be null or empty, and both are
	 * stored by reference, not copied.
	 */
	private TrustedCACerts[] primaryCas;

	private TrustedCACerts[] secondaryCas;

	/**
	 * Only a getter exists here; null on a freshly constructed instance.
	 */
	private String label;

	public TrustedCaPairResponse() {
	}

	public TrustedCaPairResponse(int result, String errors) {
		super(result, errors);
	}

	/**
	 * Primary trusted CA list
	 */
	public TrustedCACerts[] getPrimaryCas() {
		return primaryCas;
	}

	/**
	 * Primary trusted CA list
	 */
	public void setPrimaryCas(TrustedCACerts[] primaryCas) {
		this.primaryCas = primaryCas;
	}

	/**
	 * Secondary trusted CA list
	 */
	public TrustedCACerts[] getSecondaryCas() {
		return secondaryCas;
	}

	/**
	 * Secondary trusted CA list
	 */
	public void setSecondaryCas(TrustedCACerts[] secondaryCas) {
		this.secondaryCas = secondaryCas;
	}


	/**
	 * The label
	 */
	public String getLabel() {
		return label;
	}
}
