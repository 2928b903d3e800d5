package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Exports the Stripe invoices and payments of an organisation for a time frame as CSV files: the
 * invoices as a plain list, the payments as DATEV booking lines (balance transactions: a charge is
 * booked from the clearing to the revenue account, its fee to the fee account, a payout to the bank
 * account). Amounts are in minor units of Stripe, written with a comma and two decimals.
 */
public final class InvoiceExporter {

	private InvoiceExporter() {
	}

	/** @return the invoices created in the time frame, only the paid ones if asked, as "invoices.csv" */
	@NotNull
	public static UploadedFile exportInvoices(@NotNull Date begin, @NotNull Date end, boolean onlyPaid, @NotNull Long orgId) throws WorkflowException {
		StringBuilder csv = new StringBuilder("Number;Date;Customer;Email;Amount;Currency;Status\r\n");
		try {
			for (JsonObject invoice : StripeApi.list("/v1/invoices?" + createdRange(begin, end) + (onlyPaid ? "&status=paid" : ""), orgId)) {
				csv.append(invoice.getString("number")).append(';')
						.append(new SimpleDateFormat("dd.MM.yyyy").format(new Date(Long.parseLong(invoice.getString("created")) * 1000))).append(';')
						.append(invoice.getString("customer_name")).append(';')
						.append(invoice.getString("customer_email")).append(';')
						.append(amount(invoice.getString("total"))).append(';')
						.append(invoice.getString("currency")).append(';')
						.append(invoice.getString("status")).append("\r\n");
			}
		} catch (JsonParseException e) {
			throw new WorkflowException("Can't read the Stripe invoices", 500, e);
		}
		return new UploadedFile(csv.toString().getBytes(StandardCharsets.UTF_8), "text/csv", "invoices.csv");
	}

	/** @return the balance transactions of the time frame as DATEV booking lines, as "payments.csv" */
	@NotNull
	public static UploadedFile exportPayments(@NotNull Date begin, @NotNull Date end, int consultantNumber, int clientNumber, int accountLength,
			int clearingAccount, int bankAccount, int feeAccount, int revenueAccount, String taxKey, @NotNull Long orgId) throws WorkflowException {
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		StringBuilder csv = new StringBuilder();
		csv.append("\"EXTF\";700;21;\"Buchungsstapel\";13;;;;;;").append(consultantNumber).append(';').append(clientNumber).append(';')
				.append(new SimpleDateFormat("yyyy").format(begin)).append("0101;").append(accountLength).append(';')
				.append(day.format(begin)).append(';').append(day.format(end)).append("\r\n");
		csv.append("Umsatz;Soll/Haben-Kennzeichen;WKZ Umsatz;Konto;Gegenkonto;BU-Schlüssel;Belegdatum;Belegfeld 1;Buchungstext\r\n");
		try {
			for (JsonObject transaction : StripeApi.list("/v1/balance_transactions?" + createdRange(begin, end), orgId)) {
				String date = new SimpleDateFormat("ddMM").format(new Date(Long.parseLong(transaction.getString("created")) * 1000));
				String currency = transaction.getString("currency").toUpperCase();
				String id = transaction.getString("id");
				long gross = Long.parseLong(transaction.getString("amount"));
				if ("payout".equals(transaction.getString("type"))) {
					csv.append(booking(-gross, currency, bankAccount, clearingAccount, "", date, id, "Payout"));
				} else {
					csv.append(booking(gross, currency, clearingAccount, revenueAccount, taxKey, date, id, transaction.getString("description")));
				}
				long fee = Long.parseLong(transaction.getString("fee"));
				if (fee != 0) {
					csv.append(booking(fee, currency, feeAccount, clearingAccount, "", date, id, "Stripe fee"));
				}
			}
		} catch (JsonParseException e) {
			throw new WorkflowException("Can't read the Stripe balance transactions", 500, e);
		}
		return new UploadedFile(csv.toString().getBytes(StandardCharsets.UTF_8), "text/csv", "payments.csv");
	}

	/** One booking line: a positive amount is debited (S) to the account, a negative one credited (H). */
	private static String booking(long amount, String currency, int account, int contraAccount, String taxKey, String date, String receipt, String text) {
		return amount(String.valueOf(Math.abs(amount))) + ';' + (amount < 0 ? "H" : "S") + ';' + currency + ';' + account + ';' + contraAccount + ';'
				+ (taxKey == null ? "" : taxKey) + ';' + date + ';' + receipt + ";\"" + (text == null ? "" : text.replace("\"", "'")) + "\"\r\n";
	}

	private static String createdRange(Date begin, Date end) {
		return "created[gte]=" + begin.getTime() / 1000 + "&created[lte]=" + end.getTime() / 1000;
	}

	private static String amount(String minorUnits) {
		long value = minorUnits == null ? 0 : Long.parseLong(minorUnits);
		return (value < 0 ? "-" : "") + Math.abs(value) / 100 + ',' + String.format("%02d", Math.abs(value) % 100);
	}
}
