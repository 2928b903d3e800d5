/*
 * Serves card reader data for dashboard sessions. A GET with no path segments lists the
 * repository's sign units, one numeric segment returns one unit's details, and a second segment of
 * 'unblock' or 'changepin' runs that operation on the unit's card reader. Each handler stores its
 * map in the inherited responseData field, and render turns that map into HTML afterwards, so
 * doGet must run first. The list and detail paths both build their entries through
 * getSignUnitDetails, so they expose the same keys.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CardReaderResource extends LoginStepBase {

    /**
     * Routes by path segment count: none lists all units, one is a sign unit ID, and two is an ID
     * followed by an action word. Segment 0 goes through Integer.parseInt, so a non-numeric ID
     * throws NumberFormatException. With three or more segments no branch runs and responseData
     * keeps what it held.
     */
    @Override
    protected void doGet(RequestContext requestContext, Connection conn) throws WorkflowException {
        if (hasPathSegments()) {
            if (getPathSegmentCount() == 1) {
                //get details of one CardReader
                responseData = getCardReaderDetails(Integer.parseInt(getPathSegment(0)), requestContext, conn);
            } else if (getPathSegmentCount() == 2) {
                // One details permission gates both card actions. It is checked before the action
                // word is read, so an unknown word from a user without the permission yields 403,
                // not a bad request.
                if (!hasPermission("welroren.secsignid.rest.v1.CardReader.getCardReaderDetails")) {
                    throw new WorkflowException("User '" + this.session.getUsername() + "' is not allowed to unblock a cardreader or change its PIN.", 403);
                }
                //unblock a CardReader
                if ("unblock".equalsIgnoreCase(getPathSegment(1))) {
                    responseData = unblockSignUnit(Integer.parseInt(getPathSegment(0)));
                }
                //change pin of active CardReader
                else if ("changepin".equalsIgnoreCase(getPathSegment(1))) {
                    responseData = changeSignUnitPin(Integer.parseInt(getPathSegment(0)));
                } else {
                    throw badRequest("Rest Parameter not implemented");
                }
            }
        } else {
            responseData = listCardReaders(requestContext, conn);
        }
    }

    /**
     * Looks up the unit and unblocks its reader, reporting the outcome as data. Success gives
     * {unblocked=success}. A missing unit, a missing reader, or an ApduException or
     * ServiceException from the card gives a single 'error' entry instead. These failures are not
     * rethrown, so doGet completes and the error reaches render inside responseData. Because the
     * method is static, it reaches the repository through RequestContext.getCurrent() rather than
     * doGet's requestContext argument.
     */
    private static Map<String, Object> unblockSignUnit(int signUnitId) {
        Map<String, Object> stat = new HashMap<>();
        final SigningUnit signingUnit = RequestContext.getCurrent().getSignUnitRepo().findSignUnit(signUnitId);
        if (signingUnit != null) {
            CardBase cardReader = signingUnit.getCardReader();
            if (cardReader == null) {
                stat.put("error", "card reader not found");
                return stat;
            }
            try {
                cardReader.unblock();
                stat.put("unblocked", "success");
            } catch (ApduException | ServiceException e) {
                Logger.error(e, "Could not unblock sign unit");
                stat.put("error", e.getMessage());
            }
        } else {
            stat.put("error", "sign unit not found");

        }
        return stat;
    }

    /**
     * Uses the same lookup and error reporting as unblockSignUnit, but calls changePin and records
     * success under 'pinchanged'.
     */
    private static Map<String, Object> changeSignUnitPin(int signUnitId) {
        Map<String, Object> stat = new HashMap<>();
        final SigningUnit signingUnit = RequestContext.getCurrent().getSignUnitRepo().findSignUnit(signUnitId);
        if (signingUnit != null) {
            CardBase cardReader = signingUnit.getCardReader();
            if (cardReader == null) {
                stat.put("error", "card reader not found");
                return stat;
            }
            try {
                cardReader.changePin();
                stat.put("pinchanged", "success");
            } catch (ApduException | ServiceException e) {
                Logger.error(e, "Could not change pin for sign unit");
                stat.put("error", e.getMessage());
            }
        } else {
            stat.put("error", "sign unit not found");

        }
        return stat;
    }

    /**
     * Reads details for a sign unit and puts them into a map object
     *
     * @param signingUnit Signing unit to create the map from
     * @return new map, containing details for the sign unit
     */

    private static Map<String, Object> getSignUnitDetails(SigningUnit signingUnit) {
        // Keys id, name, pinverified and readystate are set whenever the method returns. certname
        // and certdetails are missing when reading the certificate throws IllegalStateException.
        // transportpin appears only for PinSpec readers. transportpin and signaturepin are both
        // missing when the reader is null or its query throws.
        Map<String, Object> stat = new HashMap<>();
        stat.put("id", signingUnit.getId());
        stat.put("name", signingUnit.getName());
        try {
            Certificate2 cert = signingUnit.getCertificate();
            stat.put("certname", cert.getDisplayName());
            stat.put("certdetails", cert);
        } catch (IllegalStateException e) {
            Logger.error("Could not read the signing certificate: " + e.getMessage());
        }
        // Each status getter here is called once for the debug line and again for the stored
        // value.
        Logger.debug("PIN verified: " + signingUnit.isPinVerified());
        stat.put("pinverified", signingUnit.isPinVerified());

        Logger.debug("Sign unit is ready to sign: " + signingUnit.isReadyToSign());
        stat.put("readystate", signingUnit.isReadyToSign());

        final CardBase cardReader = signingUnit.getCardReader();
        if (null != cardReader) {
            // Only PinSpec readers report the transport PIN state; an exception from that query is
            // logged at debug level and leaves the key out.
            if (cardReader instanceof PinSpec) {
                try {
                    Logger.debug("Transport PIN is still set: " + ((PinSpec)cardReader).hasTransportPin());
                    stat.put("transportpin", ((PinSpec)cardReader).hasTransportPin());
                } catch (Exception e) {
                    Logger.debug("Could not determine whether the signature PIN is blocked: " + e.getMessage());
                }
            }
            try {
                Logger.debug("signature PIN is blocked: " + cardReader.isSignaturePinBlocked());
                stat.put("signaturepin", cardReader.isSignaturePinBlocked());
            } catch (Exception e) {
                Logger.debug("Could not determine whether the signature PIN is blocked: " + e.getMessage());
            }
        }
        return stat;
    }

    /**
     * Reads all sign units from the service and puts their details into a map keyed by sign unit ID
     *
     * @return map of sign unit IDs to sign unit details
     */

    private final Map<String, Object> listCardReaders(RequestContext requestContext, Connection conn) throws WorkflowException {

        // The permission is checked before the repository is read, so an unpermitted user gets a
        // 403 WorkflowException and no card is queried.
        if (!hasPermission("welroren.secsignid.rest.v1.CardReader.getCardReaderList")) {
            throw new WorkflowException("User '" + this.session.getUsername() + "' is not allowed to get list of cardreader.", 403);
        }
        Map<String, Object> result = new HashMap<>();
        // A null array from findAll counts as no sign units and gives an empty map.
        final SigningUnit[] signUnits = RequestContext.getCurrent().getSignUnitRepo().findAll();
        if (null != signUnits) {
            for (SigningUnit signUnit : signUnits) {
                // instanceof is false for a null reader, so units without a card reader are still
                // listed; only ExcludedCardReader readers are dropped.
                if (!(signUnit.getCardReader() instanceof ExcludedCardReader)) {
                    Map<String, Object> values = getSignUnitDetails(signUnit);
                    // Entries are keyed by the ID as a string, e.g. unit 7 under "7"; the HashMap
                    // keeps no order.
                    result.put(String.valueOf(signUnit.getId()), values);
                }
            }
        }
        return result;
    }

    /**
     * Checks the details permission, then resolves the ID; an unknown ID becomes a 404
     * WorkflowException rather than an empty map.
     */
    private final Map<String, Object> getCardReaderDetails(int id, RequestContext requestContext, Connection conn) throws WorkflowException {
        if (!hasPermission("welroren.secsignid.rest.v1.CardReader.getCardReaderDetails")) {
            throw new WorkflowException("User '" + this.session.getUsername() + "' is not allowed to get details of a cardreader.", 403);
        }
        final SigningUnit signUnit = RequestContext.getCurrent().getSignUnitRepo().findSignUnit(id);
        if (signUnit == null) {
            throw new WorkflowException("Sign unit '" + id + "' not found.", 404);
        }
        return getSignUnitDetails(signUnit);
    }



    @Override
    public StringBuilder render() {
        // Any request with path segments, including unblock and changepin, is rendered with the
        // details template using whatever map doGet stored.
        return hasPathSegments() ? renderCardReaderDetails() : renderCardReaderList();
    }

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        // Returns the inherited dashboard session types, whereas the workflow resources return the
        // portal ones.
        return DASHBOARD_SESSION_TYPES;
    }

    private final StringBuilder renderCardReaderList() {
        StringBuilder data = renderList(this.responseData, "cardreader", true);
        return StringUtils.replaceTokens(data, new HashMap());
    }

    private final StringBuilder renderCardReaderDetails() {
        StringBuilder template = loadPattern("pattern/pattern_cardreader_details.html");
        // toPlaceholderMap turns responseData into string values for the pattern's tokens; the
        // pattern builder itself is what gets returned.
        Map<String, String> values = toPlaceholderMap(this.responseData);
        StringUtils.replaceTokens(template, values);
        return template;
    }

    @Override
    protected void doPost(RequestContext requestContext, Connection conn) {
    }

    @Override
    protected void doDelete(RequestContext requestContext, Connection conn) {
    }
}
