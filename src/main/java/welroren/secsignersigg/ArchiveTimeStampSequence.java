/*
 * Validates a chain of archive timestamps held by subclasses, in which each timestamp after the
 * first must have the previous timestamp's hash among the leaves of its hash tree. validateChain
 * checks one link. It derives three candidate root hashes from the tree and confirms the chain
 * leaf through getHashMap. It then verifies the token against those roots, using the next
 * timestamp's time as the verification date. verifyTimeStamp runs that check with the current date
 * and turns an invalid result into a ParseException. Leaf lookups are cached per timestamp index.
 */
package welroren.secsignersigg;

import welroren.secsignerext.Logger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.Digest;
import welroren.secsignerext.DigestRegistry;
import welroren.secsignerext.Messages;

public abstract class ArchiveTimeStampSequence extends ASN1Object {

	protected ArchiveTimeStamp[] timeStamps;
	/**
	 * Maps a timestamp index to its leaf hashes. It is filled lazily by getHashMap and never
	 * cleared in this class.
	 */
	private HashMap<Integer, HashMap<ByteArrayKey, HashTreeLeaf>> cache = new HashMap<Integer, HashMap<ByteArrayKey, HashTreeLeaf>>();

	public void verifyTimeStamp(int timeStampId, ValidationConfig config, int dataTypeId) throws ParseException {
		ArrayList<ValidationMessage> details = new ArrayList<ValidationMessage>();

		// Passes the current date as chain end, which only matters when the id is the last
		// timestamp, and asks for the full rather than the short form.
		ValidationResult result = validateChain(new Date(), timeStampId, config, dataTypeId, details, false);
		if (!result.isValid()) {
			final String msg = "The archive timestamp " + timeStampId + " to be imported is not valid.";
			Logger.error(msg);
			for (String line : result.getErrors()) {
				Logger.error(line);
			}
			throw new ParseException(msg, 0);
		}
	}
	
	public abstract Integer getTimeStampId();
	
	public ArchiveTimeStamp[] getTimeStamps() {
		return timeStamps;
	}
	
	/**
	 * Fills vinfos when it is not null. Structural problems found before token verification throw
	 * ParseException, while a failed token check returns an invalid result.
	 */
	protected ValidationResult validateChain(Date cvtEnd, int indexToCheck, ValidationConfig config, int dataTypeId, List<ValidationMessage> vinfos, boolean isShortForm) throws ParseException {		
		List<String> fatalErrors = new ArrayList<String>();
		List<String> fatalCauses = new ArrayList<String>();
		boolean archiveValid = false;

		TimeStampData dataTst = timeStamps[indexToCheck].getTimeStamp();
		HashTreeNode hashTreeNode = timeStamps[indexToCheck].getHashTree();
		Date chainValidAt = dataTst.getTime();
		byte[] previousTimeStampHash = null;
		byte[] dataToBeTimeStamped = null;
		byte[] sortedPreviousRootHash = null; 
		byte[] orginalPreviousRootHash = null; 
		byte[] previousRootoverHash = null; 
		// The first timestamp covers data directly, so it must carry a hash tree.
		if (0 == indexToCheck) {		
			if (null == hashTreeNode) {
				fatalErrors.add(Messages.getText(90000099));
				fatalCauses.add(timeStamps[0].toString());
				throw new ParseException(Messages.getText(90000099), 0);
			}
		} else {
			try {
				// Hashes the preceding timestamp token, which the current tree must contain.
				previousTimeStampHash = timeStamps[indexToCheck - 1].getTimeStamp().computeHash();
			} catch (Exception e) {
				Logger.error(e);
				fatalErrors.add(Messages.getText(90000089) + e.getMessage());
				fatalCauses.add(e.toString());
				throw new ParseException(Messages.getText(90000089) + e.getMessage(), 0);
			}
		}	
		if (null != hashTreeNode) {
			try {
				// Three root candidates: binary sorted, original order, and sorted overhashes in
				// original order.
				HashTreeValues htv = hashTreeNode.getValues();
				sortedPreviousRootHash = htv.getSortedRootHash();
				orginalPreviousRootHash = htv.getOriginalRootHash();
				previousRootoverHash = htv.getRootOverHash();
			} catch (Exception e) {
				Logger.error(e);
				fatalErrors.add(Messages.getText(90000089) + e.getMessage());
				fatalCauses.add(e.toString());
				throw new ParseException(Messages.getText(90000089) + e.getMessage(), 0);
			}
			if (0 != indexToCheck) {
				// The hash of the previous archive time stamp must be a leaf of the reduced hash tree
				Digest mdi = DigestRegistry.getInstance(dataTst.getImprintAlgorithm().getAlgorithm());
				mdi.update(previousTimeStampHash);
				byte[] previousHash = mdi.digest();
				Map<ByteArrayKey, HashTreeLeaf> htMap = getHashMap(indexToCheck);
				HashTreeLeaf htl = htMap.get(new ByteArrayKey(previousHash));
				if (null == htl) {
					fatalErrors.add(Messages.getText(90001100));
					fatalCauses.add(timeStamps[indexToCheck].toString());
					throw new ParseException(Messages.getText(90001100), 0);
				}
			}		
		} else {
			// Without a tree, the token must cover the previous token hash itself. Index 0 never
			// reaches this line because it threw above.
			dataToBeTimeStamped = previousTimeStampHash;
		}
		if (null != vinfos) {
			ValidationMessage msg = new ValidationMessage(1013, chainValidAt);
			vinfos.add(msg);
		}
		Date verifierValidAt;
		// The verification date is the next timestamp's time, and only the last timestamp uses
		// cvtEnd or now. With three timestamps, index 1 is checked at timestamp 2's time and index
		// 2 at cvtEnd.
		if (indexToCheck >= timeStamps.length - 1) {
			if (null == cvtEnd) {
				verifierValidAt = new Date();
			} else {
				verifierValidAt = cvtEnd;
			}
		} else {
			verifierValidAt = timeStamps[indexToCheck+1].getTimeStamp().getTime();
		}
		Logger.trace("Validating the timestamp's algorithms for the date " + verifierValidAt);
		boolean isOrg = false;
		boolean isHtosToi = false;
		boolean isHtosToiEid = false;
		try {
			List<String> fatalErrorsSorted = new ArrayList<String>();
			List<String> fatalCausesSorted = new ArrayList<String>();
			List<String> fatalErrorsOrg = new ArrayList<String>();
			List<String> fatalCausesOrg = new ArrayList<String>();
			List<String> fatalErrorsHtosToi = new ArrayList<String>();
			List<String> fatalCausesHtosToi = new ArrayList<String>();
			List<ValidationMessage> infosSorted = new ArrayList<ValidationMessage>();
			List<ValidationMessage> infosOrg = new ArrayList<ValidationMessage>();
			List<ValidationMessage> infosHtosToi = new ArrayList<ValidationMessage>();
			List detailsSorted = new ArrayList();
			List detailsOrg = new ArrayList();
			List detailsHtosToi = new ArrayList();
			boolean throwException = true;
			Logger.debug("Checking whether the timestamp matches the binary sorted hashes.");
			// The sorted root is tried for every index. The original order and overhash roots are
			// tried only for the first timestamp, and only after the sorted check fails.
			isHtosToi = dataTst.verify(dataToBeTimeStamped, sortedPreviousRootHash, verifierValidAt, config, fatalErrorsSorted, fatalCausesSorted, detailsSorted, infosSorted, dataTypeId, isShortForm, throwException);
			if (false == isHtosToi && 0 == indexToCheck) {
				Logger.debug("Checking whether the timestamp matches the hashes in their original order.");		
				isOrg = dataTst.verify(dataToBeTimeStamped, orginalPreviousRootHash, verifierValidAt, config, fatalErrorsOrg, fatalCausesOrg, detailsOrg, infosOrg, dataTypeId, isShortForm, throwException);
				// Each attempt keeps its own message lists, so only the matching variant's
				// messages reach the result.
				if (isOrg) {
					fatalErrors.addAll(fatalErrorsOrg);
					fatalCauses.addAll(fatalCausesOrg);
					if (null != vinfos) {
						vinfos.addAll(infosOrg);
					}
				} else { // check if timestamp covers the binary sorted overhashes over the document hashes in their original order
					Logger.debug("Checking whether the timestamp matches the binary sorted overhashes over document hashes in their original order.");
					isHtosToiEid = dataTst.verify(dataToBeTimeStamped, previousRootoverHash, verifierValidAt, config, fatalErrorsHtosToi, fatalCausesHtosToi, detailsHtosToi, infosHtosToi, dataTypeId, isShortForm, throwException);
					if (isHtosToiEid) {
						fatalErrors.addAll(fatalErrorsHtosToi);
						fatalCauses.addAll(fatalCausesHtosToi);
						if (null != vinfos) {
							vinfos.addAll(infosHtosToi);
						}
					}
				}
			}
			// If neither alternative matched, the sorted attempt's messages are reported, which is
			// also what happens when all attempts fail.
			if (false == isOrg && false == isHtosToiEid) {
				fatalErrors.addAll(fatalErrorsSorted);
				fatalCauses.addAll(fatalCausesSorted);
				if (null != vinfos) {
					vinfos.addAll(infosSorted);
				}
			}
		} catch (Exception e) {
			Logger.error(e);
			final String msg = "Fehler bei der Verifikation des Zeitstempels: " + e.getMessage();
			fatalErrors.add(msg);
			fatalCauses.add(e.toString());
			throw new ParseException(msg, 0);
		}
		HashTreeLevel previousHtl = timeStamps[indexToCheck].getHashTree();				
		if (null != previousHtl) {
			// 1: binary sorted, 2: original order, 3: binary sorted overhashes in original order
			int orderedType = isHtosToi ? 1 
				: isOrg ? 2 : 3;
			previousHtl.setOrderType(orderedType);
		}
		Logger.debug("Archive time stamp " + indexToCheck + " of " + chainValidAt + " valid in original order = " + isOrg 
			+ ", in binary sorted order = " + isHtosToi + ", in original order over binary sorted sub-over-hashes = " + isHtosToiEid
			+ ".");
		// The link is valid when any of the three roots matched the token.
		archiveValid = isOrg || isHtosToi || isHtosToiEid;
		return new ValidationResult(dataTst, chainValidAt, archiveValid, fatalErrors, fatalCauses, false);
	}
	
	/**
	 * Enumerates every node of the tree at index i once and keys each leaf by its hash; among
	 * leaves with equal hashes the last one seen wins. The empty map is cached before it is
	 * filled, and later calls reuse it.
	 */
	protected Map<ByteArrayKey, HashTreeLeaf> getHashMap(int i) {
		Integer ii = Integer.valueOf(i);
		HashMap<ByteArrayKey, HashTreeLeaf> assoc = cache.get(ii);
		if (null == assoc) {
			HashTreeNode htn = timeStamps[i].getHashTree();
			assoc = new HashMap<ByteArrayKey, HashTreeLeaf>();
			cache.put(ii, assoc);
			Enumeration<?> enm = htn.enumerateNodes();
			while (enm.hasMoreElements()) {
				HashTreeNode htl = (HashTreeNode)enm.nextElement();
				if (htl instanceof HashTreeLeaf) {
					HashTreeLeaf msg = (HashTreeLeaf)htl;
					assoc.put(new ByteArrayKey(msg.getHash()), msg);
				}
			}
		}
		return assoc;
	}

}
