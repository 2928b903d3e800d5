/*
 * Wraps a Date as a PDF literal string object whose bytes are DateUtils.toPdfDate's text encoded
 * as UTF-8; the no-argument constructor uses the current time.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * A string representation of a date.
 */
public class PdfDateString extends PdfStringObject {

	public PdfDateString(@NotNull Date date) {
		super(
				DateUtils.toPdfDate(date).getBytes(StandardCharsets.UTF_8),
				PdfString.StringForm.LITERAL,
				true
		);
	}

	/**
	 * Constructor using the current date.
	 */
	public PdfDateString()
	{
		super(
				DateUtils.toPdfDate(new Date()).getBytes(StandardCharsets.UTF_8),
				PdfString.StringForm.LITERAL,
				true
		);
	}
}
