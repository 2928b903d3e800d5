/*
 * Turns a parsed mail's header strings into one MailHeaders value: From, Message-Id, In-Reply-To,
 * Date, the To/CC/BCC recipients, the subject and References. Each header goes through one of
 * three HeaderParser instances held by the service. From and recipient failures raise a
 * ServiceException and stop the extraction. Message-Id, In-Reply-To, References and Date failures
 * are only logged and give null, so a mail with broken optional headers still yields headers.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
	 * Parses multiple email related Header fields and returns the result.
	 */
	@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
	public class MailHeaderExtractionService {
	
		/**
		 * The parsers are created with the service and reused on every call. messageIdParser
		 * serves Message-Id, In-Reply-To and References alike.
		 */
		private HeaderParser<Date>         dateParser    = new DateHeaderParser();
		private HeaderParser<List<String>> addressParser = new RecipientHeaderParser();
		private HeaderParser<List<String>> messageIdParser = new MessageIdHeaderParser();
	
		public MailHeaders extractHeaders(@NotNull final ParsedMail parsedMailTO) throws ServiceException {
			Objects.requireNonNull(parsedMailTO, "MailHeaderExtractionService.extractHeaders: parsedMailTO must not be null");
	
			// Arguments are evaluated left to right, so a bad From header throws before any other
			// header is parsed.
			return new MailHeaders(
					parseMailFrom(parsedMailTO),
					parseMessageId(parsedMailTO),
					parseInReplyTo(parsedMailTO),
					parseDate(parsedMailTO),
					parseRecipients(parsedMailTO),
					parsedMailTO.getSubject(),
					parseReferences(parsedMailTO)
			);
		}
	
		@Nullable
		private String parseMessageId(@NotNull final ParsedMail parsedMailTO) {
			Objects.requireNonNull(parsedMailTO, "MailHeaderExtractionService.parseMessageId: parsedMailTO must not be null");
	
			final String messageIdHeader = parsedMailTO.getHeaderValue("Message-Id");

			// A null or empty header gives null without calling the parser.
			if (StringUtils.isEmpty(messageIdHeader))
			{
				return null;
			}

			try
			{
				var messageId = this.messageIdParser.parse(messageIdHeader);
				// Several ids reject the header entirely. For example, a header holding two ids
				// gives null, not the first one.
				if (messageId.size() > 1)
				{
					Logger.warn("Mail " + parsedMailTO.getSubject() + " contained multiple Message-Ids. This is invalid syntax. Skipping this value.");
					return null;
				}
				else if (messageId.isEmpty())
				{
					return null;
				}
				else
				{
					return messageId.get(0);
				}
			}
			catch (HeaderParseException e)
			{
				Logger.warn(e);
				return null;
			}
		}

		@Nullable
		private String parseInReplyTo(@NotNull final ParsedMail parsedMailTO) {
			Objects.requireNonNull(parsedMailTO, "MailHeaderExtractionService.parseInReplyTo: parsedMailTO must not be null");

			final String inReplyToHeader = parsedMailTO.getHeaderValue("In-Reply-To");

			if (StringUtils.isEmpty(inReplyToHeader))
			{
				return null;
			}

			try
			{
				final List<String> parsed = this.messageIdParser.parse(inReplyToHeader);
				// We only support exactly one In-Reply-To for now
				if (parsed.size() > 1)
				{
					// Unlike Message-Id, several In-Reply-To values are still accepted. Only the
					// first one is kept, after this warning.
					Logger.warn("Mail " + parsedMailTO.getSubject() + " contained multiple InReplyTo values, which is unsupported. Will only use the first");
				}
				return parsed.isEmpty() ? null : parsed.get(0);
			}
			catch (HeaderParseException e)
			{
				Logger.warn(e);
				return null;
			}
		}

		@Nullable
		private List<String> parseReferences(@NotNull final ParsedMail parsedMailTO) {
			Objects.requireNonNull(parsedMailTO, "MailHeaderExtractionService.parseReferences: parsedMailTO must not be null");

			// The header is looked up twice, once for this check and once for parsing.
			if (StringUtils.isEmpty(parsedMailTO.getHeaderValue("References"))) {
				return null;
			}

			try
			{
				// Returns every id in the order the parser gives them. The parser's list is
				// returned as it is, even if it is empty.
				return this.messageIdParser.parse(parsedMailTO.getHeaderValue("References"));
			}
			catch (HeaderParseException e)
			{
				Logger.warn(e);
				return null;
			}
		}
	
		@Nullable
		private Date parseDate(@NotNull final ParsedMail parsedMailTO) {
			Objects.requireNonNull(parsedMailTO, "MailHeaderExtractionService.parseDate: parsedMailTO must not be null");
	
			if (StringUtils.isEmpty(parsedMailTO.getHeaderValue("Date"))) {
				return null;
			}
			
			try {
				// A Date header that cannot be parsed is logged and gives null, the same as a
				// missing one.
				return this.dateParser.parse(parsedMailTO.getHeaderValue("Date"));
			} catch (HeaderParseException e) {
				Logger.warn(e);
				return null;
			}
		}
	
	

		/**
		 * From is required. A missing, empty or unparseable header, or one that yields zero or
		 * several addresses, ends in a ServiceException; otherwise the single address is returned.
		 */
		private String parseMailFrom(@NotNull final ParsedMail parsedMail)
				throws ServiceException
		{
			Objects.requireNonNull(parsedMail, "MailHeaderExtractionService.parseMailFrom: parsedMail must not be null");

			final String mailFromHeader = parsedMail.getHeaderValue("From") ;

			if (StringUtils.isEmpty(mailFromHeader))
			{
				throw new ServiceException("MailHeaderExtractionService.parseMailFrom: mailFrom must not be empty");
			}

			try
			{
				final var addressList = this.addressParser.parse(mailFromHeader);
				if (addressList.size() > 1)
				{
					// This exception is caught just below and wrapped, so a wrong address count
					// surfaces the same way as a syntax error.
					throw new HeaderParseException("Parsing mail from header resulted in multiple results");
				}
				else if (addressList.isEmpty())
				{
					throw new HeaderParseException("Parsing mail from header resulted in empty list");
				}
				else
				{
					return addressList.get(0);
				}
			}
			catch (HeaderParseException e)
			{
				throw new ServiceException("Error while trying to parse mail from", e);
			}
		}
	
		private MailRecipients parseRecipients(@NotNull final ParsedMail parsedMailTO) throws ServiceException {
			Objects.requireNonNull(parsedMailTO, "MailHeaderExtractionService.parseRecipients: parsedMailTO must not be null");
	
			final String recipientsToHeaderValue = parsedMailTO.getHeaderValue("To");
			final String recipientsCcHeaderValue = parsedMailTO.getHeaderValue("CC");
			final String recipientsBccHeaderValue = parsedMailTO.getHeaderValue("BCC");
	
			try
			{
				// Unlike CC and BCC, To reaches the parser without an emptiness check, so an
				// absent To header is handled by whatever the parser does with it.
				final List<String> recipientsTo = this.addressParser.parse(recipientsToHeaderValue);
				// An absent CC or BCC header becomes an empty list rather than null.
				final List<String> recipientsCc = StringUtils.isNotEmpty(recipientsCcHeaderValue) ? this.addressParser.parse(recipientsCcHeaderValue) : Collections.emptyList();
				final List<String> recipientsBcc = StringUtils.isNotEmpty(recipientsBccHeaderValue) ? this.addressParser.parse(recipientsBccHeaderValue) : Collections.emptyList();
	
				return new MailRecipients(recipientsTo, recipientsCc, recipientsBcc);
			} catch (HeaderParseException e) {
				// A parse failure in any one of the three headers fails the whole recipient set.
				throw new ServiceException("Error while trying to parse mail recipients", e);
			}
		}	
}
