package welroren.secsignerext;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntReqStatusType;
import welroren.user.bo.IdProfile;
import welroren.user.bo.VisibilityType;

/**
 * Creates, answers, lists and deletes contact requests between two users. Repository failures are
 * rethrown as WorkflowException.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ContactRequestService
{
	@Injected private NotificationService				 notificationService;
	@Injected private OrgSettingService            settingsService;
	@Injected private ContactRequestRepository repository;

	/**
	 * Accept the contact requests with the given IDs
	 *
	 * @param recipientUserIdId userIdId of the recipient
	 * @param contactRequestIds   IDs of the contact requests to accept
	 * @throws WorkflowException if the database cannot be accessed
	 */
	public void acceptContactRequests(@NotNull final Long recipientUserIdId,
									  @NotNull final List<Long> contactRequestIds)
			throws WorkflowException
	{
		Objects.requireNonNull(recipientUserIdId, "ContactRequestService.acceptContactRequests: userIdId must not be null");
		Objects.requireNonNull(contactRequestIds, "acceptContactRequest: contactRequestIds must not be null");

		// The ids are passed on as given; an empty list reaches the repository unchanged.
		try
		{
			this.repository.accept(recipientUserIdId, contactRequestIds);
		}
		catch (SecSignException e)
		{
			throw new WorkflowException(
					"ContactRequestService: Could not accept contact request " + CollectionUtil.join(contactRequestIds, ","), e);
		}
	}


	/**
	 * Reject contact requests given by the IDs
	 *
	 * @param recipientUserIdId userIdId of the recipient
	 * @param contactRequestIds   IDs of contacts to reject
	 * @throws WorkflowException if the contact requests cannot be rejected
	 */
	public void rejectContactRequests(@NotNull final Long recipientUserIdId,
									  @NotNull final List<Long> contactRequestIds)
			throws WorkflowException
	{
		Objects.requireNonNull(recipientUserIdId, "ContactRequestService.rejectContactRequests: userIdId must not be null");
		Objects.requireNonNull(contactRequestIds, "rejectContactRequest: contactRequestIds must not be null");

		try
		{
			this.repository.reject(recipientUserIdId, contactRequestIds);
		}
		catch (SecSignException e)
		{
			throw new WorkflowException(
					"ContactRequestService: Could not reject contact request " + CollectionUtil.join(contactRequestIds, ","), e);
		}
	}


	/**
	 * Send a contact request between the user and the recipient
	 *  @param orgIdId        orgIdId of the user
	 * @param requesterUserIdId    userIdId of the requester
	 * @param profile profile of the recipient
	 */
	public void sendContactRequest(@NotNull final Long orgIdId,
								   @NotNull final Long requesterUserIdId,
								   @NotNull final IdProfile profile)
			throws WorkflowException
	{
		Objects.requireNonNull(orgIdId, "sendContactRequest: orgId must not be null");
		Objects.requireNonNull(requesterUserIdId, "Cannot sendContactRequest: requesterUserIdId is null");
		Objects.requireNonNull(profile, "Cannot sendContactRequest: recipient is null");

		// A recipient with a PRIVATE profile gets a request hidden from the requester. Every other
		// visibility, including null, gets a visible one.
		if (VisibilityType.PRIVATE.equals(profile.getPrfVisibility()))
		{
			sendHiddenContactRequest(orgIdId, requesterUserIdId, profile.getUserIdId());
		}
		else
		{
			sendVisibleContactRequest(orgIdId, requesterUserIdId, profile.getUserIdId());
		}
	}


	/**
	 * Send a contact request which is visible to the requester between the requester and the recipient
	 *
	 * @param orgIdId      orgIdId of the user
	 * @param requesterUserIdId  userIdId of the requester
	 * @param recipientUserIdId   userIdId of the recipient
	 */
	public void sendVisibleContactRequest(@NotNull final Long orgIdId,
										  @NotNull final Long requesterUserIdId,
										  @NotNull final Long recipientUserIdId)
			throws WorkflowException
	{
		Objects.requireNonNull(orgIdId, "sendContactRequest: orgId must not be null");
		Objects.requireNonNull(requesterUserIdId, "Cannot sendContactRequest: requesterUserIdId is null");
		Objects.requireNonNull(recipientUserIdId, "Cannot sendContactRequest: recipientUserIdId is null");

		create(orgIdId, requesterUserIdId, recipientUserIdId, ContactRequestVisibility.VISIBILE_TO_REQUESTER);
	}


	/**
	 * Send a contact request which is hidden from the requester between the requester and the recipient
	 *
	 * @param orgIdId      orgIdId of the user
	 * @param requesterUserIdId  userIdId of the requester
	 * @param recipientUserIdId   userIdId of the recipient
	 */
	public void sendHiddenContactRequest(@NotNull final Long orgIdId,
										 @NotNull final Long requesterUserIdId,
										 @NotNull final Long recipientUserIdId)
			throws WorkflowException
	{
		Objects.requireNonNull(orgIdId, "sendHiddenContactRequest: orgId must not be null");
		Objects.requireNonNull(requesterUserIdId, "Cannot sendHiddenContactRequest: requesterUserIdId is null");
		Objects.requireNonNull(recipientUserIdId, "Cannot sendHiddenContactRequest: recipientUserIdId is null");

		create(orgIdId, requesterUserIdId, recipientUserIdId, ContactRequestVisibility.HIDDEN_FROM_REQUESTER);
	}


	/**
	 * Send a contact request between the user and the recipient
	 */
	private final void create(
			@NotNull final Long orgIdId, @NotNull final Long requesterUserIdId, @NotNull final Long recipientUserIdId,
			@NotNull final ContactRequestVisibility visibility)
			throws WorkflowException
	{
		// Private entry point for both visibilities. At most one request may exist between two
		// users, and no request may go from a user to himself.
		Objects.requireNonNull(orgIdId, "send: orgId must not be null");
		Objects.requireNonNull(requesterUserIdId, "Cannot send contact request: requesterUserIdId is null");
		Objects.requireNonNull(recipientUserIdId, "Cannot send contact request: recipientUserIdId is null");
		Objects.requireNonNull(visibility, "Cannot send contact request: visibility is null");

		// Equal ids are rejected before the database is queried.
		if (requesterUserIdId.equals(recipientUserIdId))
		{
			throw new IllegalArgumentException(
					"ContactRequestService Cannot create new contact request: userIdId " + recipientUserIdId
							+ " cannot be both requester and recipient");
		}

		// Check if a request already exists.
		final ContactRequest existingRequest = findContactRequest(requesterUserIdId, recipientUserIdId);

		// An existing request in either direction stops a new one from being created, so no second
		// notification is sent.
		if (existingRequest != null)
		{
			if (this.settingsService.isAutoAcceptContactRequests(orgIdId))
			{
				Logger.debug(
						() -> "ContactRequestService: Not sending a contact request from " + requesterUserIdId + " to " + recipientUserIdId
								+ " because a request was already sent earlier. Setting status to accepted due to configuration.");

				// The request is accepted for its stored recipient, which is the current requester
				// when the earlier request went the other way.
				acceptContactRequests(existingRequest.getRecipientUserId(), Collections.singletonList(existingRequest.getContactRequestId()));
			}
			else
			{
				Logger.debug(
						() -> "ContactRequestService: Not sending a contact request from " + requesterUserIdId + " to " + recipientUserIdId
								+ " because a request was already sent earlier.");
			}

			return;
		}

		// If configured, automatically accept the request between those users

		if (this.settingsService.isAutoAcceptContactRequests(orgIdId))
		{
			Logger.debug(() -> "ContactRequestService: Automatically accepting contact request between userIdId " + requesterUserIdId + " and recipient "
					+ recipientUserIdId + " due to configuration. Not sending any notification.");

			try
			{
				// Stored already accepted and without a notification, so the recipient is never
				// asked.
				this.repository.create(orgIdId, requesterUserIdId, recipientUserIdId, CntReqStatusType.ACCEPTED, visibility);
			}
			catch (SecSignException e)
			{
				throw new WorkflowException(
						"Error while creating accepted contact request from userIdId " + requesterUserIdId + " to userIdId " + recipientUserIdId, e);
			}

			return;
		}

		Logger.debug("Sending contact request from userIdId " + requesterUserIdId + " to userIdId " + recipientUserIdId);

		try
		{
			// The request is stored as PENDING before the notification. If storing fails, no
			// notification is sent.
			this.repository.create(orgIdId, requesterUserIdId, recipientUserIdId, CntReqStatusType.PENDING, visibility);
		}
		catch (SecSignException e)
		{
			throw new WorkflowException(
					"Error while sending contact request from userIdId " + requesterUserIdId + " to userIdId " + recipientUserIdId, e);
		}

		Logger.info("Sending notification to user " + recipientUserIdId + " about received contact request");

		this.notificationService.deliverNotification(new ContactRequestReceivedNotification(recipientUserIdId, orgIdId));
	}


	/**
	 * Accepts the contact request between the user and the other user, whichever of them sent it,
	 * for its stored recipient.
	 *
	 * @throws WorkflowException if there is no request between the two users
	 */
	public void acceptContactRequest(@NotNull final Long userIdId, @NotNull final Long otherUserIdId)
			throws WorkflowException
	{
		final ContactRequest request = findContactRequest(userIdId, otherUserIdId);
		if (request == null)
		{
			throw new WorkflowException(
					"ContactRequestService: Cannot accept contact request: No request found between userIdId " + userIdId + " and " + otherUserIdId);
		}
		acceptContactRequests(request.getRecipientUserId(), Collections.singletonList(request.getContactRequestId()));
	}

	/**
	 * Find a request between two users
	 *
	 * @param userIdIdA userIdId of one user
	 * @param userIdIdB userIdId of the other user
	 * @return contact request or null
	 * @throws WorkflowException if the database cannot be accessed
	 */
	@Nullable
	private final ContactRequest findContactRequest(@NotNull final Long userIdIdA, @NotNull final Long userIdIdB)
			throws WorkflowException
	{
		Objects.requireNonNull(userIdIdA, "Cannot findRequest: userIdIdA is null");
		Objects.requireNonNull(userIdIdB, "Cannot findRequest: userIdIdB is null");

		Logger.debug(() -> "ContactRequestService: Searching if a contact request exists between " + userIdIdA + " and " + userIdIdB);

		try
		{
			final List<welroren.mobile.bo.ContactRequest> result = this.repository.findBetween(userIdIdA, userIdIdB);

			// A request counts no matter which of the two users sent it. This depends on the
			// repository searching both directions.
			if (result.isEmpty())
			{
				Logger.debug(() -> "ContactRequestService: Found no contact request between " + userIdIdA + " and " + userIdIdB);
				return null;
			}
			else if (result.size() > 1)
			{
				// More than one row breaks the rule of one request per pair. This is raised as an
				// error rather than picking one of the rows.
				throw new WorkflowException(
						"Found " + result.size() + " ContactRequests from userIdId " + userIdIdA + " to " + userIdIdB + " in the database. Expected at most one");
			}
			else
			{
				Logger.debug(() -> "ContactRequestService: Found contact request between " + userIdIdA + " and " + userIdIdB + ": " + result.get(0));
				// Callers receive a ContactRequest copied from the stored object, not the stored
				// object itself.
				return TransferObject.copyBOToTO(result.get(0), new ContactRequest());
			}
		}
		catch (SecSignException e)
		{
			throw new WorkflowException(
					"Error while finding contact requests between userIdId " + userIdIdA + " and userIdId " + userIdIdB, e);
		}
	}


	/**
	 * Get all contact requests which are related to the given user
	 *
	 * @param userIdId userIdId of the user
	 * @return List of contact requests
	 * @throws WorkflowException if the database cannot be accessed
	 */
	@NotNull
	public List<ContactRequest> getAllRequests(
			@NotNull
			final Long userIdId)
			throws WorkflowException
	{
		Objects.requireNonNull(userIdId, "getAllRequests: userIdId must not be null");

		Logger.debug(() -> "ContactRequestService: Getting all contact requests userIdId " + userIdId + " is part of");

		try
		{
			return TransferObject.convertBOListToTOList(this.repository.findAllByUser(userIdId), ContactRequest::new);
		}
		catch (SecSignException e)
		{
			throw new WorkflowException(
					"ContactRequestService: Error while getting all contact requests of userIdId " + userIdId, e);
		}
	}


	/**
	 * Get all contact requests which are accepted and where the user is either requester or recipient
	 *
	 * @param userIdId userIdId of the user
	 * @return List of all such contact requests
	 * @throws WorkflowException if the database cannot be accessed
	 */
	@NotNull
	public List<ContactRequest> getAllAcceptedRequests(
			@NotNull
			final Long userIdId)
			throws WorkflowException
	{
		Objects.requireNonNull(userIdId, "Cannot getAllAcceptedRequests: userIdId is null");

		Logger.debug(() -> "ContactRequestService: Getting all accepted contact requests where userIdId " + userIdId + " is a part of");

		try
		{
			final List<welroren.mobile.bo.ContactRequest> result = this.repository.findAccepted(userIdId);

			return result.stream().map(contactRequestBO -> TransferObject.copyBOToTO(contactRequestBO, new ContactRequest()))
					.collect(Collectors.toList());
		}
		catch (SecSignException e)
		{
			throw new WorkflowException("Error while querying getAllAccepted", e);
		}
	}


	/**
	 * Get all contact requests which are pending/untreated and where the user is recipient
	 *
	 * @param userIdId userIdId of the user
	 * @return List of Contact requests
	 * @throws WorkflowException if the database cannot be accessed
	 */
	@NotNull
	public List<ContactRequest> getAllPendingRequestsForRecipient(
			@NotNull
			final Long userIdId)
			throws WorkflowException
	{
		Objects.requireNonNull(userIdId, "getAllPendingRequestsForRecipient: userIdId must not be null");

		Logger.debug(() -> "ContactRequestService: Getting all pending contact requests where userIdId " + userIdId + " is recipient");

		try
		{
			final List<welroren.mobile.bo.ContactRequest> result = this.repository.findPendingForRecipient(userIdId);

			return result.stream().map(contactRequestBO -> {
				return TransferObject.copyBOToTO(contactRequestBO, new ContactRequest());
			}).collect(Collectors.toList());
		}
		catch (SecSignException e)
		{
			throw new WorkflowException("Error while querying getAllPendingRequests", e);
		}
	}


	/**
	 * Get all contact requests which have been rejected and where the user is recipient
	 *
	 * @param userIdId userIdId of the user
	 * @return List of Contact requests
	 * @throws WorkflowException if the database query fails
	 */
	@NotNull
	public List<ContactRequest> getAllRejectedRequestsForRecipient(
			@NotNull
			final Long userIdId)
			throws WorkflowException
	{
		Objects.requireNonNull(userIdId, "getAllRejectedRequestsForRecipient: userIdId must not be null");

		Logger.debug(() -> "ContactRequestService: Getting all rejected contact requests where userIdId " + userIdId + " is recipient");

		try
		{
			final List<welroren.mobile.bo.ContactRequest> result = this.repository.findRejectedForRecipient(userIdId);

			return result.stream().map(contactRequestBO -> {
				return TransferObject.copyBOToTO(contactRequestBO, new ContactRequest());
			}).collect(Collectors.toList());
		}
		catch (SecSignException e)
		{
			throw new WorkflowException("Error while querying getAllPendingRequests", e);
		}
	}


	/**
	 * Delete a contact request between the two given users
	 *
	 * @param userIdIdA userIdId of one user
	 * @param userIdIdB userIdId of the other user
	 * @throws WorkflowException if the database cannot be accessed
	 */
	public void deleteContactRequest(@NotNull final Long userIdIdA, @NotNull final Long userIdIdB)
			throws WorkflowException
	{
		Objects.requireNonNull(userIdIdA, "deleteContactRequest: userIdIdA must not be null");
		Objects.requireNonNull(userIdIdB, "deleteContactRequest: userIdIdB must not be null");

		// Deleting works only on an existing request, whichever way it was sent. With none, a
		// WorkflowException is thrown rather than a silent no-op.
		final ContactRequest existingRequest = findContactRequest(userIdIdA, userIdIdB);

		if (existingRequest == null)
		{
			throw new WorkflowException(
					"ContactRequestService: Cannot delete contact request: No request found between userIdId " + userIdIdA + " and " + userIdIdB);
		}

		Logger.debug(() -> "ContactRequestService: Deleting contact request " + existingRequest.getContactRequestId());

		try
		{
			this.repository.delete(existingRequest.getContactRequestId());
		}
		catch (SecSignException e)
		{
			throw new WorkflowException(
					"ContactRequestService: Cannot delete contact request " + existingRequest.getContactRequestId(), e);
		}
	}


	/**
	 * Delete all contact requests where the user is either recipient or requester
	 *
	 * @param userIdId userIdId
	 * @throws WorkflowException if the database cannot be accessed
	 */
	public long deleteAllContactRequestsOfUser(@NotNull final Long userIdId)
			throws WorkflowException
	{
		Objects.requireNonNull(userIdId, "deleteAllContactRequestsOfUserIdId: userIdId must not be null");

		Logger.debug(() -> "ContactRequestService: Deleting all contact requests where userIdId " + userIdId
				+ " is either requester or recipient");

		try
		{
			// Returns the number of requests the repository reports as deleted; zero when the user
			// had none.
			return this.repository.deleteAllOfUser(userIdId);
		}
		catch (SecSignException e)
		{
			throw new WorkflowException(
					"ContactRequestService: Cannot delete all contact requests of userIdId " + userIdId, e);
		}
	}
}
