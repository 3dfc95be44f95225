package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
	A utility class to convert MIB symbolic names to OID numbers,
	and vice versa.

	This class requires that the MIB information be set up ahead of
	time, via calls to register().
*/
public class Mib
{
	/**
	 * padString prepends this 10 characters at a time and then trims from the left.
	 */
	private static final String PADDING = "          "; /* 10 spaces */

	// Hierarchial names
	public static final String MANAGEMENT_PREFIX = "iso.org.dod.internet.mgmt.";
	public static final String ENTERPRISE_PREFIX = "iso.org.dod.internet.private.enterprises.";


	/**
	 * Converts a text MIB name to an object identifier.
	 *
	 * @param	szName	the MIB object name to be converted.
	 *
	 * @return	A AsnObjectIdentifier object that represents the object identifier for the object.
	 *
	 * @throws	ExceptionUnknownMibName
	 *						The MIB name is unrecognized.
	 */
	public static AsnObjectIdentifier NameToOid(String szName) throws ExceptionUnknownMibName {
		// Names starting with a digit are used as given. "mib-2.x" becomes MANAGEMENT_PREFIX +
		// "mib-2.x", and any other name not starting with "iso" is taken as relative to
		// ENTERPRISE_PREFIX.
		if (!Character.isDigit(szName.charAt(0)))
		{
			if (szName.startsWith("mib-2."))
				szName = MANAGEMENT_PREFIX + szName;
			else if (!szName.startsWith("iso"))
				szName = ENTERPRISE_PREFIX + szName;
		}

		String[] aszSegments = szName.split("\\.");
		int[] anSegments = new int[aszSegments.length];

		MibNode curNode = MibNode.getRoot();
		for (int x=0; x<aszSegments.length; x++)
		{
			MibNode nextNode = curNode.getChild(aszSegments[x]);
			if (nextNode == null)
			{			
				/* This takes care of cases where the MIB namespace isn't fully
				 * resolved, e.g. iso.org.dod.1.3.6. The remaining segments must
				 * all be numeric. If the MibName is fully resolvable, then we'll
				 * find all the segments in the search above and never enter this loop.
				 */
				while (x<aszSegments.length)
				{
					// An unknown name reports the prefixed form of the name, not the string the
					// caller passed.
					try {anSegments[x] = Integer.parseInt(aszSegments[x]);}
					catch (NumberFormatException nfe) {throw new ExceptionUnknownMibName(szName);}
					x++;
				}
				
				return new AsnObjectIdentifier(anSegments);
			}

			anSegments[x] = nextNode.getId();
			curNode = nextNode;
		}

		return (new AsnObjectIdentifier(anSegments));
	}


	/**
	 * Converts an object identifier to the non-symbolic MIB scription.
	 * This can be used when the symbolic name was not known.  This will
	 * always return a string representing the object identifier, but the
	 * string may not be symbolic.  For example, it may look like
	 * "iso.org.dod.internet.mgmt.private.12.32.6" because the library
	 * could only translate 7 segments of the 10 segment OID.
	 *
	 * @param	asnOid	the object identifier to be converted.
	 *
	 * @return	The string representation of the object name, in the MIB hierarchy.
	 */
	public static String OidToName(AsnObjectIdentifier asnOid) {
		// Lookup stops at the first id with no matching child, and every remaining id is appended
		// numerically to the last resolved node's name. For example, if the walk stops before [12,
		// 32], the result is "<resolved name>.12.32".
		int[] nId = asnOid.getOidValue();

		MibNode curNode = MibNode.getRoot();
		for(int x=0; x<nId.length; x++)
		{
			MibNode nextNode = curNode.getChild(nId[x]);
			if (nextNode == null)
			{
				String szOid = "";
				for (int y=x; y<nId.length; y++)
				{
					szOid += "."+nId[y];
				}

				return (curNode.getFullName()+szOid);
			}
			curNode = nextNode;
		}

		// If we made it this far, then we have a valid MIB identifier
		return curNode.getFullName();
	}


	/**
		Similar to OidToName(), but instead returns only the name attributed
		to the relative MIB (ex. enterprise, mgmt, etc), instead of returning
		the entire MIB hiearchy.  That is, ENTERPRISE_PREFIX and MANAGEMENT_PREFIX
		are removed from the name.

		@param asnOid Object ID to convert.
		@return The relative name.
	*/
	public static String OidToRelativeName(AsnObjectIdentifier asnOid) {
		String szName = OidToName(asnOid);
		// The management prefix is checked first. A name under neither prefix is returned whole.
		if (szName.startsWith(MANAGEMENT_PREFIX))
			return szName.substring(MANAGEMENT_PREFIX.length());
		else if (szName.startsWith(ENTERPRISE_PREFIX))
			return szName.substring(ENTERPRISE_PREFIX.length());
		else
			return szName;
	}


	/**
	 * Compare two OIDs and return if they are equal or not. If entire OIDs are
	 * equal, then -1 is returned. If they are not equal, then the offset to
	 * the first misfmatch character in the OID is returned.
	 *
	 * @param	asnoid1	The first OID.
	 * @param	asnoid2	The OID to compare with.
	 *
	 * @return	Returns -1 if they OIDs are the same, otherwise returns the offset
	 *						into the OID array of the first difference.
	 */
	public static int OidCompare(AsnObjectIdentifier asnoid1, AsnObjectIdentifier asnoid2) {
		// Both OIDs null returns -1, and exactly one null returns 0, which cannot be told apart
		// from a mismatch at index 0. Example: {1,3,6,1} against {1,3,7} returns 2.
		int[] anOid1 = null;
		int[] anOid2 = null;

		if (asnoid1 != null) {
			anOid1 = asnoid1.getOidValue();
		}

		if (asnoid2 != null) {
			anOid2 = asnoid2.getOidValue();
		}

		/* If both OIDs are not null, the do a compare */

		if(anOid1 != null && anOid2 != null)
		{
			int nMin = (anOid1.length < anOid2.length)?anOid1.length:anOid2.length;

			for(int x=0; x<nMin; x++)
			{
				if(anOid1[x] != anOid2[x])
					return x;
			}

			// When one OID is a prefix of the other, the result is the shorter length: {1,3}
			// against {1,3,6} returns 2.
			return (anOid1.length == anOid2.length) ? -1 : nMin;
		}

		/* At least one of the OIDs is null */

		return (anOid1 == anOid2) ? -1 : 0;
	}


    /**
     * Padds a given string to a specific length.
     *
     * @param	szOriginal	The original string.
     * @param	nPadLen		The desired length of the padded string.
     *
     * @return	the new padded string.
     * 
     */
	public static String padString(String szOriginal, final int nPadLen) {
		// Strings already at least nPadLen long are returned unchanged, never truncated; this also
		// covers nPadLen of 0 or less. Example: padString("42", 5) returns "   42".
		if (szOriginal.length() >= nPadLen)
			return szOriginal;

		while (szOriginal.length() < nPadLen)
			szOriginal = PADDING+szOriginal;

		return szOriginal.substring(szOriginal.length()-nPadLen);
	}

	
	/**
	 * Register a MIB by loading its class.
	 * Registration takes place by using Class.forName().
	 * @param className The class name of the MIB to load.
	 * @throws ClassNotFoundException If the class can't be found.
	 * @throws ClassCastException Declared for callers.
	 */
	public static void register(String className)
		throws ClassNotFoundException, ClassCastException
	{
		Trace.logInfo("SNMP:MIB", "Registering class "+className);
		// Class.forName loads and initializes the class, so its static initializer runs here.
		// Calling it again for a class that is already initialized runs nothing more.
		Class.forName(className);
	}

	
	/**
	 * Returns a map of the MIB modules that have been loaded,
	 * collected from the getMibs() of every node in the tree.
	 *
	 * @return A map of the loaded mibs.
	 */
	public static Map getAllMibs()
	{
		HashMap hm = new HashMap();
		recurseAllMibs(hm, MibNode.getRoot());
		return hm;
	}
	
	
	/**
	 * Starting at a node, add the mibs of the node and all of its
	 * descendants to the map param.
	 * 
	 * @param hm The map to add the mibs to.
	 * @param mn The node to start with.
	 */
	private static void recurseAllMibs(HashMap hm, MibNode mn)
	{
		// If several nodes report the same key, the value from the node visited last wins.
		hm.putAll(mn.getMibs());
		
		Iterator iter = mn.getChildren().iterator();
		while (iter.hasNext())
		{
			recurseAllMibs(hm, (MibNode)iter.next());
		}
	}
	
	
	/**
	 * Produces logging entries on the loaded mibs.
	 * @param bFullDump If set to true, then the details for all
	 * OIDs in the tree are listed.  If false, only summary information
	 * is reported.
	 */
	public static void dumpLoadedMibs(boolean bFullDump)
	{
		MibNode curNode = MibNode.getRoot();

		HashMap hmMibs = new HashMap();

		Trace.logInfo("LoadedMibs", "Total Tree Size="+curNode.getSize());

		// The counts show how many tree nodes carry each MIB, keyed by name with "[version]"
		// appended when a version is present.
		findMibs(hmMibs, curNode);

		// Print out the names of all the MIBs found in the tree.

		Iterator iter = hmMibs.entrySet().iterator();
	
		while (iter.hasNext()) {
			Map.Entry me = (Map.Entry)iter.next();
			Trace.logInfo("LoadedMibs", "Mib Name=["+me.getKey()+"] Tree Size="+me.getValue());
		}


		// Print out the names of _ALL_ OIDs loaded only if the caller
		// specifically wants it, as its usually a lot of data.
		if(bFullDump) {
			Trace.logInfo("LoadedMibs", "Detailed DUMP Started *********");
			dumpNode(MibNode.getRoot());
			Trace.logInfo("LoadedMibs", "Detailed DUMP Ended *********");
		}
	}

	private static void dumpNode(MibNode mn) {

		// Exclude printing of top root node as this not valid OID.
		if (mn.getId() != MibNode.ROOT_ID) { 
			Trace.logInfo(
				"LoadedMibs", 
				"Mib="+mn.getMibs()+
					" Symbolic Name=["+mn.getFullName()+
					"] Node Id=["+mn.getOid().getStringValue()+
					"] Parent Node Id=["+mn.getParent().getOid().getStringValue()+"] "
			);
		}

		Iterator iter = mn.getChildren().iterator();
		while (iter.hasNext()) {
			dumpNode( (MibNode)iter.next() );
		}
	}

	/**
	 * Get the names of the MIBS that have been loaded.
	 */
	private static void findMibs(Map mibs, MibNode mn)
	{
		Iterator iter = mn.getMibs().entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry me = (Map.Entry)iter.next();
			String szMib = (String)me.getKey();
			String szVer = (String)me.getValue();
			// Keys and values from getMibs() must be Strings, or the casts above throw
			// ClassCastException. An empty version leaves the plain name, so the same MIB with and
			// without a version is counted under two separate keys.
			if (szVer.length()>0)
				szMib += "["+szVer+"]";

			Integer i = (Integer)mibs.get(szMib);
			if (i == null)
				i = new Integer(1);
			else
				i = new Integer(i.intValue()+1);

			mibs.put(szMib, i);
		}


		Iterator iter1 = mn.getChildren().iterator();
		while (iter1.hasNext())
		{
			findMibs(mibs, (MibNode)iter1.next());
		}
    }
}
