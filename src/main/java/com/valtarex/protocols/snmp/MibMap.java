package com.valtarex.protocols.snmp;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

//--- Class MibMap
//------------------------------------------------
/**
 * Private Map class that is used to hold Macro Variable names and their associated values.
 */
//------------------------------------------------
public class MibMap extends LinkedHashMap
{

//	---------------------------------------------
	/**
	 * Get a value from the Map.
	 * <p>Note that the supplier a Macro Variable of type &quot;SubMap&quot;, the returned
	 * Object will be a subset MibMap containing all of the super map's values
	 * that have a Macro Variable name with the supplied name name plus a suffix.
	 * </p>
	 *
	 * @param key
	 * @return Object
	 */
	public Object get(Object key)
	{
		// Keys must be Strings, and a null key fails in isSubMapName. Only get, put and remove
		// normalize keys, so plain "sysName" and "sysName[0]" reach the same entry. Other Map
		// methods see only the stored standard form.
		String szKey = (String) key;
		if (!isSubMapName(szKey)) {
			return super.get(convertToStandardName(szKey, 0));
		}

		// A name ending in "[]" returns a new MibMap, possibly empty but never null, of every
		// entry under that prefix, keyed relative to it. With "ifEntry[]", "ifEntry.ifDescr[2]"
		// comes back as "ifDescr[2]" and "ifEntry[0]" as "[0]".
		String[]aszKeySegments		= szKey.split("[\\[\\]\\.]+");
		MibMap aSubMapContainer		= new MibMap();

		Iterator iter				= entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry me			= (Map.Entry) iter.next();
			String szName			= getSubMapMemberName((String) me.getKey(), aszKeySegments);
			if (szName != null) {
				aSubMapContainer.put(szName, me.getValue());
			}
		}

		return aSubMapContainer;
	}

//	---------------------------------------------
	/**
	 * Remove a value from the Map.
	 * <p>Note that the supplier a Macro Variable of type &quot;SubMap&quot;, the returned
	 * Object will be a subset MibMap containing all of the super map's values
	 * that have a Macro Variable name with the supplied name name plus a suffix.
	 * The values are removed from the Super map, <code>submap[]</code>, not the container.
	 * </p>
	 *
	 * @param key
	 * @return Object
	 */
//	---------------------------------------------
	public Object remove(Object key)
	{
		String szKey = (String) key;
		if (!isSubMapName(szKey)) {
			return super.remove(convertToStandardName(szKey, 0));
		}

		String[] aszKeySegments	= szKey.split("[\\[\\]\\.]+");
		MibMap aSubMapContainer	= new MibMap();

		// Entries leave through the iterator; calling remove on this map mid-iteration would throw
		// ConcurrentModificationException.
		Iterator iter			= entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry me		= (Map.Entry) iter.next();
			String szName		= getSubMapMemberName((String) me.getKey(), aszKeySegments);
			if (szName != null) {
				aSubMapContainer.put(szName, me.getValue());
				iter.remove();
			}
		}

		// Holds the removed entries keyed relative to the sub-map name.
		return aSubMapContainer;
	}

//	---------------------------------------------
	/**
	 * Insert a value into the Map.
	 * <p>Note that the supplier a Macro Variable of type &quot;SubMap&quot;, the value
	 * should be a MibMap containing keys that are relative to the sub map name.
	 * </p>
	 *
	 * @param key		Object
	 * @param value		Object
	 * @return Object
	 */
//	---------------------------------------------
	public Object put(Object key, Object value)
	{
		String szKey = (String) key;
		if (!isSubMapName(szKey)) {
			return super.put(convertToStandardName(szKey, 0), value);
		}

		// The value must be a Map; anything else throws ClassCastException.
		MibMap aSubMapContainer	= new MibMap();

		Iterator iter			= ((Map) value).entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry me		= (Map.Entry) iter.next();
			// "ifEntry[]" + "ifDescr[2]" splits to ifEntry, ifDescr, 2 and becomes
			// "ifEntry.ifDescr[2]". A standard name ends in a digit and "]", never "[]", so the
			// recursive put always takes the plain branch.
			String szName		= convertToStandardName(szKey + (String) me.getKey(), 0);
			// Unlike get, this result is keyed by full standard names and holds each previous
			// value, or null where there was none.
			aSubMapContainer.put(szName, put(szName, me.getValue()));
		}

		return aSubMapContainer;
	}

//	---------------------------------------------
	/**
	 * Return the truncated name of an MIB object.
	 *
	 * @param szKey				String
	 * @param aszParentSegments	String[]
	 * @return String
	 */
//	---------------------------------------------
	private String getSubMapMemberName(String szKey, String[] aszParentSegments)
	{
		// Empty segments arise only from a leading delimiter, and both sides skip them.
		String[] aszKeySegs			= szKey.split("[\\[\\]\\.]+");
		int nOffParent=0, nOffKey	= 0;
		while ((nOffKey < aszKeySegs.length) &&
			   (nOffParent < aszParentSegments.length)) {
			if (aszKeySegs[nOffKey].length() == 0) {
				++nOffKey;
			} else if (aszParentSegments[nOffParent].length() == 0) {
				++nOffParent;
			} else if (!aszKeySegs[nOffKey].equals(aszParentSegments[nOffParent])) {
				return null;
			} else {
				++nOffKey;
				++nOffParent;
			}
		}

		// A member needs every parent segment matched and at least one key segment left over.
		if ((nOffKey == aszKeySegs.length) ||
			(nOffParent != aszParentSegments.length)) {
			return null;
		}

		// convertToStandardName splits szKey the same way, so nOffKey indexes the same segments.
		return convertToStandardName(szKey, nOffKey);
	}

//	---------------------------------------------
	/**
	 * Test to see if a name refers to a SubMap.
	 *
	 * @param szName	String
	 * @return boolean
	 */
//	---------------------------------------------
	private boolean isSubMapName(String szName)
	{
		return szName.endsWith("[]");
	}

//	---------------------------------------------
	/**
	 * Return a name suitable as a Map key.
	 *
	 * @param szName	String
	 * @param nOff		int
	 * @return String
	 */
//	---------------------------------------------
	private String convertToStandardName(String szName, int nOff)
	{
		// Trailing all-digit segments form the index, and a name with none gets "[0]". "a.b.3"
		// gives "a.b[3]", "a.1.2" gives "a[1.2]", "sysName" gives "sysName[0]". A standard name
		// maps to itself.
		String[] segments	= szName.split("[\\[\\]\\.]+");
		StringBuffer sb		= new StringBuffer();

		int nIndexStart		= segments.length;
		// The index scan never reaches before nOff.
		while ((nIndexStart > nOff) &&
			   (segments[nIndexStart-1].matches("^[0-9]+$"))) {
			--nIndexStart;
		}

		for(int x = nOff; x < segments.length; x++) {
			if (segments[x].length() == 0) continue;
			if (nIndexStart == x) {
				sb.append('[');
			} else if ((x > nOff) && (sb.length() > 0)) {
				sb.append('.');
			}
			sb.append(segments[x]);
		}

		if (nIndexStart < segments.length) {
			sb.append(']');
		} else if (nIndexStart == segments.length) {
			sb.append("[0]");
		}

		return sb.toString();
	}
}
