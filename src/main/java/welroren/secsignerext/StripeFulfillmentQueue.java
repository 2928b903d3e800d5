/*
 * Runs a single background thread that turns Stripe checkout sessions, subscriptions and invoices
 * into user contingent packages. Callers persist a work row for a Stripe object ID inside their
 * own transaction; a commit hook then offers a matching entry to an in-memory delay queue that the
 * thread drains one entry at a time. For each entry the thread opens its own connection, merges
 * queued duplicates, dispatches on the ID prefix and, in one transaction, either deletes the
 * persisted row or keeps it because a delayed retry was queued. The queue field is shared by the
 * commit hooks, the consumer loop and the retry paths. The thread starts lazily on the first
 * access to the holder and, before its first take, loads the rows still persisted.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.StripeFulfillQ;
import welroren.mobile.bo.StripeSub;
import welroren.mobile.bo.StripeTA;
import welroren.mobile.bo.StripeTACntngnt;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;
import welroren.user.bo.UsrCntngntPckg;

public final class StripeFulfillmentQueue extends Thread {
	/**
	 * Template name that marks a setup-fee line item; both one-time loops skip such items, so they
	 * never create a package and never count towards "a package was assigned".
	 */
	private static final String SETUP_FEE = "SETUPFEE";
	/**
	 * Entries taken with a retry count of 0 to 3 may be queued again; an entry taken with count 4
	 * that still fails is given up. With the fixed retry in run(), that is at most five attempts
	 * for one entry.
	 */
	private static final int MAX_RETRIES = 4;

	/**
	 * A DelayQueue hands out an entry only after its delay has run out, in the order given by
	 * QueueEntry.compareTo. It is thread-safe, so commit hooks on other threads can offer while
	 * the consumer blocks in take().
	 */
	private final DelayQueue<QueueEntry> queue = new DelayQueue<>();

	/**
	 * Private, so the only instance is the one built and started by QueueHolder.
	 */
	private StripeFulfillmentQueue() {
		super();
		setName("Stripe-Fulfillment-Queue" + ThreadNames.idOf(this) + '>' + ThreadNames.currentName());
	}
	
	/**
	 * The first call loads QueueHolder, whose static initialiser builds and starts the thread; the
	 * JVM runs class initialisation once, even when several threads call this at the same time.
	 */
	private static StripeFulfillmentQueue getInstance() {
		return QueueHolder.instance;
	}

	// Starts the fulfillment consumer thread if it is not running yet.
	public static void ensureStarted() {
		// The returned instance is dropped on purpose: touching the holder is enough to start the
		// thread.
		getInstance();
	}

	/**
	 * Enqueues work for one Stripe object ID in two steps: a persisted row now and an in-memory
	 * entry after the caller's transaction commits. Repeated offers for the same ID are allowed;
	 * coalesceDuplicates merges them when one of them is taken.
	 */
	public static void offerFulfillment(@NotNull String stripeId, boolean recheckPackages, @NotNull Connection connection) throws WorkflowException {
		Objects.requireNonNull(stripeId, "Can't call offer because stripeId is null");
		Objects.requireNonNull(connection, "Can't call offer because conn is null");
		
		// First persist the work item inside the current DB transaction. The DelayQueue entry
		// is added only after commit so the consumer cannot process uncommitted database changes.
		StripeFulfillQ queueEntry;

		try {
			// The row is written through the caller's transaction, so it becomes visible together
			// with the caller's other changes. A repository failure is rethrown as a
			// WorkflowException with code 500.
			queueEntry = ServiceLocator.getInstance().resolve(StripeFulfillQRepository.class).createQueueEntry(stripeId, recheckPackages);
		} catch (SecSignException e) {
			throw new WorkflowException("Can't add Stripe ID " + stripeId + " to the fulfillment queue", 500, e);
		}
		
		// The consumer deletes the persisted row by this ID, so an entry without one could never
		// be removed from the table.
		final Long queueEntryId = Objects.requireNonNull(queueEntry.getId(), "Can't schedule Stripe fulfillment queue entry because entry id is null");
		
		// The hook captures only final locals and offers a first-try entry that is due at once
		// (retry 0, delay 0). Going through getInstance() also starts the consumer thread if
		// nothing has started it yet.
		ServiceLocator.getInstance().getCommitHooks().add(() -> getInstance().queue.offer(new QueueEntry(queueEntryId, stripeId, recheckPackages, 0, 0)));
	}

	/**
	 * Endless consumer loop. Each iteration handles exactly one taken entry with its own
	 * connection, commit or rollback, and then optionally a second transaction that clears caches.
	 */
	public void run() {
		// One request context is created for the life of the thread and is used to open, commit,
		// roll back and close every connection below.
		RequestContext secService = RequestContext.newContext();
		
		// Set up once, before any request-scoped registration is made in schedulePending or in the
		// loop.
		ServiceLocator.getInstance().ensureRequestScope();
		
		// Runs before the first take, so rows persisted before this thread started are queued
		// first. A row that is also offered by a commit hook ends up queued twice and is merged by
		// coalesceDuplicates, because both entries share the Stripe ID.
		schedulePending(secService);

		while (true) {
			QueueEntry queueItem;
			{
				try {
					Logger.debug("Waiting for next entry in Stripe Fulfillment waiting queue");
					// Blocks until the head entry's delay has reached zero; entries still waiting
					// for a retry stay in the queue and do not block entries that are due.
					queueItem = queue.take();
				} catch (InterruptedException e) {
					Logger.error(e, "Stripe queue interrupted in take()");
					try {
						sleep(1000);
					} catch (InterruptedException ex) {
						Logger.error(ex, "Stripe queue interrupted while waiting before the next run");
					}
					continue;
				}
			}
			
			// Default action: delete the persisted queue entry.
			FulfillmentAction nextAction = FulfillmentAction.DELETE_ENTRY;
			// fulfillFailed triggers the cache-reset transaction after the finally block;
			// fulfillFailedPermanently is set only together with it and also deletes the row
			// there.
			boolean fulfillFailed = false;
			boolean fulfillFailedPermanently = false;

			Connection conn = null;
			DependencyRegistry secSignRequestScopedRegistry = null;
			try {
				// Every write for this entry goes through this connection: the row and duplicate
				// deletes and all fulfillment changes. A rollback therefore undoes them all
				// together.
				conn = secService.openConnection();
				
				// Registers conn as the request-scoped Connection for this entry; the registry is
				// removed again in finally.
				secSignRequestScopedRegistry = ServiceLocator.getInstance().registerRequestScopedAll(
					DependencyRegistration.create(Connection.class, conn));
					
				// Merge further queued entries for the same Stripe ID into this one.
				queueItem = coalesceDuplicates(queueItem);
				final String stripeId = queueItem.getStripeId();

				// Checkout Sessions, Subscriptions and Invoices are dispatched by their Stripe ID prefix.
				if (stripeId.startsWith("cs_")) {
					Logger.info("Processing next Stripe Checkout Session ID " + stripeId + " for fulfillment");

					final StripeTaDao stripeTaDao = ServiceLocator.getInstance().resolve(StripeTaDao.class);

					// A missing StripeTA for a checkout session is only logged; unlike the invoice
					// and subscription paths, it is not retried, and the entry is still deleted
					// below.
					final StripeTA stripeTa = stripeTaDao.findByStripeObjectId(stripeId);
					if(stripeTa != null) {
						// Reads the current session from Stripe on behalf of the StripeTA's org,
						// so the status checks below use live data and not the stored state.
						final JsonObject checkoutSession = StripeApi.getCheckoutSession(stripeId, stripeTa.getOrgId());

						// updateFromStripeObject persists the latest Stripe status even when no
						// package should be created yet.
						Boolean fulfilled = null;
						Date fulfilledDate = null;
						String subscriptionId = null;
						
						// Three checks must all pass: the session is complete, its payment status
						// is anything but "unpaid", and the StripeTA is not yet fulfilled. The
						// last one means a session queued again after fulfillment does not create
						// a second set of packages.
						if("complete".equals(checkoutSession.getString("status")) && !"unpaid".equals(checkoutSession.getString("payment_status")) && stripeTa.isFulfilled() == false) {
							Logger.info("Stripe Checkout Session ID " + stripeId + " is paid and can be fulfilled");

							// The stored StripeTA type must match the session mode: type 1 goes
							// with "payment" and type 2 with "subscription". A mismatch falls
							// through to the final else, which only logs.
							if("payment".equals(checkoutSession.getString("mode")) && stripeTa.getType().equals(1L)) {
								Logger.info("UserIdId " + stripeTa.getUserIdId() + " bought a one time payment user contingent package which is not fulfilled yet.");
								
								// Each paid line item creates one package in the buyer's user contingent.
								final StripeTaContingentDao stripeTAContingentDao = ServiceLocator.getInstance().resolve(StripeTaContingentDao.class);
								final List<StripeTACntngnt> stripeTAContingents = stripeTAContingentDao.getContingents(stripeTa.getId());
								
								// Without StripeTACntngnt rows this branch throws, so the
								// transaction rolls back and the entry goes through the retry
								// handling in run().
								if (stripeTAContingents.isEmpty() == false) {
									// Resolved before the line items are read; it may create a
									// user contingent and an assignment, which the later rollback
									// undoes if a line item fails.
									final Long userContingentId = assignUserContingent(stripeTa.getOrgId(), stripeTa.getUserIdId(), stripeTa.getUserName(), conn);
									
									// The session's line_items.data array is read, so the session
									// fetched above must contain its line items.
									final CasJsonArray checkoutSessionLineItemsJson = checkoutSession.getObject("line_items").getArray("data");
		
									boolean packageAssigned = false;
									
									for(int i = 0; i < checkoutSessionLineItemsJson.size(); i++) {
										final JsonObject checkoutSessionLineItemJson = checkoutSessionLineItemsJson.getObject(i);
										
										// The template name comes from the TEMPLATE metadata of
										// the product behind each line item's price.
										final String cntngntTemplateName = checkoutSessionLineItemJson.getObject("price").getObject("product").getObject("metadata").getString("TEMPLATE");
										if(SETUP_FEE.equals(cntngntTemplateName)) {
											continue;
										}
										
										// Templates are looked up under the root org of the buying
										// org, not under the buying org itself.
										final CntngntTemplate cntngntTemplate = ServiceLocator.getInstance().getContingentTemplateService().findByName(cntngntTemplateName,
												OrgManager.resolveRootOrgId(stripeTa.getOrgId(), conn));
										// An unknown template here fails the whole session and
										// leads to a retry, whereas fulfillLineItems skips such a
										// line item and carries on.
										if(cntngntTemplate == null) {
											throw new ServiceException("Can't assign contingent because CntngntTemplate is null");
										}
										
										// A missing or non-numeric quantity throws here, which
										// also leads to a rollback and a retry.
										final int packageQuantity = Integer.valueOf(checkoutSessionLineItemJson.getString("quantity"));
		
										// One package per non-setup-fee line item, created with
										// the line item's quantity; the nulls leave out the
										// subscription fields used by syncSubscription.
										UserContingentPackageDao.insertPackage(cntngntTemplate, cntngntTemplate.getName(), stripeTa.getId(), stripeTa.getUserIdId(), stripeTa.getOrgId(), null, null, null, packageQuantity, userContingentId, null, conn);
										packageAssigned = true;
										Logger.info("Assigned one time package " + cntngntTemplate.getName() + " with quantity " + packageQuantity + " to user contingent " + userContingentId);
									}
									
									// A session whose line items were all setup fees has nothing
									// to fulfill and fails instead of being marked fulfilled.
									if(packageAssigned == false) {
										throw new ServiceException("Can't assign contingent because no package line item was found");
									}
									
									// Records who holds the contingent: the literal "Tenant" for
									// tenant orgs, otherwise the SecSign ID of the user
									// contingent's admin. Every StripeTACntngnt row of the
									// StripeTA gets the same value.
									try {
										final String cntngntAdminOrProvider;
										if(OrgManager.isTenant(stripeTa.getOrgId(), conn)) {
											cntngntAdminOrProvider = "Tenant";
										} else {
											cntngntAdminOrProvider = resolveSecSignId(userContingentId, stripeTa.getOrgId(), conn).getSecSignId();
										}
										
										for(final StripeTACntngnt stripeTACntngnt : stripeTAContingents) {
											stripeTAContingentDao.updateContingent(stripeTACntngnt.getId(), cntngntAdminOrProvider);
										}
									} catch (SQLException | ServiceException | WorkflowException e) {
										// The three failure types are wrapped into one
										// WorkflowException; like any exception here, it rolls the
										// entry back.
										throw new WorkflowException("Can't update StripeTACntngnt", e);
									}
									
									// Set only after the packages and the StripeTACntngnt updates
									// were written in this transaction.
									fulfilled = true;
									fulfilledDate = new Date();
								} else {
									throw new ServiceException("Can't assign contingent because StripeTACntngnt is null");
								}
							} else if("subscription".equals(checkoutSession.getString("mode")) && stripeTa.getType().equals(2L)) {
								Logger.info("UserIdId " + stripeTa.getUserIdId() + " bought a subscription package which is not fulfilled yet.");
								
								// A subscription-mode session carries the ID of the subscription
								// it created; syncSubscription is called with newSubscription
								// true, so it creates the local StripeSub row.
								subscriptionId = checkoutSession.getString("subscription");
								if(subscriptionId != null) {
									// The session only counts as fulfilled when the subscription could be synchronized.
									if(syncSubscription(true, subscriptionId, stripeTa, queueItem.isRecheckPackages(), conn)) {
										// Reached only when syncSubscription returned true. When
										// the subscription's payment still needs confirmation it
										// returns false, the session stays unfulfilled and the
										// entry is still deleted, so a later offer is needed to
										// finish it.
										final CasJsonArray chckoutSessionLineItemsJson = checkoutSession.getObject("line_items").getArray("data");
										
										// Subscription checkouts may also contain one-time price lines;
										// fulfillLineItems skips the recurring ones.
										fulfillLineItems(stripeTa, chckoutSessionLineItemsJson, true, conn);
										
										// The result of fulfillLineItems is not checked, so a
										// subscription session counts as fulfilled even when it
										// had no one-time line items.
										fulfilled = true;
										fulfilledDate = new Date();

									}
								} else {
									Logger.error("Can't fulfill the Stripe Checkout Session as the mode is subscription but no subscriptionId is set.");
									Logger.info("Stripe CheckoutSession: " + checkoutSession);
								}
							} else {
								Logger.error("Can't fulfill the Stripe Checkout Session as the mode is neither payment nor subscription.");
								Logger.info("Stripe CheckoutSession: " + checkoutSession);
							}
						} else {
							final String status = checkoutSession.getString("status");
							final String payment_status = checkoutSession.getString("payment_status");
							final boolean fulfilledFromDB = stripeTa.isFulfilled();
							Logger.info("Stripe Checkout Session ID " + stripeId + " is not paid yet or already fulfilled. Status: " + status + ", Payment Status: " + payment_status + ", Fulfilled: " + fulfilledFromDB);
						}

						// Runs for every session whose StripeTA exists, whether or not it was
						// fulfilled in this run.
						stripeTaDao.updateFromStripeObject(checkoutSession, fulfilled, fulfilledDate);

						// The payment log is marked only when this run did the fulfillment, not
						// when the session was already fulfilled before.
						if(Boolean.TRUE.equals(fulfilled)) {
							ServiceLocator.getInstance().resolve(UcPayLogRepository.class).updateFulfillment(stripeId, Boolean.TRUE, subscriptionId);
						}
					} else {
						Logger.error("Can't get Stripe TA for Checkout Session ID");
					}
					
					Logger.info("Processing of Stripe Checkout Session ID " + stripeId + " for fulfillment completed");
					
					// A checkout session never keeps its row; failures reach the catch block
					// instead, which uses the in-memory retry.
					nextAction = FulfillmentAction.DELETE_ENTRY;
				} else if(stripeId.startsWith("sub_")) {
					Logger.info("Processing next Stripe Subscription ID " + stripeId + " for fulfillment");
					
					// May return KEEP_ENTRY after queueing a delayed copy of this entry itself.
					nextAction = fulfillSubscription(queueItem, conn);
				} else if(stripeId.startsWith("in_")) {
					Logger.info("Processing next Stripe Invoice ID " + stripeId + " for fulfillment");
					
					// May return KEEP_ENTRY after queueing a delayed copy of this entry itself.
					nextAction = fulfillInvoice(queueItem, conn);
				} else {
					Logger.error("Stripe fulfillment queue entry " + queueItem.getEntryId() + " has unknown Stripe ID " + stripeId + " and will be deleted.");
				}
					
				// KEEP_ENTRY leaves the persisted row in place, because a delayed in-memory entry
				// with the same entry ID is already queued and will need it.
				if(nextAction == FulfillmentAction.DELETE_ENTRY) {
					final long deletedRows = ServiceLocator.getInstance().resolve(StripeFulfillQRepository.class).deleteQueueEntry(queueItem.getEntryId());
					Logger.info("Deleted Stripe fulfillment queue entry " + queueItem.getEntryId() + ". Deleted rows: " + deletedRows);
				}
					
				// Commit is the last step of the try block; if it fails, the catch block rolls
				// back and retries like any other failure.
				secService.commit(conn);
			} catch (Exception e) {
				// The rollback undoes the database work of this entry, including row deletes;
				// calls already made to Stripe are not undone by it.
				secService.rollback(conn, "Error when processing Stripe fulfillment queue entry", e);
				
				// Unlike the backoff in fulfillInvoice and fulfillSubscription, this retry always
				// waits a fixed 30 s. Example: an entry taken with retry count 2 fails and is
				// queued again with count 3, due 30 000 ms later.
				if(queueItem.getRetryCount() < MAX_RETRIES) {
					final int nextRetryCount = queueItem.getRetryCount()+1;
					// The retry is queued only in memory; the persisted row still exists because
					// the rollback undid its delete.
					final long nextRetryDelayMs = 30000L;
					
					Logger.warn("Retrying Stripe fulfillment queue entry " + queueItem.getEntryId() + " with Stripe ID " + queueItem.getStripeId() + " in " + nextRetryDelayMs + " ms after processing failed. Retry " + nextRetryCount + " of " + MAX_RETRIES + '.');
					queue.offer(new QueueEntry(queueItem.getEntryId(), queueItem.getStripeId(), queueItem.isRecheckPackages(), nextRetryCount, nextRetryDelayMs));
					fulfillFailed = true;
				} else {
					Logger.error("Stripe fulfillment queue entry " + queueItem.getEntryId() + " with Stripe ID " + queueItem.getStripeId() + " failed after " + queueItem.getRetryCount() + " retries and will be deleted. Manual intervention may be required.");
					fulfillFailedPermanently = true;
					fulfillFailed = true;
				}
			} finally {
				// Runs whether processing succeeded or failed, so each entry's connection and
				// registration are released before the next take.
				secService.closeConnection(conn);
				ServiceLocator.getInstance().unregisterNested(secSignRequestScopedRegistry);
			}
			
			// Uses a fresh connection and transaction, because the one used for the entry has
			// already been rolled back and closed.
			if(fulfillFailed) {
				// After a failed fulfillment the org caches are reset so they match the database again.
				Logger.info("Resetting the Org Cache as the fulfillment has failed");

				DependencyRegistry secSignRequestScopedRegistryForFulFillFailed = null;

				try {
					conn = secService.openConnection();
					
					secSignRequestScopedRegistryForFulFillFailed = ServiceLocator.getInstance().registerRequestScopedAll(
						DependencyRegistration.create(Connection.class, conn));

					// Both cache resets run on every failure, also when the entry will be retried.
					OrgTenantHelper.clearCaches();
					UrlUtils.clearBaseUrls(secService, conn);

					// If this second transaction fails too, the row stays in the table but is no
					// longer queued in memory; schedulePending picks it up again only when the
					// thread next starts.
					if(fulfillFailedPermanently) {
						final long deletedRows = ServiceLocator.getInstance().resolve(StripeFulfillQRepository.class).deleteQueueEntry(queueItem.getEntryId());
						Logger.info("Deleted failed Stripe fulfillment queue entry " + queueItem.getEntryId() + ". Deleted rows: " + deletedRows);
					}
					
					secService.commit(conn);
				} catch (Exception e2) {
					secService.rollback(conn, "Error when resetting org caches for a failed Stripe fulfillment", e2);
				} finally {
					secService.closeConnection(conn);
					ServiceLocator.getInstance().unregisterNested(secSignRequestScopedRegistryForFulFillFailed);
				}
			}
		}
	}

	/**
	 * Fulfills a paid invoice: it finds the local StripeTA by invoice ID, stops if the TA is
	 * already fulfilled or the invoice is not "paid", and then creates one-time packages from the
	 * invoice lines. It returns KEEP_ENTRY only when it queued a delayed retry for a missing
	 * StripeTA.
	 */
	private static FulfillmentAction fulfillInvoice(@NotNull QueueEntry queueItem, @NotNull Connection conn) throws WorkflowException, ServiceException, SQLException, SecSignException, JsonParseException {
		Objects.requireNonNull(queueItem, "Can't fulfill invoice because queueItem is null");
		final String invoiceId = queueItem.getStripeId();
		Objects.requireNonNull(conn, "Can't fulfill invoice because conn is null");
	
		final StripeTaDao stripeTaDao = ServiceLocator.getInstance().resolve(StripeTaDao.class);
		final StripeTA stripeTa = stripeTaDao.findByStripeObjectId(invoiceId);
		if(stripeTa == null) {
			// The local StripeTA row may not exist yet. Retry with backoff and leave the DB row untouched.
			if(queueItem.getRetryCount() < MAX_RETRIES) {
				final int nextRetryCount = queueItem.getRetryCount()+1;
				// Backoff by the current count: 0 gives 1 s, 1 gives 3 s, 2 gives 10 s and 3 gives
				// 30 s. An entry that is never found is therefore tried five times over about 44
				// s.
				final long nextRetryDelayMs = retryDelay(queueItem.getRetryCount());
				
				Logger.info("No local StripeTA exists for Invoice " + invoiceId + ". Retrying fulfillment in " + nextRetryDelayMs + " ms. Retry " + nextRetryCount + " of " + MAX_RETRIES + '.');
				
				getInstance().queue.offer(new QueueEntry(queueItem.getEntryId(), invoiceId, queueItem.isRecheckPackages(), nextRetryCount, nextRetryDelayMs));
				// The row must stay for the queued retry; run() still commits, so other work done
				// in this transaction is kept.
				return FulfillmentAction.KEEP_ENTRY;
			}
			
			Logger.error("No local StripeTA exists for paid Stripe Invoice " + invoiceId + " after " + queueItem.getRetryCount() + " retries. Fulfillment was not executed. Manual intervention is required: repair the local StripeTA/StripeTACntngnt records and recheck the invoice or refund it in Stripe.");
			
			// After the last retry the row is deleted, so this invoice is not looked at again
			// unless it is offered anew.
			return FulfillmentAction.DELETE_ENTRY;
		}
		
		if(stripeTa.isFulfilled()) {
			Logger.info("Invoice " + invoiceId + " has already been fulfilled.");
			
			// The fulfilled flag on the StripeTA guards against creating packages twice when the
			// same invoice is queued again.
			return FulfillmentAction.DELETE_ENTRY;
		}
		
		final JsonObject stripeInvoice = StripeApi.getInvoice(invoiceId, stripeTa.getOrgId());
		// Any status other than "paid" deletes the entry without a retry.
		if("paid".equals(stripeInvoice.getString("status")) == false) {
			Logger.info("Invoice " + invoiceId + " is not paid yet. Status: " + stripeInvoice.getString("status") + ", Hosted invoice URL: " + stripeInvoice.getString("hosted_invoice_url"));
			
			return FulfillmentAction.DELETE_ENTRY;
		}
		
		// With subscription false, the template name is read from each invoice line's own metadata
		// and not from the price's product.
		final boolean packageAssigned = fulfillLineItems(stripeTa, stripeInvoice.getObject("lines").getArray("data"), false, conn);
		
		// The StripeTA is marked fulfilled only if at least one package was created; otherwise the
		// entry is still deleted and only an error is logged.
		if(packageAssigned) {
			stripeTaDao.updateFromStripeObject(stripeInvoice, Boolean.TRUE, new Date());
			ServiceLocator.getInstance().resolve(UcPayLogRepository.class).updateFulfillment(invoiceId, Boolean.TRUE, null);

		} else {
			Logger.error("Invoice " + invoiceId + " is paid but contains no fulfillable one-time package line item.");
		}
		
		
		return FulfillmentAction.DELETE_ENTRY;
	}
	
	/**
	 * Maps the number of retries already done to the wait before the next one; any count from 3
	 * up, and any negative count, gives 30 s.
	 */
	private static long retryDelay(int retryCount) {
		switch(retryCount) {
			case 0 :
				return 1000L;
				
			case 1 :
				return 3000L;
				
			case 2 :
				return 10000L;
				
			default :
				return 30000L;
		}
	}
	
	/**
	 * Merges every queued entry for the same Stripe ID into the entry just taken, so one
	 * processing run covers them all. It returns the taken entry unchanged when nothing was
	 * merged, otherwise a new entry with the merged values.
	 */
	private final QueueEntry coalesceDuplicates(@NotNull QueueEntry queueItem) throws SecSignException, WorkflowException {
		Objects.requireNonNull(queueItem, "Can't coalesce duplicate Stripe fulfillment queue entries because queueItem is null");

		// Streams over all queued entries, including retries whose delay has not run out yet, so a
		// pending retry is merged and handled now instead of after its delay.
		final List<QueueEntry> duplicateEntries = queue.stream()
			.filter(e -> queueItem.getStripeId().equals(e.getStripeId()))
			.collect(Collectors.toList());
		if(duplicateEntries.isEmpty()) {
			return queueItem;
		}

		final StripeFulfillQRepository stripeFulfillQRepository = ServiceLocator.getInstance().resolve(StripeFulfillQRepository.class);
		boolean recheckPackages = queueItem.isRecheckPackages();
		int retryCount = queueItem.getRetryCount();
		int deletedDuplicateCount = 0;
		
		for(final QueueEntry duplicateEntry : duplicateEntries) {
			// The taken entry stays; queued duplicates are removed and their recheck flag and
			// retry count are merged into it.
			if(queue.remove(duplicateEntry)) {
				recheckPackages = recheckPackages || duplicateEntry.isRecheckPackages();
				// The highest retry count wins. Example: the taken entry has count 0 and a merged
				// retry has count 3, so the result has count 3; one more failure queues count 4,
				// and the failure after that is final.
				retryCount = Math.max(retryCount, duplicateEntry.getRetryCount());
				
				// The duplicate rows are deleted within the entry's transaction, so a later
				// rollback brings them back in the table.
				final long duplicateEntryDeletedRows = stripeFulfillQRepository.deleteQueueEntry(duplicateEntry.getEntryId());
				deletedDuplicateCount++;
				
				Logger.info("Deleted duplicate Stripe fulfillment queue entry " + duplicateEntry.getEntryId() + " for Stripe ID " + duplicateEntry.getStripeId() + ". Deleted rows: " + duplicateEntryDeletedRows);
			}
		}
		
		// All duplicates may have failed to be removed, in which case the taken entry is returned
		// unchanged.
		if(deletedDuplicateCount == 0) {
			return queueItem;
		}
		
		// The merged recheck flag is also written to the kept row, so a restart reloads the entry
		// with recheck set.
		if(recheckPackages && queueItem.isRecheckPackages() == false) {
			final long queueUpdatedRows = stripeFulfillQRepository.updateQueueEntry(queueItem.getEntryId(), true);
			Logger.info("Updated Stripe fulfillment queue entry " + queueItem.getEntryId() + " to recheck packages after coalescing duplicate entries. Updated rows: " + queueUpdatedRows);
		}
		
		Logger.info("Coalesced " + deletedDuplicateCount + " duplicate Stripe fulfillment queue entries for Stripe ID " + queueItem.getStripeId() + '.');
		// The merged entry is due at once and keeps the taken entry's row ID, which run() later
		// deletes.
		return new QueueEntry(queueItem.getEntryId(), queueItem.getStripeId(), recheckPackages, retryCount, 0);
	}

	// Loads the persisted queue entries, e.g. after a restart, into the in-memory queue.
	private final void schedulePending(@NotNull RequestContext secService) {
		// Its own connection and transaction are used, and failures are only logged, so the
		// consumer loop starts in either case.
		Objects.requireNonNull(secService, "Can't schedule pending Stripe fulfillment queue entries because secService is null");

		final List<StripeFulfillQ> queueEntries;
		Connection conn = null;
		DependencyRegistry secSignRequestScopedRegistryForSchedulePending = null;

		try {
			conn = secService.openConnection();
			
			secSignRequestScopedRegistryForSchedulePending = ServiceLocator.getInstance().registerRequestScopedAll(
				DependencyRegistration.create(Connection.class, conn));
				
			queueEntries = ServiceLocator.getInstance().resolve(StripeFulfillQRepository.class).listInCreationOrder();
			
			Logger.info("Scheduling " + queueEntries.size() + " pending Stripe fulfillment queue entries.");
			
			// Pending entries are scheduled without delay.
			queueEntries.stream()
				.forEach(e -> {
					Logger.info("Scheduling pending Stripe fulfillment queue entry " + e.getId() + " with Stripe ID " + e.getStripeId() + '.');
					// A row without a Stripe ID throws here and ends the scheduling: rows offered
					// before it stay queued, and later rows are not queued until the next start.
					Objects.requireNonNull(e.getStripeId(), "stripeid must not be null");
					// Rows are offered in list order, but the delay queue orders entries only by
					// due time, so rows with the same due millisecond may come out in any order.
					queue.offer(new QueueEntry(e.getId(), e.getStripeId(), Boolean.TRUE.equals(e.getRecheckPackages()), 0, 0));
				});
			
			secService.commit(conn);
		} catch (Exception e) {
			secService.rollback(conn, "Error when scheduling pending Stripe fulfillment queue entries", e);
		} finally {
			secService.closeConnection(conn);
			ServiceLocator.getInstance().unregisterNested(secSignRequestScopedRegistryForSchedulePending);
		}
	}
	
	/**
	 * Creates one-time packages from Stripe line items and returns true if at least one package
	 * was inserted. It serves both invoice lines (subscription false) and the line items of a
	 * subscription checkout session (subscription true), which read the template name from
	 * different places.
	 */
	private static boolean fulfillLineItems(@NotNull StripeTA stripeTa, @NotNull CasJsonArray stripeLineItems, boolean subscription, @NotNull Connection conn) throws WorkflowException, ServiceException, SQLException, SecSignException, JsonParseException {
		Objects.requireNonNull(stripeTa, "Can't fulfill line items because stripeTa is null");
		Objects.requireNonNull(stripeLineItems, "Can't fulfill line items because lineItems is null");
		Objects.requireNonNull(conn, "Can't fulfill line items because conn is null");
		
		// Packages are only created for paid line items of one-time templates.
		final StripeTaContingentDao stripeTAContingentDao = ServiceLocator.getInstance().resolve(StripeTaContingentDao.class);
		final List<StripeTACntngnt> stripeTAContingents = stripeTAContingentDao.getContingents(stripeTa.getId());
		
		// With no StripeTACntngnt rows it returns false before a user contingent is looked up or
		// created.
		if(stripeTAContingents.isEmpty()) {
			return false;
		}
		
		// Resolved once for all line items, so every package from this call goes into the same
		// user contingent.
		final Long userContingentId = assignUserContingent(stripeTa.getOrgId(), stripeTa.getUserIdId(), stripeTa.getUserName(), conn);
		
		boolean packageAssigned = false;
		
		for(int i = 0; i < stripeLineItems.size(); i++) {
			final JsonObject stripeLineItem = stripeLineItems.getObject(i);
			
			final String cntngntTemplateName;

			// In a subscription checkout, prices that carry a recurring object are billed by the
			// subscription and are skipped here; the remaining one-time prices take the template
			// from price.product.metadata.
			if(subscription) {
				final JsonObject price = stripeLineItem.getObject("price");
				if(price.get("recurring") instanceof JsonObject) {
					continue;
				}
				
				cntngntTemplateName = price.getObject("product").getObject("metadata").getString("TEMPLATE");
				
			} else {
				cntngntTemplateName = stripeLineItem.getObject("metadata").getString("TEMPLATE");
			}
			
			// A line item without a template is always skipped. The error is logged for checkout
			// line items, and for invoice lines unless the line has type "subscription" or a
			// parent object of type "subscription_item_details".
			if(cntngntTemplateName == null) {
				final JsonValue parent = stripeLineItem.get("parent");
				
				// Invoice lines that belong to a subscription have no template and are skipped silently.
				if(subscription || 
						("subscription".equals(stripeLineItem.getString("type")) == false &&
						(parent instanceof JsonObject && "subscription_item_details".equals(((JsonObject)parent).getString("type"))) == false)) {
					Logger.error("Skipping Stripe line item " + stripeLineItem.getString("id") + " because TEMPLATE metadata is missing.");
				}
				
				continue;
			}
			
			if(SETUP_FEE.equals(cntngntTemplateName)) {
				continue;
			}
			
			final CntngntTemplate cntngntTemplate = ServiceLocator.getInstance().getContingentTemplateService().findByName(cntngntTemplateName,
					OrgManager.resolveRootOrgId(stripeTa.getOrgId(), conn));
			// An unknown template skips only this line item, while the payment branch of run()
			// fails the whole session in this case.
			if(cntngntTemplate == null) {
				Logger.error("Skipping Stripe line item " + stripeLineItem.getString("id") + " because no CntngntTemplate exists for template name " + cntngntTemplateName + '.');
				
				continue;
			}
			
			// Only templates without a user type ID create a package here; line items whose
			// template has one add nothing and leave the result unchanged.
			if(cntngntTemplate.getCntngntUserTypeId() == null) {
				final String quantityString = stripeLineItem.getString("quantity");
				if(quantityString == null) {
					Logger.error("Using quantity 1 for one-time package line item " + stripeLineItem.getString("id") + " for template " + cntngntTemplate.getName() + " because the Stripe quantity is missing.");
				}
				
				// A missing quantity counts as 1; a non-numeric one throws, which rolls back the
				// entry.
				final int quantity = quantityString == null ? 1 : Integer.parseInt(quantityString);

				UserContingentPackageDao.insertPackage(cntngntTemplate, cntngntTemplate.getName(), stripeTa.getId(), stripeTa.getUserIdId(), stripeTa.getOrgId(), null, null, null, quantity, userContingentId, null, conn);
				packageAssigned = true;
				
				Logger.info("Assigned one time package " + cntngntTemplate.getName() + " with quantity " + quantity + " to user contingent " + userContingentId);
			}
		}

		// The StripeTACntngnt rows are updated only when something was assigned, with the same
		// "Tenant" or admin SecSign ID rule as in the payment branch of run().
		if(packageAssigned) {
			final String cntngntAdminOrProvider;
			if(OrgManager.isTenant(stripeTa.getOrgId(), conn)) {
				cntngntAdminOrProvider = "Tenant";
			} else {
				cntngntAdminOrProvider = resolveSecSignId(userContingentId, stripeTa.getOrgId(), conn).getSecSignId();
			}
			
			for(final StripeTACntngnt stripeTACntngnt : stripeTAContingents) {
				stripeTAContingentDao.updateContingent(stripeTACntngnt.getId(), cntngntAdminOrProvider);
			}
		}

		return packageAssigned;
	}
	
	/**
	 * Finds the SecSign ID of the admin of the given user contingent in the given org. For a buyer
	 * who is assigned to another user's contingent, this admin is not the buyer.
	 */
	private static SecSignID resolveSecSignId(Long userContingentId, Long orgId, Connection conn) throws ServiceException,
			WorkflowException, SQLException {
		final UserContingentBl userContingentBl = DaoFactory.getDao(UserContingentBl.class);
		final UserContingent userContingent = userContingentBl.findById(userContingentId, conn);
		final Long userIdId = userContingent.getAdmin();
		
		final SecSignIdService2 secSignIdService2 = ServiceLocator.getInstance().getSecSignIdService2();
		
		return secSignIdService2.findSecSignId(userIdId, orgId);
	}

	/**
	 * Updates an existing local subscription from Stripe. If no StripeSub row exists yet, it
	 * queues a delayed retry with backoff and returns KEEP_ENTRY; otherwise it always returns
	 * DELETE_ENTRY.
	 */
	private static FulfillmentAction fulfillSubscription(@NotNull QueueEntry queueItem, @NotNull Connection conn) throws JsonParseException, WorkflowException, SecSignException, SQLException, ServiceException, ValidationException {
		Objects.requireNonNull(queueItem, "Can't update StripeSub because queueItem is null");
		final String stripeSubId = queueItem.getStripeId();
		Objects.requireNonNull(conn, "Can't update StripeSub because conn is null");
		
		final boolean recheckPackages = queueItem.isRecheckPackages();
		
		final StripeSub stripeSub = ServiceLocator.getInstance().getStripeSubRepository().getBySubscriptionId(stripeSubId);
		if(stripeSub == null) {
			// Webhook events may arrive out of order, so the local StripeSub may not exist yet.
			// Keep the queue entry and retry with backoff before logging a warning.
			if(queueItem.getRetryCount() < MAX_RETRIES) {
				final int nextRetryCount = queueItem.getRetryCount()+1;
				// Same backoff as for invoices: 1 s, 3 s, 10 s, then 30 s, taken from the number
				// of retries already done.
				final long nextRetryDelayMs = retryDelay(queueItem.getRetryCount());
				
				Logger.info("No local StripeSub exists yet for Stripe Subscription " + stripeSubId + ". This can happen when Stripe webhook events arrive out of order. Retrying subscription fulfillment in " + nextRetryDelayMs + " ms. Retry " + nextRetryCount + " of " + MAX_RETRIES + '.');
				
				getInstance().queue.offer(new QueueEntry(queueItem.getEntryId(), stripeSubId, recheckPackages, nextRetryCount, nextRetryDelayMs));
				return FulfillmentAction.KEEP_ENTRY;
			}
			
			Logger.warn("No local StripeSub exists for Stripe Subscription " + stripeSubId + " after " + queueItem.getRetryCount() + " retries. Subscription fulfillment was not executed. This is usually caused by missing or delayed checkout.session.completed fulfillment.");
			
			return FulfillmentAction.DELETE_ENTRY;
		}
		
		// The payment log is marked only when the sync ran fully; a false result (payment still
		// needs confirmation) deletes the entry without marking it.
		if(syncSubscription(false, stripeSubId, null, recheckPackages, conn)) {
			ServiceLocator.getInstance().resolve(UcPayLogRepository.class).updateSubscriptionFulfillment(stripeSubId, Boolean.TRUE);
		}
		
		return FulfillmentAction.DELETE_ENTRY;
	}

	// Creates or updates the local subscription and its packages from the Stripe subscription.
	private static boolean syncSubscription(boolean newSubscription, @NotNull String stripeSubId, @Nullable StripeTA stripeTA, boolean recheckPackages, @NotNull Connection conn) throws JsonParseException, WorkflowException, SecSignException, SQLException, ServiceException, ValidationException {
		final UserTypeService userTypeService = ServiceLocator.getInstance().getUserTypeService();
		final StripeSubRepository stripeSubRepository = ServiceLocator.getInstance().getStripeSubRepository();
		final PaymentUserInfoService paymentUserInfoService = ServiceLocator.getInstance().getPaymentUserInfoService();
		final ContingentTemplateService cntngntTemplateService = ServiceLocator.getInstance().getContingentTemplateService();
		final StripeSubUsrTypeRepository stripeSubUsrTypeRepository = ServiceLocator.getInstance().getStripeSubUsrTypeRepository();
		final UserTypeGroupService userTypeGroupService = ServiceLocator.getInstance().getUserTypeGroupService();
		final TenantUserRestrictionDao tenantUserRestrictionDao = ServiceLocator.getInstance().getTenantUserRestrictionDao();
		final UserContingentPackageDao userContingentPackageDao = DaoFactory.getDao(UserContingentPackageDao.class);
		final UserContingentManager userContingentManager = ServiceLocator.getInstance().getUserContingentManager();
		final TenantMigration tenantMigration = ServiceLocator.getInstance().getTenantMigration();
		final SecSignIdService2 secSignIdService2 = ServiceLocator.getInstance().getSecSignIdService2();
		final StripeTaDao stripeTaDao = ServiceLocator.getInstance().getStripeTaDao();

		Long stripeTAId = null;
		Long subId = null;
		String oldStatus = null;
		
		Long userIdId;
		String secSignAdminName;
		Long orgId;
		
		if(newSubscription) {
			// The assert only runs when assertions are enabled; without them a null stripeTA fails
			// at the next getId call.
			assert stripeTA != null;
			
			Logger.info("Creating a new Stripe Sub " + stripeSubId + " for StripeTA " + stripeTA.getId());
						
			stripeTAId = stripeTA.getId();
			userIdId = stripeTA.getUserIdId();
			secSignAdminName = stripeTA.getUserName();
			orgId = stripeTA.getOrgId();
		} else {
			Logger.info("Updating the existing Stripe Sub " + stripeSubId);
			
			// The row is read again here, although fulfillSubscription has already looked it up.
			final StripeSub existingSub = stripeSubRepository.getBySubscriptionId(stripeSubId);
			if(existingSub == null) {
				throw new WorkflowException("Can't update Stripe Sub because the Subscription ID " + stripeSubId + " is not known");
			}
			
			subId = existingSub.getId();
			userIdId = existingSub.getUserIdId();
			secSignAdminName = existingSub.getUserName();
			orgId = existingSub.getOrgId();
			oldStatus = existingSub.getStatus();
			
			// For a user outside a tenant the owner's SecSign ID must exist; the migration below
			// also reads it.
			if(OrgManager.isTenant(orgId, conn) == false) {
				if(secSignIdService2.findSecSignId(userIdId, orgId) == null) {
					throw new WorkflowException("Can't update Stripe Sub with the Subscription ID " + stripeSubId + " because the SecSign ID '" + secSignAdminName + "' with useridid " + userIdId + " on orgid " + orgId + " does not exist.");
				}
			}
		}
		
		// Resolved before the payment check, so a user contingent may be created and committed
		// even when the method then returns false.
		Long userContingentId = assignUserContingent(orgId, userIdId, secSignAdminName, conn);
	
		// Skip the fulfillment while the latest invoice still requires payment confirmation (e.g. SCA).
		final JsonObject stripeSubscription = StripeApi.getSubscription(stripeSubId, orgId);
		final JsonObject latestInvoice = stripeSubscription.getObject("latest_invoice");
		final JsonObject paymentIntent = StripeApi.getPaymentIntentFromInvoice(latestInvoice, orgId);
		// Without a payment intent the status is null and the fulfillment goes ahead.
		final String paymentStatus = paymentIntent != null ? paymentIntent.getString("status") : null;

		if ("requires_action".equals(paymentStatus) || "requires_confirmation".equals(paymentStatus)) {
			Logger.info("Skipping fulfillment for Stripe Subscription " + stripeSubId
					+ " because invoice " + latestInvoice.getString("id")
					+ " still requires payment confirmation. Hosted invoice URL: "
					+ latestInvoice.getString("hosted_invoice_url"));
			return false;
		}

		final CasJsonArray stripeSubItemsJson = stripeSubscription.getObject("items").getArray("data");
		
		Logger.info("The subscription " + stripeSubId + " has " + stripeSubItemsJson.size() + " items.");
		
		// Whether the subscription ends at the end of the current billing period.
		final Boolean cancelAtPeriodEnd = Boolean.valueOf(stripeSubscription.getString("cancel_at_period_end"));
		
		boolean isTenant = OrgManager.isTenant(orgId, conn);
		// For tenants the contingent templates are looked up in the parent org.
		Long rootOrgId = orgId;
		if(isTenant) {
			rootOrgId = OrgManager.getParentOrgId(orgId, conn);
		}
	
		int subscriptionAmount = 0;
		
		final List<StripeSubscriptionItem> stripeSubItems = new LinkedList<>();
		
		Date currentPeriodStartDate = null;
		Date currentPeriodEndDate = null;
		int quantity = 0;
		
		for(int i = 0; i < stripeSubItemsJson.size(); i++) {
			final StripeSubscriptionItem stripeSubItem = new StripeSubscriptionItem();
			
			final JsonObject stripeSubItemJson = stripeSubItemsJson.getObject(i);
			
			stripeSubItem.setSubscriptionItemId(stripeSubItemJson.getString("id"));
			
			// The subscription billed amount is the item quantity multiplied with the per-item costs
			final int quantityFromDb = Integer.valueOf(stripeSubItemJson.getString("quantity"));
			quantity += quantityFromDb;
			stripeSubItem.setQuantity(quantityFromDb);
			
			final JsonObject stripePriceJson = stripeSubItemJson.getObject("price");
			
			final String cntngntTemplateName = stripePriceJson.getObject("product").getObject("metadata").getString("TEMPLATE");
			stripeSubItem.setTemplateName(cntngntTemplateName);
			
			stripeSubItem.setUserType(userTypeService.findByTemplateName(cntngntTemplateName, orgId));
			
			// Sums quantity times unit_amount, which Stripe gives in the smallest currency unit.
			// Example: items 3 × 500 and 1 × 1200 give 1500 + 1200 = 2700.
			subscriptionAmount = subscriptionAmount + quantityFromDb*Integer.valueOf(stripePriceJson.getString("unit_amount"));
			
			// The subscription uses the earliest period start and end of all items.
			final Date currentPeriodStartTemp = new Date(Long.valueOf(stripeSubItemJson.getString("current_period_start"))*1000L);
			stripeSubItem.setCurrentPeriodStart(currentPeriodStartTemp);
			if(currentPeriodStartDate == null || currentPeriodStartDate.after(currentPeriodStartTemp)) {
				currentPeriodStartDate = currentPeriodStartTemp;
			}
			
			final Date currentPeriodEndTemp = new Date(Long.valueOf(stripeSubItemJson.getString("current_period_end"))*1000L);
			stripeSubItem.setCurrentPeriodEnd(currentPeriodEndTemp);
			if(currentPeriodEndDate == null || currentPeriodEndDate.after(currentPeriodEndTemp)) {
				currentPeriodEndDate = currentPeriodEndTemp;
			}
			
			stripeSubItem.setCancelAtPeriodEnd(Boolean.valueOf(stripeSubItemJson.getString("cancel_at_period_end")));
			
			// Each item keeps every template of its user type under the root org; the package code
			// below inserts one package per template and matches templates to packages by runtime.
			final List<CntngntTemplate> cntngntTemplates = cntngntTemplateService.findTemplatesByUserType(stripeSubItem.getUserType()
						.getContingentId(), rootOrgId);
			stripeSubItem.setTemplates(cntngntTemplates);
			
			stripeSubItems.add(stripeSubItem);
			Logger.info("Found " + stripeSubItem);
		}
		
		
		// A user of the main org who buys a total quantity above 1 is migrated to a new tenant.
		if(isTenant == false && quantity > 1) {
			Logger.info("A user on the main org is buying a tenant and will be migrated to it");
			
			final SecSignID oldSecSignId = secSignIdService2.findSecSignId(userIdId, orgId);
			final SecSignID newSecSignId = tenantMigration.createTenant(orgId, secSignAdminName);
			tenantMigration.copyUserData(oldSecSignId, newSecSignId, true);
			
			// Only a new subscription has a StripeTA to update.
			if(newSubscription) {
				stripeTaDao.migrateUserToTenant(stripeTAId, newSecSignId.getUserIdId(), newSecSignId.getOrgId());
				// The caller's StripeTA object is updated in memory too, so the fulfillLineItems
				// call that follows in run() uses the tenant org.
				stripeTA.setUserIdId(newSecSignId.getUserIdId());
				stripeTA.setOrgId(newSecSignId.getOrgId());
			}
			
			userIdId = newSecSignId.getUserIdId();
			
			orgId = newSecSignId.getOrgId();
			
			isTenant = true;
			
			// From now on the packages go to the user contingent of the tenant.
			userContingentId = assignUserContingent(orgId, userIdId, secSignAdminName, conn);
			
			tenantMigration.setMigratedStatus(oldSecSignId, newSecSignId.getOrgId(), newSecSignId.getUserIdId());
			
			tenantMigration.deleteOldUserData(oldSecSignId);
		}
		
		final Date created = new Date(Long.valueOf(stripeSubscription.getString("created")) * 1000L);
		final String status = stripeSubscription.getString("status");
		final String currency = stripeSubscription.getString("currency");
		
		final String defaultPaymentMethodID = 
				StripeApi.getSubscriptionPaymentMethod(stripeSubscription, orgId);

		if (defaultPaymentMethodID != null) {
			// A payment method found by getSubscriptionPaymentMethod is set as the subscription's
			// default only when none is set. The idempotency key is made of the subscription and
			// payment method IDs, so a retried run sends Stripe the same key for the same change.
			if (stripeSubscription.getString("default_payment_method") == null) {
				final String idempotencyKey = "welroren-sub-default-payment-method-" + stripeSubId +'-'+ defaultPaymentMethodID;

				StripeApi.setSubscriptionPaymentMethod(stripeSubId, defaultPaymentMethodID, orgId, idempotencyKey);
			}
		}

		final JsonObject paymentMethod = defaultPaymentMethodID!=null 
				? StripeApi.getPaymentMethod(defaultPaymentMethodID, orgId) : null;
		final JsonObject card = paymentMethod!=null ? paymentMethod.getObject("card") : null;

		// Without a payment method the type is "unknown", and the card fields stay null for any
		// method that has no card object.
		final String type = paymentMethod!=null  ? paymentMethod.getString("type") : "unknown" ;
		String brand = null;
		String last4 = null;
		String fingerprint= null;
		
		if (card!=null) {
			last4 = card.getString("last4");
			fingerprint = card.getString("fingerprint");
			brand = card.getString("brand");
		}

		if(newSubscription) {
			// Only a new subscription requires a period start; the update path passes whatever was
			// computed, even null when the subscription has no items.
			Objects.requireNonNull(currentPeriodStartDate, "Can't create Stripe Sub as the currentPeriodStart is null");

			subId = stripeSubRepository.addStripeSub(orgId, created, stripeTAId, stripeSubId, userIdId, secSignAdminName, status, currentPeriodStartDate, currentPeriodEndDate, cancelAtPeriodEnd, currency, Long.valueOf(subscriptionAmount), type, brand, last4, fingerprint);
			Logger.info("Created StripeSub with ID " + subId);
		} else {
			stripeSubRepository.updateStripeSub(stripeSubId, status, currentPeriodStartDate, currentPeriodEndDate, cancelAtPeriodEnd, currency, Long.valueOf(subscriptionAmount), type, brand, last4, fingerprint);
			Logger.info("Updated StripeSub with ID " + subId);
		
			// Only the change from past_due to active triggers reactivation; it covers packages of
			// this subscription that are deactivated and whose NotValidAfter still lies in the
			// future.
			if("active".equals(status) && "past_due".equals(oldStatus)) {
				Logger.info("Subscription status is active but the previous status was past_due. The user has payed again to we activate the packages that were deactivated.");
				
				final List<UsrCntngntPckg> deactivatedPackages = userContingentPackageDao.findPackagesBySubscription(userContingentId, subId, true, conn).stream()
						.filter(p -> p.getDeactivated())
						.filter(p -> p.getNotValidAfter().after(new Date()))
						.collect(Collectors.toList());
				
				if(deactivatedPackages.isEmpty() == false) {
					Logger.info("Activating packages");
					
					for(int i = 0; i < deactivatedPackages.size(); i++) {
						final UsrCntngntPckg usrCntngntPckg = deactivatedPackages.get(i);
							
						userContingentPackageDao.activatePackage(usrCntngntPckg.getId(), conn);
					}
				} else {
					Logger.info("No packages to activate");
				}
			}
		}
		
		Logger.info("Setting StripeSubUsrType");
		// Its result decides below whether packages are assigned anew and whether tenant
		// restrictions are set.
		final boolean statusChanged = stripeSubUsrTypeRepository.syncUserTypes(subId, stripeSubItems);
		
		// Only items with a quantity above 0 take part in choosing the user type.
		final Long userTypeId = userTypeService.resolveUserTypeId(stripeSubItems.stream().filter(i -> i.getQuantity() > 0)
				.map(StripeSubscriptionItem::getUserType)
				.map(ContingentUserType::getContingentId)
				.collect(Collectors.toList()));
		Logger.info("Setting PaymentUserInfo.cntngntUserTypeId for this user to " + 
				userTypeService.getUserType(userTypeId).getName() + '(' + userTypeId + ')');
		paymentUserInfoService.setUserType(userTypeId, userIdId, orgId);
		
		// Deactivate the demo packages of the user contingent
		userContingentManager.deactivateDemoPackages(userContingentId);
		
		Logger.info("Assigning user groups to sub owner");
		userContingentManager.setUserGroups(userIdId, userTypeId, orgId);
		
		List<UsrCntngntPckg> usrCntngntPcks = userContingentPackageDao.findPackagesBySubscription(userContingentId, subId, false, conn);
		
		if(usrCntngntPcks.isEmpty()) {
			Logger.info("There are currently no stripe UsrCntngntPckg for this stripe sub.");
		}
		
		if(recheckPackages) {
			Logger.info("Rechecking the packages for the sub");
		}
		
		// A new subscription whose user types changed gets one package per template for every
		// item, also for items with quantity 0. A new subscription whose user types did not change
		// falls into the reconciliation branch instead.
		if(statusChanged && newSubscription) {
			Logger.info("Assigning " + stripeSubItems.size() + " different user types to " + (isTenant?"Tenant":"User"));
			
			for(int i = 0; i < stripeSubItems.size(); i++) {
				final StripeSubscriptionItem stripeSubItem = stripeSubItems.get(i);
				
				Logger.info("Assigning " + stripeSubItem.getTemplates().size() + " Stripe Subscription packages for user type '" + stripeSubItem.getUserType().getName() + "' with quantity " + stripeSubItem.getQuantity());
				
				for(int userTypeIndex = 0; userTypeIndex < stripeSubItem.getTemplates().size(); userTypeIndex++) {
					final CntngntTemplate stripeSubItemTemplate = stripeSubItem.getTemplates().get(userTypeIndex);
					
					UserContingentPackageDao.insertPackage(stripeSubItemTemplate, stripeSubItem.getUserType().getName(), stripeTAId, userIdId, orgId, subId, stripeSubItem.getCurrentPeriodEnd(), stripeSubItem.getSubscriptionItemId(), stripeSubItem.getQuantity(), userContingentId, null, conn);
				}	
			}
		} else {
			// Reconciliation runs in three passes: it deactivates packages whose Stripe item no
			// longer exists, adjusts packages whose quantity differs from their item, and inserts
			// missing packages for items with a quantity above 0.
			if(statusChanged || usrCntngntPcks.isEmpty() || recheckPackages) {
				final List<String> stripeSubscriptionItemIdsFromStripe = stripeSubItems.stream()
						.map(StripeSubscriptionItem::getSubscriptionItemId)
						.collect(Collectors.toList());
				
				// Walks backwards, so remove(i) shifts only entries that have already been
				// visited.
				for(int i = usrCntngntPcks.size()-1; i >= 0; i--) {
					final UsrCntngntPckg usrCntngntPckg = usrCntngntPcks.get(i);
					
					if(stripeSubscriptionItemIdsFromStripe.contains(usrCntngntPckg.getStripeSubItemId()) == false) {
						Logger.info("The UsrCntngntPckg " + usrCntngntPckg.getId() + " has StripeSubItemId " + usrCntngntPckg.getStripeSubItemId() + " which is not part of the current subscription. Deactivating it.");
						
						userContingentPackageDao.deactivatePackage(usrCntngntPckg.getId(), conn);
						
						usrCntngntPcks.remove(i);
					}
				}
				
				for(int i = 0; i < stripeSubItems.size(); i++) {
					final StripeSubscriptionItem stripeSubItem = stripeSubItems.get(i);
					
					final List<UsrCntngntPckg> usrCntngntPckgsForStripeSubItem = usrCntngntPcks.stream()
						.filter(p -> p.getStripeSubItemId().equals(stripeSubItem.getSubscriptionItemId()))
						.filter(p -> p.getUserTypeQuantity().intValue() != stripeSubItem.getQuantity())
						.collect(Collectors.toList());
		
					for(int subItemPackageIndex = 0; subItemPackageIndex < usrCntngntPckgsForStripeSubItem.size(); subItemPackageIndex++ ) {
						final UsrCntngntPckg usrCntngntPckg = usrCntngntPckgsForStripeSubItem.get(subItemPackageIndex);
						
						Logger.info("The quantity of the UsrCntngntPckg " + usrCntngntPckg.getId() + " with name '" + usrCntngntPckg.getName() + "' and StripeSubItemId " + usrCntngntPckg.getStripeSubItemId() + " has changed from " + usrCntngntPckg.getUserTypeQuantity() + " to " + stripeSubItem.getQuantity() + '.');
						
						// Takes the item's template with the same runtime as the package; if none
						// exists, get(0) throws and the entry is rolled back.
						final CntngntTemplate stripeSubItemTemplate = stripeSubItem.getTemplates().stream().filter(t -> t.getRuntime().equals(usrCntngntPckg.getRuntime())).collect(Collectors.toList()).get(0);
						
						// Example: the item now has quantity 2 and the package 5, so the
						// difference is -3.
						final int quantityDiff = stripeSubItem.getQuantity() - usrCntngntPckg.getUserTypeQuantity().intValue();
						
						// API packages are cancelled only for tenants, only when the item's
						// quantity has dropped to 0 or below, and only for user types flagged as
						// API users.
						if(isTenant &&
								quantityDiff < 0 &&
								stripeSubItem.getQuantity() <= 0 &&
								Boolean.TRUE.equals(stripeSubItem.getUserType().getApiUser())) {
							final List<String> ugIds = userTypeGroupService.findGroupNames(stripeSubItem.getUserType().getContingentId(), false);
							final List apiGroups = userContingentManager.getApiPackageBindings(stripeSubItem.getUserType().getName(), ugIds);
							ServiceLocator.getInstance().getApiPackageService().cancelPackages(apiGroups, orgId, RequestContext.newContext());
						}
						
						userContingentPackageDao.changeQuantity(usrCntngntPckg, stripeSubItemTemplate, quantityDiff, stripeSubItem.getQuantity(), conn);
					}
					
				}
				
				for(int i = 0; i < stripeSubItems.size(); i++) {
					final StripeSubscriptionItem stripeSubItem = stripeSubItems.get(i);
					
					if(stripeSubItem.getQuantity() > 0) {
						final List<UsrCntngntPckg> usrCntngntPckgsForStripeSubItem = usrCntngntPcks.stream()
							.filter(p -> p.getStripeSubItemId().equals(stripeSubItem.getSubscriptionItemId()))
							.collect(Collectors.toList());
		
						if(usrCntngntPckgsForStripeSubItem.isEmpty()) {
							Logger.info("There is a new StripeSubscritpionItem " + stripeSubItem.getSubscriptionItemId() + ". Assigning " + stripeSubItem.getTemplates().size() + " Stripe Subscription packages for user type " + stripeSubItem.getUserType().getName() + " with quantity " + stripeSubItem.getQuantity() + " to " + (isTenant?"Tenant":"User"));
							
							for(int userTypeIndex = 0; userTypeIndex < stripeSubItem.getTemplates().size(); userTypeIndex++) {
								final CntngntTemplate stripeSubItemTemplate = stripeSubItem.getTemplates().get(userTypeIndex);
								
								UserContingentPackageDao.insertPackage(stripeSubItemTemplate, stripeSubItem.getUserType().getName(), stripeTAId, userIdId, orgId, subId, stripeSubItem.getCurrentPeriodEnd(), stripeSubItem.getSubscriptionItemId(), stripeSubItem.getQuantity(), userContingentId, null, conn);
							}
						} else if(usrCntngntPckgsForStripeSubItem.size() != stripeSubItem.getTemplates().size()) {
							Logger.info("There is a StripeSubscritpionItem " + stripeSubItem.getSubscriptionItemId() + ", but not all packages are assigned. Currently " + usrCntngntPckgsForStripeSubItem.size() + " of " + stripeSubItem.getTemplates().size() + " packages are assigned. Assigning the missing Stripe Subscription packages for user type " + stripeSubItem.getUserType().getName() + " with quantity " + stripeSubItem.getQuantity() + " to " + (isTenant?"Tenant":"User"));
							
							final List<Long> runtimeTypes = usrCntngntPckgsForStripeSubItem.stream()
									.map(UsrCntngntPckg::getRuntime)
									.collect(Collectors.toList());
							
							final List<CntngntTemplate> cntngntTemplates = stripeSubItem.getTemplates().stream()
									.filter(t -> runtimeTypes.contains(t.getRuntime()) == false)
									.collect(Collectors.toList());
							
							for(CntngntTemplate stripeSubItemTemplate : cntngntTemplates) {
								UserContingentPackageDao.insertPackage(stripeSubItemTemplate, stripeSubItem.getUserType().getName(), stripeTAId, userIdId, orgId, subId, stripeSubItem.getCurrentPeriodEnd(), stripeSubItem.getSubscriptionItemId(), stripeSubItem.getQuantity(), userContingentId, null, conn);
							}
						}
					}
				}
			}
		}
			
		// Tenant restrictions are reset only when the user types changed.
		if(statusChanged && isTenant) {
			tenantUserRestrictionDao.setRestrictions(stripeSubItems, orgId, 
					userTypeService.findByOrgId(orgId)
					.stream()
					.map(ContingentUserType::getContingentId)
					.collect(Collectors.toList()),
					userTypeService.findByOrgId(orgId));
		}
		
		if(newSubscription == false) {
			Logger.info("Checking if new subscription packages need to be assigned, because a new month was paid.");
			
			// A new term has started when the item's current period end lies after a package's NotValidAfter.
			// Each Stripe subscription item may have at most one monthly and one yearly package.
			final List<UsrCntngntPckg> existingSubScriptionPackages = userContingentPackageDao.findPackagesBySubscription(userContingentId, subId, false, conn);
			
			for(int i = 0; i < stripeSubItems.size(); i++) {
				final StripeSubscriptionItem stripeSubItem = stripeSubItems.get(i);
				
				final List<UsrCntngntPckg> usrCntngntPckgsForStripeSubItem = existingSubScriptionPackages.stream()
					.filter(p -> p.getStripeSubItemId().equals(stripeSubItem.getSubscriptionItemId()))
					.collect(Collectors.toList());


				final List<UsrCntngntPckg> monthlyPackages = usrCntngntPckgsForStripeSubItem.stream()
								.filter(p -> p.getRuntime().equals(RuntimeType.MONTHLY))
								.collect(Collectors.toList());

				// More than one monthly or yearly package for an item throws a WorkflowException
				// with code 500, which rolls back the whole entry.
				if(monthlyPackages.size() > 1) {
					throw new WorkflowException("There are " + monthlyPackages.size() + " monthly packages for Stripe Subscription Item "
							+ stripeSubItem.getSubscriptionItemId() + ": " + monthlyPackages, 500);
				} 

				final List<UsrCntngntPckg> yearlyPackages = usrCntngntPckgsForStripeSubItem.stream()
						.filter(p -> p.getRuntime().equals(RuntimeType.YEARLY))
						.collect(Collectors.toList());

				if(yearlyPackages.size() > 1) {
					throw new WorkflowException("There are " + yearlyPackages.size() + " yearly packages for Stripe Subscription Item "
							+ stripeSubItem.getSubscriptionItemId() + ": " + yearlyPackages, 500);
				} 

				for (UsrCntngntPckg pkg : monthlyPackages) {
					// Example: the package is valid up to the end of the last period, and Stripe
					// now reports a later period end, so the monthly package is swapped for a new
					// one.
					if (stripeSubItem.getCurrentPeriodEnd().after(pkg.getNotValidAfter())) {
						
						Logger.info("The following monthly Package will be renewed because the ItemCurrentPeriodEnd (" + stripeSubItem.getCurrentPeriodEnd() + ") is after the package NotValidAfter (" + pkg.getNotValidAfter() + "): " + pkg);
						
						userContingentPackageDao.deactivatePackage(pkg.getId(), conn);
						
						CntngntTemplate stripeSubItemTemplate = stripeSubItem.getTemplates().stream().filter(t -> t.getRuntime().equals(RuntimeType.MONTHLY)).collect(Collectors.toList()).get(0);
						
						// Replaces the old package with a new one for the new term
						UserContingentPackageDao.insertPackage(stripeSubItemTemplate,
								stripeSubItem.getUserType().getName(), null, userIdId, orgId, subId,
								stripeSubItem.getCurrentPeriodEnd(), stripeSubItem.getSubscriptionItemId(),
								stripeSubItem.getQuantity(), userContingentId, null, conn);
					}
				}

				for (UsrCntngntPckg pkg : yearlyPackages) {
					if (stripeSubItem.getCurrentPeriodEnd().after(pkg.getNotValidAfter())) {
						Logger.info("The following yearly Package will be renewed: " + pkg);
						// Example: a package valid for 300 days is extended to the new period end;
						// one valid for 365 days is deactivated and replaced by a new package.
						if (isAtLeastOneYear(pkg.getNotValidBefore(), pkg.getNotValidAfter())) {
							// After a full year the package is replaced by a new one.
							userContingentPackageDao.deactivatePackage(pkg.getId(), conn);
							
							CntngntTemplate stripeSubItemTemplate = stripeSubItem.getTemplates().stream()
									.filter(t -> t.getRuntime().equals(RuntimeType.YEARLY)).collect(Collectors.toList())
									.get(0);
							
							UserContingentPackageDao.insertPackage(stripeSubItemTemplate,
									stripeSubItem.getUserType().getName(), null, userIdId, orgId,
									subId, stripeSubItem.getCurrentPeriodEnd(),
									stripeSubItem.getSubscriptionItemId(), stripeSubItem.getQuantity(),
									userContingentId, null, conn);
						} else {
							// Extends the package to the new period end
							userContingentPackageDao.updateNotValidAfter(pkg.getId(),
									stripeSubItem.getCurrentPeriodEnd(), conn);
						}
					}
				}
			}
		}

		// Any status other than "active" deactivates every package this subscription holds.
		if("active".equals(status) == false) {
			Logger.info("Subscription status is not active but " + status + " the previous status was " + oldStatus);
			
			usrCntngntPcks = userContingentPackageDao.findPackagesBySubscription(userContingentId, subId, false, conn);
			
			if(usrCntngntPcks.isEmpty() == false) {
				Logger.info("Deactivating packages");
				
				for(int i = 0; i < usrCntngntPcks.size(); i++) {
					final UsrCntngntPckg usrCntngntPckg = usrCntngntPcks.get(i);
							
					userContingentPackageDao.deactivatePackage(usrCntngntPckg.getId(), conn);
				}
			} else {
				Logger.info("No packages to deactivate");
			}

			// Outside a tenant, groups and the payment user type are kept while the user
			// contingent still holds a valid bought package of that user type.
			if(isTenant == false) {
				if(userContingentPackageDao.hasBoughtUserTypePackage(userContingentId, userTypeId, conn)) {
					Logger.info("Keeping user groups and payment user type for inactive Stripe Subscription " + stripeSubId + " because user contingent " + userContingentId + " still has a valid bought package for user type " + userTypeId + '.');
		
				} else {
					Logger.info("Removing user groups from user");
					userContingentManager.removeUserGroups(userIdId, userTypeId, orgId);
					paymentUserInfoService.removeUserType(userIdId, orgId);
				}
			}
		}

		return true;
	}

	/**
	 * True when the end date lies strictly after the start date plus 363 days. Example: an end 364
	 * days after the start gives true; an end exactly 363 days after gives false.
	 */
	private static boolean isAtLeastOneYear(@NotNull Date from, @NotNull Date to) {

		boolean result = false;
		
		// One year with a tolerance of 2 days:
		if (DateUtils.addDays(from, 363).before(to)) {
			Logger.info("The difference between notValidBefore: " + from  + " and NotValidAfter: " + to + " is at least one year (with 2 days tolerance).");
			result = true;
		}
		
		return result;
	}

	/**
	 * Returns the user contingent that receives the packages, creating it and, for a user, the
	 * assignment to it when missing. Callers invoke it several times per entry on the same
	 * connection, so later calls find the rows an earlier call inserted. Each new contingent's ID
	 * is read from the object after insert, so the insert must fill it in.
	 */
	private static Long assignUserContingent(@NotNull Long orgIdStripePayingOrg, @NotNull Long userIdId,
			@Nullable String userNameOfPayingOrg, @NotNull Connection conn) throws ServiceException,
			WorkflowException, SQLException {

		final UserContingentBl userContingentBl = DaoFactory.getDao(UserContingentBl.class);
		final UsrCntngntAssignBl usrCntngntAssignBl = DaoFactory.getDao(UsrCntngntAssignBl.class);

		Long userContingentId;

		// Tenants get the packages in the tenant's user contingent, other users in the user contingent
		// they are assigned to. A missing user contingent is created.
		final boolean isTenant = OrgManager.isTenant(orgIdStripePayingOrg, conn);
		if (isTenant) {
			Logger.info("The Contingent Packages will be assigned to the Tenant "
					+ OrgManager.getShortNameByOrgId(orgIdStripePayingOrg, conn));

			// A tenant's contingent is looked up by tenant ID; a new one gets the tenant org as
			// both its org and its tenant, and the buyer as its creator.
			UserContingent userContingent = userContingentBl.findByTenantId(orgIdStripePayingOrg, conn);
			if (userContingent == null) {
				Logger.info("Tenant " + orgIdStripePayingOrg + " owns no user contingent. Creating a new one.");

				userContingent = new UserContingent();
				userContingent.setOrgId(orgIdStripePayingOrg);
				userContingent.setDateCreated(new Date());
				userContingent.setCreatedBy(userIdId);
				userContingent.setConfirmRequired(Boolean.TRUE);
				userContingent.setInvitecode(userContingentBl.generateInviteCode(conn));
				userContingent.setTenantId(orgIdStripePayingOrg);

				try {
					userContingentBl.insert(userContingent, conn);
				} catch (SQLException | ValidationException | ServiceException e) {
					throw new WorkflowException("Can't create new contingent", e);
				}
			}

			userContingentId = userContingent.getId();

		} else {

			Logger.info("The Contingent Packages will be assigned to the user " + userNameOfPayingOrg + " with useridid " + userIdId);

			// The user may already be assigned to a user contingent.
			UsrCntngntAssign usrCntngntAssign = usrCntngntAssignBl.findByUserIdId(userIdId, conn);

			if (usrCntngntAssign == null) {
				Logger.info("UserIdId " + userIdId + " is not assigned to a user contingent.");

				// Without an assignment, the contingent the user administers is used, or a new one
				// with the user as admin is created; the user is then assigned to it as confirmed.
				UserContingent userContingent = userContingentBl.findByAdmin(userIdId, conn);
				if (userContingent == null) {
					Logger.info("UserIdId " + userIdId + " owns no user contingent. Creating a new one.");

					userContingent = new UserContingent();
					userContingent.setAdmin(userIdId);
					userContingent.setOrgId(orgIdStripePayingOrg);
					userContingent.setDateCreated(new Date());
					userContingent.setCreatedBy(userIdId);
					userContingent.setConfirmRequired(Boolean.TRUE);
					userContingent.setInvitecode(userContingentBl.generateInviteCode(conn));

					try {
						userContingentBl.insert(userContingent, conn);
					} catch (ValidationException | ServiceException | SQLException e) {
						throw new WorkflowException("Can't create new contingent", e);
					}
				}

				Logger.info("UserIdId " + userIdId + " owns the user contingent with ID "
						+ userContingent.getId() + ". Assigning user to it.");

				usrCntngntAssign = new UsrCntngntAssign();
				usrCntngntAssign.setUserIdID(userIdId);
				usrCntngntAssign.setUserContingentId(userContingent.getId());
				usrCntngntAssign.setConfirmed(Boolean.TRUE);

				try {
					usrCntngntAssignBl.insert(usrCntngntAssign, conn);
				} catch (ValidationException | ServiceException | SQLException e) {
					throw new WorkflowException("Can't insert user into contingent", e);
				}

				userContingentId = userContingent.getId();

			} else {
				userContingentId = usrCntngntAssign.getUserContingentId();
			}
		}

		Logger.info("The packages will be assigned to UserContingentId " + userContingentId);

		return userContingentId;	
	}
	
	/**
	 * Holder class: the instance is built and started during class initialisation, which happens
	 * on the first getInstance call.
	 */
	private static class QueueHolder {
		private static final StripeFulfillmentQueue instance = createInstance();

		private static StripeFulfillmentQueue createInstance() {
			final StripeFulfillmentQueue result = new StripeFulfillmentQueue();
			result.start();
			Logger.info("Stripe Fulfillment Queue started");
			return result;
		}
	}

	// Entry of the delay queue. Each entry carries its own due time so retries can be delayed
	// without blocking other queued entries.
	private static class QueueEntry implements Delayed {
		/**
		 * ID of the persisted row; run() uses it to delete the row, and retries and merged entries
		 * keep it.
		 */
		private final Long entryId;
		private final String stripeId;
		private final boolean recheckPackages;
		private final int retryCount;
		/**
		 * Absolute due time in milliseconds: creation time plus the delay. Example: an entry
		 * created with delay 3000 becomes due 3000 ms after it was created.
		 */
		private final long dueTime;

		/**
		 * Only the two IDs are checked; the retry count and delay are taken as given.
		 */
		QueueEntry(@NotNull Long entryId, @NotNull String stripeId, boolean recheckPackages, int retryCount, long delayMs) {
			super();
			Objects.requireNonNull(entryId, "queueEntryId is null");
			Objects.requireNonNull(stripeId, "stripeId is null");
			this.entryId = entryId;
			this.stripeId = stripeId;
			this.recheckPackages = recheckPackages;
			this.retryCount = retryCount;
			dueTime = System.currentTimeMillis() + delayMs;
		}

		@NotNull
		final Long getEntryId() {
			return entryId;
		}
		
		@NotNull
		final String getStripeId() {
			return stripeId;
		}
		
		final boolean isRecheckPackages() {
			return recheckPackages;
		}
		
		final int getRetryCount() {
			return retryCount;
		}
		
		@Override
		public long getDelay(@NotNull TimeUnit unit) {
			Objects.requireNonNull(unit, "unit is null");
			return unit.convert(dueTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
		}
		
		@Override
		public int compareTo(@NotNull Delayed other) {
			Objects.requireNonNull(other, "other is null");
			final long diff = (getDelay(TimeUnit.MILLISECONDS) - other.getDelay(TimeUnit.MILLISECONDS));
			if(diff == 0) {
				return 0;
			}
			if(diff < 0) {
				return -1;
			}
			return 1;
		}
	}
	
	/**
	 * Tells run() what to do with the persisted row: DELETE_ENTRY deletes it in the entry's
	 * transaction, while KEEP_ENTRY leaves it because a delayed copy of the entry has been queued.
	 */
	private enum FulfillmentAction {
		DELETE_ENTRY,
		KEEP_ENTRY
	}
}
