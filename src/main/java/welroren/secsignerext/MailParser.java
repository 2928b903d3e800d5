package welroren.secsignerext;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
	 * Parser for mails.
	 */
	@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
	public class MailParser {
	
		/**
		 * Parses a mail.
		 *
		 * @param mailData the mail to parse.
		 * @return the parsed mail.
		 * @throws ServiceException thrown if an error occurs during parsing.
		 */
		@NotNull
		public ParsedMail parseMail(final byte[] mailData) throws ServiceException {
			// Only IOException is wrapped. Any other failure in the parse call passes through
			// unchanged.
			try {
				return new ParsedMail(MimePart.parse(null, mailData));
			} catch (IOException e) {
				throw new ServiceException("Error while trying to parse mail", e);
			}
		}
	}
