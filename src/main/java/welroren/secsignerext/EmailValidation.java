package welroren.secsignerext;

import java.util.Date;

/**
 * A ticket mailed to the owner of a SecSign ID (table EmailValidation): of type 1 to lock the
 * SecSign ID irrecoverably, of type 2 to confirm an e-mail address. It is marked checked once its
 * link was opened.
 */
public class EmailValidation extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/** Ticket type: lock the SecSign ID irrecoverably. */
	public static final int TYPE_LOCK = 1;
	/** Ticket type: confirm the e-mail address. */
	public static final int TYPE_EMAIL_CONFIRMATION = 2;

	private static final String[] attributeNames = { "secSignIdId", "ticket", "ticketType", "emailAddress", "created", "checked" };

	private Long secSignIdId;
	private String ticket;
	private Integer ticketType;
	private String emailAddress;
	private Date created;
	private Boolean checked;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getSecSignIdId() {
		return secSignIdId;
	}

	public void setSecSignIdId(Long secSignIdId) {
		this.secSignIdId = secSignIdId;
	}

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	public Integer getTicketType() {
		return ticketType;
	}

	public void setTicketType(Integer ticketType) {
		this.ticketType = ticketType;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Boolean getChecked() {
		return checked;
	}

	public void setChecked(Boolean checked) {
		this.checked = checked;
	}
}
