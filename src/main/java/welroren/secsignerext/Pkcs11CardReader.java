/*
 * Opens a smart card token through one of several native PKCS#11 libraries and exposes its slots,
 * sessions, login, signing, key and PIN operations to the rest of the program. openReader first
 * loads the native bridge library. Each pass of its loop then picks the first library not yet
 * recorded as tried in the CardReaderSettings whose marker appears in the preferred reader name,
 * or any library once matching by name gives up, and builds a reader through the private
 * constructor. The constructor fixes the signature and authentication slots from token labels, or
 * takes the slot parsed from the reader name. Later calls delegate to the Pkcs11 wrapper, mostly
 * with a session handle from openSession, and rethrow its failures as ServiceException.
 * describeSlot builds names in the same format openReader parses, so a name from getReaderName
 * leads back to the same library and slot.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import welroren.smartcard.pkcs11.Pkcs11;
import welroren.windows.WinTools;

public class Pkcs11CardReader
extends CardKeyInfo
{
	/**
	 * Session flags combined by openSession: the serial flag is always set and this one is added
	 * only for read-write sessions.
	 */
	public static long SESSION_RW_FLAG = 2;
	public static long SERIAL_SESSION_FLAG = 4;
	
	/**
	 * login passes 0 when doPrompt is true and USER_TYPE_USER (1) otherwise.
	 */
	public static long SO_USER_TYPE = 0; 
	public static long USER_TYPE_USER = 1;
	public static long USER_TYPE_OTHER = 1;
	@SuppressWarnings("unused")
	public static long CONTEXT_SPECIFIC_USER_TYPE = 2;
	@SuppressWarnings("unused")
	public static long USER_TYPE_THIRD = 3;
	@SuppressWarnings("unused")
	public static long USER_TYPE_FOURTH = 4;
	public static long READER_TYPE_CLASSES_ROOT = (1<<31);
	
    public static long KEY_READ_FLAG = 1;
	
	public static long CKR_FLAGS = 4161;
	
	public static long CKM_MASK = 0xF;

	/**
	 * The wrapper for the one native library this reader was built with; every token operation
	 * below goes through it.
	 */
	private Pkcs11 pkcs11;
	
	/** -1L if signature slot not known
	 */
	private long signatureSlotId = -1L;
	
	/** -1L if authentication slot not known
	 */
	private long authenticationSlotId = -1L;
	
	
	/**
	 * One of the single-bit values 1L<<49 to 1L<<56 handed in by the load paths; describeSlot maps
	 * it back to a driver name, so a new library needs its own bit in both places.
	 */
	private long readerType;
	
	/** Open a card reader by PKCS#11, trying the supported PKCS#11 libraries in turn.
	 *  @param readerName  The preferred card reader name. Its third space-separated token may hold the PKCS#11 slot ID.
	 *  @param keepSearching  If false, the search stops as soon as the preferred reader was not found.
	 *  @param crs  The card reader settings, which record the PKCS#11 libraries already tried
	 *  @param wrappedCallback  The progress callback, may be null
	 *  @param winLibName  The native library to load first
	 *  @param winTools  Used to look up the Nexus library in the registry
	 *  @throws ServiceException
	 */
	public static Pkcs11CardReader openReader(final String readerName, boolean keepSearching, CardReaderSettings crs, ReaderCallback wrappedCallback, String winLibName, WinTools winTools) throws ServiceException
	{
		// A null name becomes empty, so no name marker can match and only acceptAnyReader, or the
		// widening after a pass, can select a library.
		String preferredReaderName = (null == readerName ? "" : readerName);
		// Runs before any search: if the bridge cannot be loaded, the settings are marked
		// unavailable and the ServiceException leaves this method without trying any PKCS#11
		// library.
		loadLibrary(winLibName, crs);
		
		// The property is "64" on a 64-bit JVM; a missing or other value selects the 32-bit DLL
		// names.
		String osArch = System.getProperty("sun.arch.data.model");
		boolean b64bit = (null == osArch ? false : osArch.equals("64"));
		
		Logger.info("PKCS#11 will try " + crs.describePkcs11Libraries());
		Logger.info("PKCS#11 " + (b64bit ? 64 : 32) + " bit");
		Long selectedSlot = null;
		
		// the third space-separated token of the reader name may hold the PKCS#11 slot ID
		if (0 < preferredReaderName.length())
		{
			String[] toks = preferredReaderName.split(" ");
			
			// Example: "PKCS#11 SafeNet-PKCS11 3 MyToken" splits into four tokens and toks[2] is
			// "3", so slot 3 is used; "PKCS#11 ZKA " splits into only two tokens, so no slot is
			// selected.
			if (2 < toks.length)
			{
				String tok2 = toks[2];
				try
				{
					// A non-numeric third token leaves selectedSlot null, so the constructor falls
					// back to searching the slots by label.
					selectedSlot = Long.valueOf(tok2);
				} catch (NumberFormatException nfex)
				{
					Logger.warn("Could not find the PKCS#11 slot ID in '" + preferredReaderName + "': " + nfex.getMessage());
				}
				Logger.info("PKCS#11 preferred slot ID " + selectedSlot);
			}
		}
		
		Logger.info("Preferred PKCS#11 reader '" + preferredReaderName + "'.");
		
		// Local copy that turns true after a pass without a match or after a failure, while the
		// setting in crs stays as it was; that is why readerNotFound is gated on crs rather than
		// on this variable.
		boolean acceptAnyReaderName = crs.isAcceptAnyReader();
		
		// Each pass returns at the first eligible library. Every load path marks its library tried
		// before loading, so a failing library is skipped on the next pass; the loop ends only
		// when the settings report the search finished or one of the breaks or throws below fires.
		while (!crs.isSearchFinished())
		{
			try
			{
				// The order of these checks sets the priority: CardOS, SafeNet, Cryptovision,
				// Charismathics, Aladdin, SafeSign, Nexus, ZKA. The first four markers match
				// case-sensitively, the later ones against the lower-cased name.
				if ( (!crs.isCardOsTried()) && ( (preferredReaderName.contains("CardOS-PKCS11") || acceptAnyReaderName) ) )
					return loadCardOsLibrary(selectedSlot, b64bit, crs, wrappedCallback);
				
				if ( (!crs.isSafeNetTried()) && ( (preferredReaderName.contains("SafeNet-PKCS11") || acceptAnyReaderName) ) )
					return loadSafeNetLibrary(selectedSlot, crs, wrappedCallback);
					
				if ( (!crs.isCryptovisionTried()) && (preferredReaderName.contains("Cryptovision-PKCS11")
						|| acceptAnyReaderName) )
					return loadCryptovisionLibrary(selectedSlot, b64bit, crs, wrappedCallback);
					
				if ( (!crs.isCharismathicsTried()) && ( (preferredReaderName.contains("Charismathics-PKCS11")
						|| acceptAnyReaderName) ) )
					return loadCharismathicsLibrary(selectedSlot, b64bit, crs, wrappedCallback);
				
				if ( (!crs.isAladdinTried()) && ( (preferredReaderName.toLowerCase().contains("aladdin") || acceptAnyReaderName) ) ) 
				{	
					// Marked tried before loading, so if getInstance or the constructor throws,
					// the catch below runs and the next pass moves on to another library.
					crs.setAladdinTried();
					String dllName = "eTPKCS11.dll";
					Logger.info("Load PKCS#11 library " + dllName);
					if (null != wrappedCallback)
						wrappedCallback.reportProgress(0, "PKCS#11  Aladdin eToken");
					Pkcs11 pkcs11 = Pkcs11.getInstance(dllName);
					// Loads the same DLL as the SafeNet path but with its own type bit, so
					// describeSlot names the reader "Aladdin_eToken".
					Pkcs11CardReader cr = new Pkcs11CardReader(pkcs11, selectedSlot, (1L<<54));
					if (null != wrappedCallback)
						wrappedCallback.reportProgress(1, "PKCS#11  Aladdin eToken");
					return cr;
				}
					
				if ( (!crs.isSafeSignTried()) && (preferredReaderName.toLowerCase().contains("safesign") || acceptAnyReaderName) ) {
					
					crs.setSafeSignTried();
					String dllName = "aetpkss1.dll";
					Logger.info("Load PKCS#11 library " + dllName);
					if (null != wrappedCallback)
						wrappedCallback.reportProgress(0, "PKCS#11  AET SafeSign");
					Pkcs11 pkcs11 = Pkcs11.getInstance(dllName);
				
					Pkcs11CardReader cr = new Pkcs11CardReader(pkcs11, selectedSlot, (1L<<51));
					if (null != wrappedCallback)
						wrappedCallback.reportProgress(1,"PKCS#11  AET SafeSign");
					return cr;
				}
								
				if ( (!crs.isNexusTried()) && ((preferredReaderName.toLowerCase().contains("nexus") || acceptAnyReaderName) ) )
				{
					crs.setNexusTried();
					Logger.debug("Load PKCS#11 library personal");
					if (null != wrappedCallback)
						wrappedCallback.reportProgress(0, "PKCS#11  Nexus");
					
					Pkcs11 pkcs11 = null;
					try
					{
						// Tries the DLL path from the registry first, then "SmartP11", then
						// "id2cbox"; only a failure of the last one leaves this block, reaching
						// the outer catch with Nexus already marked tried.
						String pathDllName = getNexusPersonalDllPath(winTools);
						Logger.info("Load PKCS#11 library " + pathDllName);
						pkcs11 = Pkcs11.getInstance(pathDllName);
					} catch (Exception t)
					{
						Logger.debug("Load PKCS#11 library SmartP11 failed due to: " + t);
						try
						{
							String dllName = "SmartP11";
							pkcs11 = Pkcs11.getInstance(dllName);
						} catch (Exception t1)
						{
							String dllName = "id2cbox";
							Logger.info("Load PKCS#11 library " + dllName + " failed due to: " + t1);
							pkcs11 = Pkcs11.getInstance(dllName);
						}
					}
					
					Pkcs11CardReader cr = new Pkcs11CardReader(pkcs11, selectedSlot, (1L<<49));
					if (null != wrappedCallback)
						wrappedCallback.reportProgress(1, "PKCS#11  Nexus");
					return cr;
				}
				
				if (! crs.isZkaTried())
				{
					if ( (preferredReaderName.toLowerCase().contains("zka") || acceptAnyReaderName) )
					{
						crs.setZkaTried();
						String dllName = "zka_pkcs11.dll";
						Logger.info("Load PKCS#11 library " + dllName);
						if (null != wrappedCallback)
							wrappedCallback.reportProgress(0, "PKCS#11  ZKA");
						Pkcs11 pkcs11 = Pkcs11.getInstance(dllName);
					
						Pkcs11CardReader cr = new Pkcs11CardReader(pkcs11, selectedSlot, (1L<<50));
						if (null != wrappedCallback)
							wrappedCallback.reportProgress(1, "PKCS#11  ZKA");
						return cr;
					}
				}
				
				// Nothing matched on this pass, so from now on every untried library is eligible
				// whatever the preferred name says.
				acceptAnyReaderName = true;
				if ( (! crs.isAcceptAnyReader()) && (! preferredReaderName.isEmpty()))
				{
					if (null != wrappedCallback)
					{
						wrappedCallback.readerNotFound(preferredReaderName);
					}
				}
				
				// With keepSearching false the search stops after a single pass that matched
				// nothing and ends in the exception below the loop.
				if (! keepSearching)
					break;
			} catch (Exception ex)
			{
				// A failed load widens the search to any library just as a pass without a match
				// does.
				acceptAnyReaderName = true;
				Logger.warn("Reader preference " + preferredReaderName
						+ " was no success. " + ex);
				if ( (! crs.isAcceptAnyReader()) && (! preferredReaderName.isEmpty()))
				{
					if (null != wrappedCallback)
					{
						wrappedCallback.readerNotFound(preferredReaderName);
					}
				}
				// Cancellation is checked only here, after a library failed to load.
				if (isSearchCanceled())
					throw new ServiceException("pkcs11 search canceled", ex);

				if (! keepSearching)
					throw new ServiceException("The prefered reader was not found.", ex);
			}
		}
		// Reached once a single pass found no match, or the settings report the search finished
		// with no library returning a reader.
		if (! keepSearching)
			throw new ServiceException("The preferred reader was not found.");
		throw new ServiceException("No supported card reader found with any PKCS#11 library");
	}

	private static Pkcs11CardReader loadCardOsLibrary(Long selectedSlot, boolean b64bit, CardReaderSettings crs, ReaderCallback wrappedCallback) throws Pkcs11Exception
	{
		// The 64-bit JVM needs the 64-bit DLL. crs is null when called from getAllTokenLabels, so
		// that query records no tried flag.
		String dllName = (b64bit ? "cardos11_64.dll" : "cardos11.dll");
		if (null != crs)
			crs.setCardOsTried();
		Logger.info("Load PKCS#11 library for Card OS: " + dllName);
		if (null != wrappedCallback)
			wrappedCallback.reportProgress(0, "PKCS#11  CardOS-PKCS11");
		Pkcs11 pkcs11 = Pkcs11.getInstance(dllName);
		// Progress 0 is reported before loading and 1 only after the constructor succeeds, so a
		// failure leaves the callback at 0.
		Pkcs11CardReader cr = new Pkcs11CardReader(pkcs11,selectedSlot, (1L<<55));
		if (null != wrappedCallback)
			wrappedCallback.reportProgress(1, "PKCS#11  CardOS-PKCS11");
		return cr;
	}
	
    /**
     * Same steps as the CardOS path with a single DLL name for both word sizes and type bit
     * 1L<<56.
     */
    private static Pkcs11CardReader loadSafeNetLibrary(Long selectedSlot, CardReaderSettings crs, ReaderCallback wrappedCallback) throws Pkcs11Exception {
	    String dllName = "eTPKCS11.dll";
	    if (null != crs)
	      crs.setSafeNetTried();
	    
	    Logger.info("Load PKCS#11 library for Safenet: " + dllName);
	    if (null != wrappedCallback)
	      wrappedCallback.reportProgress(0, "PKCS#11  SafeNet-PKCS11");
	    Pkcs11 pkcs11 = Pkcs11.getInstance(dllName);
	    Pkcs11CardReader cr = new Pkcs11CardReader(pkcs11,
	       selectedSlot, (1L<<56));
	    if (null != wrappedCallback)
	      wrappedCallback.reportProgress(1, "PKCS#11  SafeNet-PKCS11");
	    return cr;
    }

	private static Pkcs11CardReader loadCharismathicsLibrary(Long selectedSlot, boolean b64bit, CardReaderSettings crs, ReaderCallback wrappedCallback) throws Pkcs11Exception
	{
		String dllName = (b64bit ? "cmP1164.dll" : "cmP11.dll");
		if (null != crs)
			crs.setCharismathicsTried();
		Logger.info("Load PKCS#11 library for Charismathics: " + dllName);
		if (null != wrappedCallback)
			wrappedCallback.reportProgress(0, "PKCS#11 Charismathics-PKCS11");
		Pkcs11 pkcs11 = Pkcs11.getInstance(dllName);
		Pkcs11CardReader cr = new Pkcs11CardReader(pkcs11, selectedSlot, (1L<<53));
		if (null != wrappedCallback)
			wrappedCallback.reportProgress(1, "PKCS#11  Charismathics-PKCS11");
		return cr;
	}
	
	private static Pkcs11CardReader loadCryptovisionLibrary(Long selectedSlot, boolean b64bit, CardReaderSettings crs, ReaderCallback wrappedCallback) throws Pkcs11Exception
	{
		String dllName =  "cvP11.dll" ;
		if (null != crs)
			crs.setCryptovisionTried();
		Logger.info("Load PKCS#11 library for Cryptovision: " + dllName);
		if (null != wrappedCallback)
			wrappedCallback.reportProgress(0, "PKCS#11 Cryptovision-PKCS11");
		Pkcs11 pkcs11 = Pkcs11.getInstance(dllName);
		Pkcs11CardReader cr = new Pkcs11CardReader(pkcs11, selectedSlot, (1L<<52));
		if (null != wrappedCallback)
			wrappedCallback.reportProgress(1, "PKCS#11  Cryptovision-PKCS11");
		return cr;
	}

	private static void loadLibrary(String winLibName, CardReaderSettings crs) throws ServiceException
	{
		// Without a library name PKCS#11 is marked unavailable in the settings, when given, before
		// throwing.
		if (null == winLibName)
		{
			if (null != crs)
				crs.setPkcs11Unavailable();
			throw new ServiceException("PKCS#11 will not be tried, since no library name was set.");
		}

		try
		{
			Logger.info("Load PKCS#11 library: " + winLibName);
			// System.load needs an absolute path; a missing or mismatched file raises
			// UnsatisfiedLinkError, an Error rather than an Exception, hence the explicit catch.
			System.load(winLibName);
		} catch (UnsatisfiedLinkError unsatE)
		{
			if (null != crs)
				crs.setPkcs11Unavailable();
		    throw new ServiceException("Cannot load "+ winLibName + ": " + unsatE);
		}
	}
	
	/**
	 * Picks the slots before any session exists: isCardPresent, isSecurePinEntry, login and
	 * getReaderName all rely on signatureSlotId set here. Any exception from slotList or tokenInfo
	 * aborts construction, which openReader treats as a failed library.
	 */
	private Pkcs11CardReader(Pkcs11 pkcs11, Long selectedSlot, long cardReaderType) throws Pkcs11Exception
	{
		this.pkcs11 = pkcs11;
		this.readerType =cardReaderType;
		
		Logger.info("PKCS#11 selected slot ID = " + selectedSlot);
		
		if (null == selectedSlot)
		{
			// there is no slot selected, so find the signature slot
			// among the slots having a token present
			long[] slotIds = pkcs11.slotList(true);
			Logger.info( (null == slotIds ? "No" : slotIds.length + "") + " PKCS#11 slots found.");
			for (long slotId : slotIds)
			{
				TokenInfo ti = pkcs11.tokenInfo(slotId);
				String label = ti.getLabel();
				Logger.info("PKCS#11 token label: " + label);
				
				// A single slot is taken as the signature slot whatever its label. With several
				// slots the labels decide, a later match overwrites an earlier one, and a slot
				// matching neither list is ignored; for labels "X PIN.SIG" and "X PIN.DEC" the
				// first slot signs and the second authenticates.
				if (
						(slotIds.length == 1) ||
						label.contains("PIN.SIG") ||
						label.contains("ZKA Signaturkarte") ||
						label.contains("Siemens Corporate ID Card") ||
						label.contains("TC Enterprise ID") ||
						label.contains("VW PKI Card (Signature PIN)")
					)
				{
					signatureSlotId = slotId;
				} else if (label.contains("PIN.DEC") || label.contains("VW PKI Card (Card PIN)"))
				{
					authenticationSlotId = slotId;
				}
			}
			// Only logged: construction still succeeds, and the slot checks in isCardPresent and
			// isSecurePinEntry throw later while the ID stays -1.
			if (0 > signatureSlotId)
			{
				Logger.warn("PKCS#11 signature slot not found");
			}
			if (0 > authenticationSlotId)
			{
				Logger.warn("PKCS#11 authentication slot not found");
			}
		} else
		{
			// A selected slot is used as the signature slot without checking its label, and the
			// authentication slot stays -1.
			signatureSlotId = selectedSlot.longValue();
			TokenInfo ti = pkcs11.tokenInfo(signatureSlotId);
			String label = ti.getLabel();
			Logger.info("Selected PKCS#11 token label: " + label);
		}
	}

	/**
	 * Queries SafeNet, CardOS, Charismathics and Cryptovision in that order, without settings or
	 * callback, and returns every label found. Each library is tried on its own; catching
	 * Throwable also covers native link errors, so one failing library only drops its labels.
	 */
	public static String[] getAllTokenLabels(String winLibName) throws ServiceException
	{
		loadLibrary(winLibName, null);
		String osArch = System.getProperty("sun.arch.data.model");
		boolean b64bit = (null == osArch ? false : osArch.equals("64"));
		Logger.info("Get all token labels on all PKCS#11 drivers with " + (b64bit ? 64 : 32) + " bit.");
		ArrayList<String> returnList = new ArrayList<>();
		
		Long preferredSlot = null;
		
		try
		{
			Pkcs11CardReader cr2 = loadSafeNetLibrary(preferredSlot, null, null);
			returnList.addAll(cr2.getSlotLabels());
		} catch (Throwable throwable)
		{
			Logger.error(throwable);
			Logger.warn("Could not query the Safenet token labels: " + throwable);
		}
		
		try
		{
			Pkcs11CardReader cr = loadCardOsLibrary(preferredSlot, b64bit, null, null);
			returnList.addAll(cr.getSlotLabels());
		} catch (Throwable throwable)
		{
			Logger.error(throwable);
			Logger.warn("Could not query the CardOS token labels: " + throwable);
		}
		
		try
		{
			Pkcs11CardReader cr = loadCharismathicsLibrary(preferredSlot, b64bit, null, null);
			returnList.addAll(cr.getSlotLabels());
		} catch (Throwable throwable)
		{
			Logger.error(throwable);
			Logger.warn("Could not query the Charismathics token labels: " + throwable);
		}
		
		try
		{
			Pkcs11CardReader cr = loadCryptovisionLibrary(preferredSlot, b64bit, null, null);
			returnList.addAll(cr.getSlotLabels());
		} catch (Throwable throwable)
		{
			Logger.error(throwable);
			Logger.warn("Could not query the Cryptovision token labels: " + throwable);
		}
		
		return returnList.toArray(new String[0]);

	}
	
	/**
	 * Returns one describeSlot string per slot with a token present, e.g. "PKCS#11 CardOS-PKCS11 2
	 * MyToken", the same format openReader parses back.
	 */
	public List<String> getSlotLabels() throws Pkcs11Exception
	{
		List<String> returnList = new ArrayList<>();
		long[] slotIds = pkcs11.slotList(true);
		Logger.info( (null == slotIds ? "No" : slotIds.length + "") + " PKCS#11 slots found.");
		for (long slotId : slotIds)
		{
			String label = describeSlot(slotId);
			returnList.add(label);
			Logger.info("Found PKCS#11 slot with ID " + slotId + ": " + label);
		}
		return returnList;
	}


	@Override
	public boolean isCardPresent() throws ServiceException 
	{
		// -1 means the constructor found no signature slot, so there is no slot to ask.
		if (0 > signatureSlotId)
			throw new ServiceException("PKCS#11 signature slot not found. Cannot check if a token is present.");
		try
		{
			return pkcs11.isTokenPresent(signatureSlotId);
		} catch (Exception ex)
		{
			throw new ServiceException("pkcs11.ci: " + ex);
		}
	}

	@Override
	synchronized public void reset()
	{
		// nothing to reset for PKCS#11
	}

	@Override
	public String getReaderName()
	{
		// With the signature slot unknown this yields only the prefix and driver name, e.g.
		// "PKCS#11 ZKA ".
		return describeSlot(signatureSlotId);
	}
	
	/**
	 * Builds "PKCS#11 ", the driver name from readerType, then the slot ID and token label; the
	 * driver names contain the markers openReader looks for, e.g. "AET_SafeSign" lower-cased
	 * contains "safesign".
	 */
	private final String describeSlot(long slotId)
	{
		String driverName = null;
		if (readerType == (1L<<51))
		{
			driverName = "AET_SafeSign ";
		} else if (readerType == (1L<<53))
		{
			driverName = "Charismathics-PKCS11 ";
		} else if (readerType == (1L<<52))
		{
			driverName = "Cryptovision-PKCS11 ";
		} else if (readerType == (1L<<54))
		{
			driverName = "Aladdin_eToken ";
		}  else if (readerType == (1L<<49))
		{
			driverName = "Nexus ";
		} else if (readerType == (1L<<50))
		{
			driverName = "ZKA ";
		} else if (readerType == (1L<<55))
		{
			driverName = "CardOS-PKCS11 ";
		} else if (readerType == (1L<<56))
		{
			driverName = "SafeNet-PKCS11 ";
		}
		try
		{
			String s = "PKCS#11 " + driverName;
			// A negative ID skips the token lookup and the name ends after the driver name.
			if (0 <= slotId)
			{
				TokenInfo ti = pkcs11.tokenInfo(slotId);
				s += slotId + " " + ti.getLabel();
			}
			return s;
		} catch (Exception ex)
		{
			Logger.error(ex, "pkcs11.getInfo failed");
			// On a failing token lookup the name keeps neither driver name nor slot.
			return "PKCS#11 ";
		}
	}
	
	
	/**
	 * Like the other operation wrappers below, any failure is rethrown as ServiceException with
	 * the original exception as cause.
	 */
	public void initToken(long slotId, byte[] soPin, byte[] tokenLabel) throws ServiceException
	{
		try
		{
			pkcs11.initToken(slotId, soPin, tokenLabel);
		} catch (Exception ex)
		{
			throw new ServiceException("PKCS#11 cInitToken failed: " + ex, ex);
		}
	}
	
	public void initPin(long slotId, byte[] userPin) throws ServiceException
	{
		try
		{
			pkcs11.initPin(slotId, userPin);
		} catch (Exception ex)
		{
			throw new ServiceException("PKCS#11 cInitPIN failed: " + ex, ex);
		}		
	}
	
	public void setPin(long slotId, byte[] oldPin, byte[] newPin) throws ServiceException
	{
		try
		{
			pkcs11.setPin(slotId, oldPin, newPin);
		} catch (Exception ex)
		{
			throw new ServiceException("PKCS#11 cSetPIN failed: " + ex, ex);
		}
	}
	
	
	@Override
	public byte[] getAtr()
	{
		// This reader gives no access to the card's ATR, so callers get null.
		return null;
	}

	@Override
	public byte[] sendApdu(byte[] sendApdu) throws ServiceException
	{
		// Raw APDUs cannot be sent through PKCS#11; every call fails.
		throw new ServiceException("There is no sendApdu function in PKCS#11");
	}
	
	public int getMinPinLength(long slotId) throws ServiceException
	{
		try
		{
			return pkcs11.minPinLength(slotId);
		} catch (Exception ex)
		{
			throw new ServiceException("PKCS#11 getMinPinLen failed: " + ex, ex);
		}
	}
	
	public int getMaxPinLength(long slotId) throws ServiceException
	{
		try
		{
			return pkcs11.maxPinLength(slotId);
		} catch (Exception ex)
		{
			throw new ServiceException("PKCS#11 getMinPinLen failed: " + ex, ex);
		}
	}
	
	public TokenInfo getTokenInfo(long slotId) throws ServiceException
	{
		try
		{
			return pkcs11.tokenInfo(slotId);
		} catch (Exception ex)
		{
			throw new ServiceException("PKCS#11 getTokInfo failed: " + ex, ex);
		}
	}

	public long openSession(long slotId, boolean readOnlyFlag) throws ServiceException
	{
		// Worked flags: a read-write session passes 4 | 2 = 6, a read-only session passes 4.
		long flags = SERIAL_SESSION_FLAG;
		if (!readOnlyFlag)
		{
			flags |= SESSION_RW_FLAG;
		}
		try
		{
			return pkcs11.openSession(slotId, flags);
		} catch (Exception ex)
		{
			throw new ServiceException("PKCS#11 cOpenSession failed: " + ex, ex);
		}
	}
	
	public void closeSession(long sessionId) throws ServiceException
	{
		try
		{
			pkcs11.closeSession(sessionId);
		} catch (Exception ex)
		{
			throw new ServiceException("PKCS#11 cCloseSession failed: " + ex, ex);
		}
	}
	
	/** doPrompt false -> user, doPrompt true -> SO
	 */
	public void login(long hSession, boolean doPrompt, byte[] pin) throws ServiceException
	{
		// Throws first if the signature slot is unknown. A null PIN is accepted only when the
		// signature slot supports secure PIN entry; a supplied PIN is still passed on, with only a
		// debug note.
		boolean secPinEntry = isSecurePinEntry();
		if (secPinEntry && pin != null)
			Logger.debug("Calling the PKCS#11 login with the supplied PIN although the reader supports the secure PIN entry.");
		if (!secPinEntry && pin == null)
			throw new ServiceException("No PIN has been supplied to the PKCS#11 login and the reader does not support secure PIN entry. Hence, the PIN is missing.");
		
		long usrType = (doPrompt ? SO_USER_TYPE : USER_TYPE_USER);
		try
		{
			pkcs11.login(hSession, usrType, pin);
		} catch (Pkcs11Exception ex)
		{
			String msg = ex.getMessage();
			switch (ex.getErrorCode())
			{
			// Library error 80 is reported as service code 602 (canceled), and 160 as 603 (wrong
			// PIN). Every other code becomes a generic failure.
			case 80 :
				throw new ServiceException(602, "Canceled: " + msg, ex);
			case 160 :
				throw new ServiceException(603, "Wrong PIN: " + msg, ex);
			default :
				throw new ServiceException("PKCS#11 cLogin failed: " + ex);
			}
		}
	}
	
	public void logout(long hSession) throws ServiceException
	{
		try
		{
			pkcs11.logout(hSession);
		} catch (Exception ex)
		{
			throw new ServiceException("PKCS#11 cLogout failed: " + ex, ex);
		}
	}
	
	public void createCertObject(long session, byte[] cert, byte[] label,
			byte[] id, byte[] keyValue, byte[] keyLabel, byte[] keyId)
			throws ServiceException
	{
		try
		{
			pkcs11.createCertificate(session, cert, label, id, keyValue,
					keyLabel, keyId);
		} catch (Exception ex)
		{
			throw new ServiceException("PKCS#11 createCertObject failed: " + ex, ex);
		}
	}
	
	/**
	 * Passes keyType straight to the library search and returns its result unchanged.
	 */
	public byte[][] getCertificates(long hSession, long keyType) throws ServiceException
	{
		try
		{
			return pkcs11.findObjectHandles(hSession, keyType);
		} catch (Exception ex)
		{
			throw new ServiceException("PKCS#11 getCert failed: " + ex, ex);
		}
	}
	
	/**
	 * Selects the key by index, whereas sign below takes a key handle and a mechanism type.
	 */
	public byte[] signWithKeyIndex(long session, byte[] data, int keyIndex) throws ServiceException
	{
		try
		{
			return pkcs11.signWithKey(session, data, keyIndex);
		}
		catch (Exception ex)
		{
			throw new ServiceException("PKCS#11 signWithKeyIndex failed: " + ex, ex);
		}
	}
	
	public byte[] sign(long hSession, long hKey, byte[] data, long mechType) throws ServiceException
	{
		try
		{
			return pkcs11.signData(hSession, hKey, data, mechType);
		}
		catch (Exception ex)
		{
			throw new ServiceException("PKCS#11 sign failed: " + ex, ex);
		}
	}	
	
	public byte[] decrypt(long hSession, byte[] data, int keyIndex) throws ServiceException
	{
		try
		{
			return pkcs11.decryptData(hSession, data, keyIndex);
		}
		catch (Exception ex)
		{
			throw new ServiceException("PKCS#11 decrypt failed: " + ex, ex);
		}
	}
	
	public void generateRandom(long hSession, byte[] random) throws ServiceException
	{
		try
		{
			 pkcs11.fillRandom(hSession, random);
		} catch (Exception ex)
		{
			throw new ServiceException("PKCS#11 genRandom failed: " + ex, ex);
		}
	}
	
	/**
	 * Only the signature slot is asked, even when the session belongs to the authentication slot.
	 */
	public boolean isSecurePinEntry() throws ServiceException
	{
		if (0 > signatureSlotId)
			throw new ServiceException("PKCS#11 signature slot not found. Cannot check for secure PIN entry.");
		try
		{
			return pkcs11.isSecurePin2(signatureSlotId);
		} catch (Exception ex)
		{
			throw new ServiceException("PKCS#11 isSecPin failed: " + ex, ex);
		}
	}
	
	@Override
	public String getFirmwareVersion()
	{
		try
		{
			// The library's general info string is returned as the version; failures are logged
			// and yield null.
			return pkcs11.getInfo();
		} catch (Exception ex)
		{
			Logger.error(ex, "PKCS#11 getFirmwareVersion failed");
			return null;
		}
	}
	
	public String getReaderInfo()
	{
		try
		{
			// Uses the signature slot; failures are logged and yield null.
			return pkcs11.readerInfo(signatureSlotId);
		} catch (Exception ex)
		{
			Logger.error(ex, "PKCS#11 getReaderInfo failed");
			return null;
		}
	}
	
	/** This function reads the information about all MSCSP containers, which are SC based.
	 * @return  The array of container info's, or null on failure. The array item may be null.
	 */
	private final ContainerInfo[] getMsCryptProvContainers()
	{
		try
		{
			// Failures are logged and yield null, which getSmartcardGuid2 treats as having no
			// containers.
			return pkcs11.getMsCryptProvContainerInfo();
		} catch (Exception ex)
		{
			Logger.error(ex, "PKCS#11 getMsCryptProvContainerInfo failed");
			return null;
		}
	}
	
	/** Get the smartcard GUID for the card reader from the Microsoft smartcard cryptographic provider 
	 */
	public byte[] getSmartcardGuid2(String cardReaderName)
	{
		// A null name fails at once instead of matching nothing.
		Objects.requireNonNull(cardReaderName, "cardReaderName is null in getSmartcardGuid()");
		ContainerInfo[] containers = getMsCryptProvContainers();
		if (null != containers)
			for (ContainerInfo ci : containers)
				if (null != ci)
				{
					byte[] guid = ci.getSmartcardGuid();
					Logger.info("The Microsoft smartcard cryptographic provider reports the container '" + ci.getContainerName() + "' having the smartcard GUID " + HexUtil.toHex(guid) + " at the reader '" + ci.getReaderName() + "'.");
	
					// Names are compared ignoring case and the first matching container wins;
					// every container seen before the match is logged.
					if (cardReaderName.equalsIgnoreCase(ci.getReaderName()))
						return guid;
				}

		Logger.info("The Windows smartcard cryptographic provider does not know a key container for the card reader '" + cardReaderName + "'.");
		// Reached when no container matched or the provider query failed.
		return null;
	}
	
	public KeyPairResult generateKeyPair(long hSession, byte[] pubLabel, int keyIndex, byte[] keyTemplate, byte[] privTemplate) throws ServiceException
	{
		try
		{
			return pkcs11.generateKeys(hSession, pubLabel, keyIndex, keyTemplate, privTemplate);
		} catch (Exception ex)
		{
			throw new ServiceException("PKCS#11 generateKeyPair failed: " + ex, ex);
		}
	}
	
	/**
	 * -1 if the constructor could not identify the slot.
	 */
	public long getSignatureSlotId()
	{
	    return this.signatureSlotId;
	}
	
	public long getAuthenticationSlotId()
	{
		return authenticationSlotId;
	}
	
	private static String getNexusPersonalDllPath(WinTools winTools) throws ServiceException
	{
		// The Nexus DLL path is read from this key under HKEY_LOCAL_MACHINE.
		final String subKeyStr = "SOFTWARE\\Microsoft\\Cryptography\\Defaults\\Provider\\Personal CSP";
		if (null == winTools)
		{
			throw new ServiceException("no winTools, can't look for Nexus personal.dll path");
		}
		// 0 means the key was never opened, so the finally block only closes a key that was
		// opened; a close failure is only logged so it cannot hide the result or the original
		// error.
		long hK = 0;
		String personalDllPath = null;
		try
		{
			// -2147483646L is HKEY_LOCAL_MACHINE, 1L is KEY_QUERY_VALUE
            hK = winTools.regOpenKeyEx(-2147483646L, subKeyStr, 1L);
			personalDllPath = winTools.regQueryValueEx(hK, "Image Path");
		} catch (Exception e)
		{
			throw new ServiceException("Cannot read Nexus CSP DLL name from registry key " + subKeyStr + ": " + e);
		} finally
		{	
			if (0 != hK)
			{
				try
				{
					winTools.regCloseKey(hK);
				} catch (Exception e)
				{
					Logger.debug("Cannot close Nexus registry key " + subKeyStr + ": " + e);
				}
			}
		}
		// A missing value is an error, which in openReader triggers the fallback to "SmartP11".
		if (null == personalDllPath)
			throw new ServiceException("Missing value \"ImplImagePath\" in Nexus registry key " + subKeyStr);
		return personalDllPath;
	}

}
