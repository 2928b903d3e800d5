/*
 * Holds one resolved signer's user id, username, email and full name, and turns them into a
 * select-list option.
 */
package welroren.secsignerext;

import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SignerInfo
{
	private Long userId;
	
	private String username;
	
	private String email;
	
	private String fullName;
	
	public SignerInfo(Long userId, String username, String email, String fullName)
	{
		this.userId = userId;
		this.username = username;
		this.email = email;
		this.fullName = fullName;
	}
	
	public Long getUserId()
	{
		return userId;
	}
	
	/**
	 * The label joins the non-blank values of full name, username and email with " / ". For
	 * example, a blank username gives "fullName / email". The value is the user id, which must be
	 * non-null.
	 */
	public QueryOption toListItem()
	{
		String listItemLabel = Stream.of(fullName, username, email)
				.filter(item -> item != null && !item.trim().isEmpty())
				.collect(Collectors.joining(" / "));
		
		return new QueryOption(userId.toString(), listItemLabel);
	}

	public String getEmail() {
		return email;
	}
}
