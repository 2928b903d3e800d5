/*
 * A raw MIME message goes through MailParser, and MailHeaderExtractionService then reads the
 * sender, recipients, subject, message ids and date from the parsed result. The test checks that
 * encoded words are decoded and that addresses lose their display names and are lower-cased. It
 * also checks that a folded References header yields one id per line and that the text body is
 * separated from the base64 attachment. A mail without a From header parses, but header extraction
 * refuses it.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class MailParsingTest {

	/**
	 * A multipart/alternative part sits inside multipart/mixed, and the body asserted below is its
	 * text/plain part, not the HTML one. The trailing "=" before CRLF is a quoted-printable soft
	 * line break, so the two text lines join into one.
	 */
	private static final String MAIL = "From: =?UTF-8?Q?J=C3=B6rg?= <Joerg@Example.org>\r\n"
			+ "To: \"Doe, Jane\" <jane@example.org>, bob@example.org\r\n"
			+ "Subject: =?UTF-8?B?R3LDvMOfZQ==?=\r\nMessage-ID: <m2@example.org>\r\n"
			+ "In-Reply-To: <m1@example.org>\r\nReferences: <m0@example.org>\r\n <m1@example.org>\r\n"
			+ "Date: Tue, 3 Jun 2008 11:05:30 +0200 (CEST)\r\n"
			+ "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
			+ "--b1\r\nContent-Type: multipart/alternative; boundary=b2\r\n\r\n"
			+ "--b2\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n"
			+ "Hall=C3=B6 =\r\nWelt\r\n--b2\r\nContent-Type: text/html\r\n\r\n<p>Hallo</p>\r\n--b2--\r\n"
			+ "--b1\r\nContent-Type: application/pdf; name=a.pdf\r\nContent-Disposition: attachment; filename=\"a.pdf\"\r\n"
			+ "Content-Transfer-Encoding: base64\r\n\r\nJVBERg==\r\n--b1--\r\n";

	@Test
	void parsesHeadersBodyAndAttachments() throws Exception {
		ParsedMail mail = new MailParser().parseMail(MAIL.getBytes(StandardCharsets.UTF_8));
		MailHeaders headers = new MailHeaderExtractionService().extractHeaders(mail);
		assertEquals("joerg@example.org", headers.getMailFrom());
		assertEquals(List.of("jane@example.org", "bob@example.org"), headers.getMailRecipientsTo().getTo());
		assertEquals("Grüße", headers.getSubject());
		assertEquals("m2@example.org", headers.getMessageId());
		assertEquals("m1@example.org", headers.getInreplyto());
		assertEquals(List.of("m0@example.org", "m1@example.org"), headers.getReferences());
		// The expected milliseconds are the Date header's local time moved to UTC by its +0200
		// offset; the parenthesised zone name after the offset must not change the result.
		assertEquals(1212483930000L, headers.getMailDate().getTime());
		assertEquals("Hallö Welt", new String(mail.getBody(), StandardCharsets.UTF_8));
		assertEquals(1, mail.getAttachments().size());
		assertEquals("a.pdf", mail.getAttachments().get(0).getFilename());
		assertEquals("%PDF", new String(mail.getAttachments().get(0).getContent(), StandardCharsets.US_ASCII));
	}

	@Test
	void mailWithoutSenderIsRefused() throws Exception {
		// Only the To header is present: parsing still succeeds and keeps the single-part body,
		// and the missing sender makes extraction throw ServiceException.
		ParsedMail mail = new MailParser().parseMail("To: a@b.de\r\n\r\nHi".getBytes(StandardCharsets.US_ASCII));
		assertThrows(ServiceException.class, () -> new MailHeaderExtractionService().extractHeaders(mail));
		assertEquals("Hi", new String(mail.getBody(), StandardCharsets.US_ASCII));
	}
}
