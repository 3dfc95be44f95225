package com.valtarex.protocols.snmp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

//--- Class MibNode
//------------------------------------------------
public final class MibNode implements Comparable
{
	/**
	 * ID of the parentless root. getFullName and getOid stop at a parent with this ID, so the root
	 * adds no name or OID component.
	 */
	public static final int ROOT_ID				= Integer.MIN_VALUE;

	public static final int TYPE_NODE			= 0;
	public static final int TYPE_INTEGER		= 1;
	public static final int TYPE_FLOAT			= 2;
	public static final int TYPE_BYTE_ARRAY		= 3;
	public static final int TYPE_SEQUENCE		= 4;
	public static final int TYPE_SEQUENCE_OF_TYPE = 5;
	public static final int TYPE_ASCII_STRING	= 6;
	public static final int TYPE_UTF8_STRING	= 7;
	public static final int TYPE_IP_ADDRESS		= 8;
	public static final int TYPE_MAC_ADDRESS	= 9;
	public static final int TYPE_OTHER			= 255;

	public static final int STATUS_UNKNOWN		= 0;
	public static final int STATUS_OPTIONAL		= 1;
	public static final int STATUS_MANDATORY	= 2;
	public static final int STATUS_CURRENT		= 3;
	public static final int STATUS_DEPRECATED	= 4;
	public static final int STATUS_OBSOLETE		= 5;

	/**
	 * Access-ordered (third argument true) and capped at 100 entries, so the least recently used
	 * lookup is evicted first. Since get reorders an access-ordered map, reads need the lock too.
	 */
	@SuppressWarnings("unchecked")
	private static final LinkedHashMap ROOT_LOOKUP_CACHE =
		new LinkedHashMap(100, 0.75f, true) {
			protected boolean removeEldestEntry(Map.Entry eldest) {
				return (this.size() > 100);
			}
		};

	/**
	 * One shared tree; every node made by createNode hangs below it.
	 */
	private static final MibNode MIB_ROOT	= new MibNode();
	private static final Map STANDARD_OIDS;
	static
	{
		HashMap tmp	= new HashMap();
		// The view is taken before filling and reads through to tmp, so the entries added below
		// are visible. tmp must not leave this block.
		STANDARD_OIDS	= Collections.unmodifiableMap(tmp);
		tmp.put("1", "iso");
		tmp.put("1.3", "org");
		tmp.put("1.3.6", "dod");
		tmp.put("1.3.6.1", "internet");
		tmp.put("1.3.6.1.4", "private");
		tmp.put("1.3.6.1.4.1", "enterprises");
		tmp.put("1.3.6.1.2", "mgmt");
	}

	private MibNode m_parent						= null;
	private int m_nId								= 0;
	private Map m_mibs								= new HashMap();
	@SuppressWarnings("unused")
	private boolean m_bLoadedMultiple				= false;
	private String m_szName							= null;
	private String m_szDescription					= null;
	private int m_nType								= TYPE_NODE;
	/**
	 * TreeSet ordered by compareTo, i.e. by ID; a child whose ID equals an existing child's is not
	 * added.
	 */
	private Set m_children							= new TreeSet();
	private Map m_symbols							= new TreeMap();
	private Set m_constraints						= new HashSet();
	private List m_indicies							= new ArrayList();
	private int m_nStatus							= STATUS_UNKNOWN;
	private boolean m_bReadable						= false;
	private boolean m_bWriteable					= false;
	private String m_szTypeSymbol					= null;

//	---------------------------------------------
	/**
	 * This method provides an easy way of retrieving the root for the mib node tree.
	 *
	 * @return MibNode
	 */
//	---------------------------------------------
	public static MibNode getRoot() {
		return MIB_ROOT;
	}

//	---------------------------------------------
	/**
	 * Return a reference to the specified node.
	 *
	 * @param asnOid	The AsnObjectIdentifier of the node to find.
	 * @return MibNode	The node, or null if it isn't found.
	 */
//	---------------------------------------------
	public static MibNode getNode(AsnObjectIdentifier asnOid)
	{
		return getOrCreateNode(asnOid, false);
	}

//	---------------------------------------------
	/**
	 * Create and return an new node with the specified OID.
	 * If the node already exists, it is not replaced,
	 *
	 * @param asnOid	The AsnObjectIdentifier of the node to find.
	 * @return MibNode	The node.
	 */
//	---------------------------------------------
	static MibNode createNode(AsnObjectIdentifier asnOid)
	{
		return getOrCreateNode(asnOid, true);
	}

//	---------------------------------------------
	private static MibNode getOrCreateNode(AsnObjectIdentifier asnOid, boolean bCreate)
	{
		// An empty OID returns the root. In lookup mode the walk returns null at the first missing
		// component.
		int[] nId			= asnOid.getOidValue();
		MibNode curNode		= getRoot();
		for(int x = 0; x < nId.length; x++) {
			MibNode child	= curNode.getChild(nId[x]);
			if (child == null) {
				if (!bCreate) {
					return null;
				}
				child		= new MibNode(nId[x]);
				curNode.addChild(child);
				String szName = (String)STANDARD_OIDS.get(child.getOid().getStringValue());
				if (szName != null) {
					child.setName(szName);
				}
				// Cached results, misses included, depend on the tree, so any new node drops the
				// whole cache.
				invalidateCache();
			}
			curNode = child;
		}
		return curNode;
	}

//	---------------------------------------------
	@SuppressWarnings("unchecked")
	private static void invalidateCache()
	{
		synchronized (ROOT_LOOKUP_CACHE) {
			ROOT_LOOKUP_CACHE.clear();
		}
	}

//	---------------------------------------------
	/**
	 * Do not allow nodes to be instantiated publicly.
	 * 	Used only to create the root object.
	 */
//	---------------------------------------------
	private MibNode() {
		m_nId	= ROOT_ID;
	}

//	---------------------------------------------
	/**
	 *
	 * @param nId	The ID of this node.
	 */
//	---------------------------------------------
	MibNode(int nId) {
		m_nId	= nId;
		// Unnamed nodes carry their ID as name, so node 4 appears as "4" in full names and name
		// searches.
		m_szName= m_nId + "";
	}

//	---------------------------------------------
	/**
	 * Assign the type of this node.
	 * @param nType
	 */
//	---------------------------------------------
	void setType(int nType)
	{
		m_nType = nType;
	}

//	---------------------------------------------
	/**
	 * Assign a description to this node.
	 * @param szDescription
	 */
//	---------------------------------------------
	void setDescription(String szDescription)
	{
		m_szDescription = szDescription;
	}

//	---------------------------------------------
	/**
	 * Assign an exported type name to this node.
	 * @param szTypeSymbol
	 */
//	---------------------------------------------
	void setTypeSymbol(String szTypeSymbol)
	{
		m_szTypeSymbol = szTypeSymbol;
	}

//	---------------------------------------------
	/**
	 * Add a child to this node.
	 * @param child MibNode
	 */
//	---------------------------------------------
	void addChild(MibNode child)
	{
		m_children.add(child);
		child.setParent(this);
	}

//	---------------------------------------------
	/**
	 * Add a name to value mapping definition to this node.
	 * @param szName	The name of the definition.
	 * @param szValue	The value of the definition.
	 */
//	---------------------------------------------
	void addSymbol(String szName, Object szValue)
	{
		m_symbols.put(szName, szValue);
	}

//	---------------------------------------------
	/**
	 * Add a constraint to this node.
	 * @param constraint MibConstraint
	 */
//	---------------------------------------------
	void addConstraint(MibConstraint constraint)
	{
		m_constraints.add(constraint);
	}

//	---------------------------------------------
	/**
	 * Add a reference to an index.
	 * @param index
	 */
//	---------------------------------------------
	void addIndex(MibNode index)
	{
		m_indicies.add(index);
	}

//	---------------------------------------------
	/**
	 * Assign the name of this node.
	 * @param szName
	 */
//	---------------------------------------------
	void setName(String szName)
	{
		m_szName = szName;
		// Names are part of cache keys and cached results, so renaming clears the cache.
		invalidateCache();
	}

//	---------------------------------------------
	/**
	 * Assign the name of the MIB containing this node.
	 * NOTE: nodes may belong to multiple MIBs.
	 * @param szMib
	 * @param szVersion
	 */
//	---------------------------------------------
	void addMib(String szMib, String szVersion)
	{
		m_mibs.put(szMib, szVersion);
	}

//	---------------------------------------------
	/**
	 * Assign the MIB status of this node.
	 * @param nStatus
	 */
//	---------------------------------------------
	void setStatus(int nStatus)
	{
		m_nStatus = nStatus;
	}

//	---------------------------------------------
	/**
	 * Assign the MIB accessibility of this node.
	 * @param readable <code>true</code> indicates this node is readable.
	 */
//	---------------------------------------------
	void setReadable(boolean readable)
	{
		m_bReadable = readable;
	}

//	---------------------------------------------
	/**
	 * Assign the MIB accessibility of this node.
	 * @param writeable <code>true</code> indicates this node is writeable.
	 */
//	---------------------------------------------
	void setWriteable(boolean writeable)
	{
		m_bWriteable = writeable;
	}

	private void setParent(MibNode parent) {
		m_parent = parent;
	}

	// PUBLIC ACCESSORS /////////////////////////////

	/**
	 * Return a reference to the exported type name, if any,
	 * that this object is derived from.
	 *
	 * @return String The type name.
	 */
	public String getTypeSymbol() {
		return m_szTypeSymbol;
	}

	/**
	 * Indicates whether this node is indexed by another object's values.
	 * @return boolean
	 */
	public boolean isIndexed() {
		// True when this node or any ancestor has indices.
		if (m_indicies.size() > 0) {
			return true;
		} else {
			MibNode parent = getParent();
			return (parent != null ? parent.isIndexed() : false);
		}
	}

	/**
	 * Indicates whether this node is a leaf (e.g. a scalar value)
	 * @return boolean
	 */
	public boolean isLeaf() {
		int nType = getType();
		// Every other type counts as a leaf, including values outside the defined constants.
		return ((nType != MibNode.TYPE_NODE) &&
				(nType != MibNode.TYPE_SEQUENCE_OF_TYPE) &&
				(nType != MibNode.TYPE_SEQUENCE) &&
				(nType != MibNode.TYPE_OTHER));
	}

	/**
	 * Indicates the total number of nodes, including this one and all of them's children,
	 * that are spanned by this node.
	 * @return int	The number of nodes.
	 */
	public int getSize()
	{
		// Counts this node and all descendants recursively; a childless node gives 1.
		int nSize = 1;
		Iterator iter = getChildren().iterator();
		while (iter.hasNext()) {
			MibNode mni = (MibNode) iter.next();
			nSize += mni.getSize();
		}
		return nSize;
	}

	/**
	 * Return a reference to the child having the specified ID,
	 * or <code>null</code> if it isn't found.
	 *
	 * @param nIdx	The ID of the node to retrieve.
	 * @return MibNode The child node, or <code>null</code>
	 */
	public MibNode getChild(int nIdx)
	{
		// Linear scan over children, compared by ID.
		Iterator iter	= m_children.iterator();
		while (iter.hasNext()) {
			MibNode mn	= (MibNode) iter.next();
			if (mn.getId() == nIdx) {
				return mn;
			}
		}
		return null;
	}

	/**
	 * Return a reference to the child having the specified name,
	 * or <code>null</code> if it isn't found.
	 *
	 * @param szName	The name of the node to retrieve.
	 * @return MibNode The child node, or <code>null</code>
	 */
	public MibNode getChild(String szName)
	{
		Iterator iter	= m_children.iterator();
		while (iter.hasNext()) {
			MibNode mn	= (MibNode) iter.next();
			// Matches on the name or on the decimal ID, so "4" still finds node 4 after it has
			// been named.
			if (mn.getName().equals(szName) ||
				szName.equals(mn.getId() + "")) {
				return mn;
			}
		}
		return null;
	}

	/**
	 * Return a reference to the parent
	 *
	 * @return MibNode	The parent node
	 */
	public MibNode getParent() {
		return m_parent;
	}

	/**
	 * Return the MIB files that were used to create this node.
	 *
	 * @return Map	The names and versions of the files
	 */
	public Map getMibs() {
		return Collections.unmodifiableMap(m_mibs);
	}

	/**
	 * Return the "human-readable" name of this node.
	 * If the name is unknown, the "human-readable" will be the string representation
	 * of the node's ID.
	 *
	 * @return String The "human-readable" name of this node
	 */
	public String getName() {
		return m_szName;
	}

	/**
	 * Return the fully-qualified "human-readable" name of this node,
	 * including the name's complete path.
	 *
	 * @return String The fully-qualified name of this node.
	 */
	public String getFullName()
	{
		MibNode mn = getParent();
		// The root's name never appears; node 1.3.6 gives "iso.org.dod".
		if((mn != null) && (mn.getId() != MibNode.ROOT_ID))
			return mn.getFullName() + "." + getName();
		else
			return getName();
	}

	/**
	 * Return the numeric ID of this node.
	 * This ID will be unique to all nodes within the parent relative to this node.
	 *
	 * @return int The ID of this node
	 */
	public int getId() {
		return m_nId;
	}

	/**
	 * Return the complete OID of this node.
	 * @return AsnObjectIdentifier The object identifier
	 */
	public AsnObjectIdentifier getOid()
	{
		MibNode mn = getParent();
		// A parentless node, whether the root or one not yet attached, has an empty OID. Each call
		// rebuilds the OID from the root.
		if(mn == null)
		{
			return new AsnObjectIdentifier();
		}
		else if(mn.getId() != MibNode.ROOT_ID)
		{
			int[] anParentOid	= mn.getOid().getOidValue();
			int[] anOid			= new int[anParentOid.length+1];
			System.arraycopy(anParentOid, 0, anOid, 0, anParentOid.length);
			anOid[anOid.length-1] = getId();
			return new AsnObjectIdentifier(anOid);
		}
		else
		{
			return new AsnObjectIdentifier(new int[] { getId() });
		}
	}

	/**
	 * Return a Set of all the children of this node.
	 *
	 * @return Set
	 */
	public Set getChildren() {
		return Collections.unmodifiableSet(m_children);
	}

	/**
	 * Return the description associated with this node.
	 *
	 * @return String
	 */
	public String getDescription() {
		return m_szDescription;
	}

	/**
	 * Return the type of this node.
	 *
	 * @return nType
	 */
	public int getType() {
		return m_nType;
	}

	/**
	 * Return the status of this node.
	 *
	 * @return int
	 */
	public int getStatus()
	{
		return m_nStatus;
	}

	/**
	 * Indicates whether this object is readable.
	 *
	 * @return <code>true</code> if the node is readable, <code>false</code> otherwise
	 */
	public boolean isReadable()
	{
		return m_bReadable;
	}

	/**
	 * Indicates whether this object is writeable.
	 *
	 * @return <code>true</code> if the node is writeable, <code>false</code> otherwise
	 */
	public boolean isWriteable()
	{
		return m_bWriteable;
	}

	/**
	 * Return the indices associated with this node.
	 *
	 * @return List
	 */
	public List getIndicies() {
		return Collections.unmodifiableList(m_indicies);
	}

	/**
	 * Return the symbols associated with this node.
	 *
	 * @return Map
	 */
	public Map getSymbols() {
		return Collections.unmodifiableMap(m_symbols);
	}

	/**
	 * Return the constraints associated with this node.
	 *
	 * @return Set
	 */
	public Set getConstraints() {
		return Collections.unmodifiableSet(m_constraints);
	}

//	---------------------------------------------
	/**
	 * Return a reference to a descendent MibNode given it's fully-qualified name
	 * and starting at this node as the root.
	 * <P>Depending on the internal cache, this lookup should be faster than
	 * searching descendents directly.</P>
	 *
	 * @param szName	The name of the node to find
	 * @return MibNode	A reference to the child, or <code>null</code> if not found
	 */
//	---------------------------------------------
	public MibNode findChild(String szName)
	{
		// An empty name returns this node without touching the cache.
		if (szName.length() == 0) {
			return this;
		}
		// The "C" or "D" prefix keeps findChild and findDescendent results apart. The full name
		// keeps the same relative name from different start nodes apart.
		String szCacheId	= "C" + getFullName() + "." + szName;
		MibNode mn			= null;
		synchronized (ROOT_LOOKUP_CACHE) {
			mn = (MibNode)ROOT_LOOKUP_CACHE.get(szCacheId);
			// containsKey separates a cached null, a remembered miss, from an absent entry, so
			// misses are not searched again until the next invalidation.
			if (!ROOT_LOOKUP_CACHE.containsKey(szCacheId)) {
				mn = findNode(szName, false);
				ROOT_LOOKUP_CACHE.put(szCacheId, mn);
			}
		}
		return mn;
	}

//	---------------------------------------------
	/**
	 * Return a reference to a descendent MibNode given it's fully-qualified name
	 * and any number of sub-levels down from this node as the root.
	 * <P>Depending on the internal cache, this lookup should be faster than
	 * searching descendents directly.</P>
	 *
	 * @param szName	The name of the node to find
	 * @return MibNode	A reference to the child, or <code>null</code> if not found
	 */
//	---------------------------------------------
	public MibNode findDescendent(String szName)
	{
		if (szName.length() == 0) {
			return this;
		}
		String szCacheId	= "D" + getFullName() + "." + szName;
		MibNode mn			= null;
		synchronized (ROOT_LOOKUP_CACHE) {
			mn = (MibNode)ROOT_LOOKUP_CACHE.get(szCacheId);
			if (!ROOT_LOOKUP_CACHE.containsKey(szCacheId)) {
				mn = findNode(szName, true);
				ROOT_LOOKUP_CACHE.put(szCacheId, mn);
			}
		}
		return mn;
	}

//	---------------------------------------------
	private MibNode findNode(String szName, boolean bSkipLevels)
	{
		// Resolves one dotted segment at a time from this node. Without bSkipLevels a segment must
		// be a direct child. With it, the search is breadth-first over the current node's
		// descendants, so the shallowest match wins, then the lowest ID.
		LinkedList checkNodes	= new LinkedList();
		//-- ignore any indices associated with this value
		int idx					= szName.indexOf('[');
		if (idx != -1) {
			szName				= szName.substring(0, idx);
		}

		MibNode curNode			= this;
		while (szName.length() > 0) {
			idx					= szName.indexOf('.');
			String szFind		= szName;
			if (idx == -1) {
				szName			= "";
			} else {
				szFind			= szFind.substring(0, idx);
				szName			= szName.substring(idx+1);
			}

			checkNodes.clear();
			checkNodes.add(curNode);

			//-- see if it's a numeric ID
			MibNode nextNode	= null;
			try {
				// A numeric segment is tried as a child ID first. If no child has that ID it falls
				// through to the name search, where unnamed nodes match by their default name.
				nextNode		= curNode.getChild(Integer.parseInt(szFind));
			} catch (NumberFormatException e) {
				// not numeric; search by name below
			}

			//-- check for each "level" being in the name string
			while ((checkNodes.size() > 0) &&
				   (nextNode == null)) {
				MibNode mn		= (MibNode) checkNodes.removeFirst();
				Iterator iter	= mn.getChildren().iterator();
				while (iter.hasNext()) {
					MibNode child = (MibNode) iter.next();
					if (child.getName().equals(szFind)) {
						nextNode = child;
						break;
					} else if (bSkipLevels) {
						checkNodes.addLast(child);
					}
				}
			}
			// One unresolved segment fails the whole lookup.
			if (nextNode == null) {
				return null;
			}

			curNode = nextNode;
		}
		return curNode;
	}

//	---------------------------------------------
    /**
     * @param szName			String
     * @param bSkipLevels		boolean
     * @return MibNode
     */
//	---------------------------------------------
	public MibNode findNodeIgnoreIndices(String szName, boolean bSkipLevels)
	{
		// Same walk as findNode, uncached, except that reaching a leaf ends it: if ifDescr is a
		// leaf, "ifDescr.3" returns ifDescr. The leaf test runs after the numeric ID lookup, so a
		// child of the leaf with that ID is still taken.
		LinkedList checkNodes	= new LinkedList();
		//-- ignore any indices associated with this value
		int idx					= szName.indexOf('[');
		if (idx != -1) {
			szName				= szName.substring(0, idx);
		}

		MibNode curNode			= this;
		while (szName.length() > 0) {
			idx					= szName.indexOf('.');
			String szFind		= szName;
			if (idx == -1) {
				szName			= "";
			} else {
				szFind			= szFind.substring(0, idx);
				szName			= szName.substring(idx+1);
			}

			checkNodes.clear();
			checkNodes.add(curNode);

			//-- see if it's a numeric ID
			MibNode nextNode	= null;
			try {
				nextNode		= curNode.getChild(Integer.parseInt(szFind));
			} catch (NumberFormatException e) {
				// not numeric; search by name below
			}

			//-- check for each "level" being in the name string
			while ((checkNodes.size() > 0) &&
				   (nextNode == null)) {
				MibNode mn		= (MibNode) checkNodes.removeFirst();
				// the rest of the name are indices of the leaf reached
				if (mn == curNode && mn.isLeaf()) {
					return mn;
				}

				Iterator iter	= mn.getChildren().iterator();
				while (iter.hasNext()) {
					MibNode child = (MibNode) iter.next();
					if (child.getName().equals(szFind)) {
						nextNode = child;
						break;
					} else if (bSkipLevels) {
						checkNodes.addLast(child);
					}
				}
			}
			if (nextNode == null) {
				return null;
			}

			curNode = nextNode;
		}
		return curNode;
	}

//	---------------------------------------------
	/**
	 * Implementation of the <code>Comparable</code> interface.
	 *
	 * @return The difference between the two node IDs: <code>thisId - comparedNodeId</code>
	 */
//	---------------------------------------------
	public int compareTo(Object o)
	{
		MibNode mni = (MibNode) o;
		// Orders by ascending ID; m_children is sorted by this.
		return getId() - mni.getId();
	}
}
