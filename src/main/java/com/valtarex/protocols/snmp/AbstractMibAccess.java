package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class <code>AbstractMibAccess</code> is used by the SNMP protocol to gain access to a
 * Mib thru a protocol.  This class layers the convenience operations on basic operations
 * offered in the SNMP API.
 *
 */
public abstract class AbstractMibAccess
{
    /**
     * Returns the responses from doing an SNMP protocol GET operation.
     */
    protected abstract SnmpResponse get(VarBindList vbList);
    
    /**
     * Returns the responses from doing an SNMP protocol GETNEXT operation.
     */
    protected abstract SnmpResponse getNext(VarBindList vbList);
    
    /**
     * Returns the responses from doing an SNMP protocol SET operation.
     */
    protected abstract SnmpResponse set(VarBindList vbList);
    
    
    /**
     * Sets the value of a name in a mib.
     */
    public void set(String szObject, Object value) throws SnmpOperationException
    {
        // Routed through the map form so a single value gets the same name resolution, conversion
        // and tooBig splitting as a batch.
        Map map = new HashMap();
        map.put(szObject, value);
        set(map);
    }
    
    
    /**
     * Sets the values in a mib from a set of names and values.
     */
    public void set(Map map) throws SnmpOperationException
    {
        VarBindList vbList = new VarBindList();
        
        try
        {
            // Names are resolved from the MIB root, and nested Map values resolve relative to the
            // node of their key. An unknown name fails the whole call before anything is sent.
            fillVarBindListForSet(null, MibNode.getRoot(), map, vbList);
        }
        catch (ExceptionUnknownMibName eumn)
        {
            throw new SnmpOperationException("SET", eumn);
        }

        // Now send the varbinds to be set over SNMP
        LinkedList list = new LinkedList(); // List of VarBindList(s)
        list.add(vbList);
        
        // Queue of requests still to send. Each SET is a separate request, so when a later one
        // throws, the earlier ones have already been sent and are not undone.
        while (list.size() > 0)
        {
            vbList = (VarBindList)list.removeFirst();
            SnmpResponse response = set(vbList); 
            
            if (response.hasError())
            {
                // tooBig: split the request in two halves
                if ( (response.getErrorStatus() == SnmpErrorStatus.TOOBIG) && (vbList.size() > 1) )
                {
                    try
                    {
                        VarBindList subList = new VarBindList();
                        // The first half stays in vbList and the rest moves to subList. With 5
                        // varbinds nOff is 2, so vbList keeps entries 0-1 and subList gets 2-4.
                        int nOff = vbList.size() / 2;
                        // Removing at nOff shifts the following entries down, so taking index nOff
                        // each time moves the tail over in order.
                        while (vbList.size() > nOff)
                        {
                            subList.addVarBind(vbList.varbindAt(nOff));
                            vbList.removeVarBindAt(nOff);
                        }
                        // Pushed in reverse so the first half is sent next, ahead of the second
                        // half and any other queued request.
                        list.addFirst(subList);
                        list.addFirst(vbList);
                    }
                    catch (ExceptionInvalidIndex eii)
                    {
                        throw new SnmpOperationException("SET", response, eii);
                    }
                }
                else
                {
                    // Any other error ends the call. So does tooBig on a single varbind, which
                    // cannot be split further.
                    throw new SnmpOperationException("SET", response);
                }
            }
        }
    }

    
    /**
     * Fills a varBindList with values from a map.  Used by the set method.
     */
    private void fillVarBindListForSet(AsnObjectIdentifier baseId, MibNode baseNode, Map map, VarBindList varBindList)
        throws ExceptionUnknownMibName
    {
        // Now fill up VarBindList with entries of the Map
        Iterator i = map.entrySet().iterator();
        while (i.hasNext())
        {
            Map.Entry me = (Map.Entry)i.next();
            // Inside a nested map, baseNode is the node of the enclosing key. When that key was
            // resolved only numerically it is null, and the name is resolved against baseId
            // instead.
            String szName = (String)me.getKey();
            // Note - we don't strip subindexes, i.e. tableName[].stringValue from values being set
            
            NodeInfo ni = baseNode != null ? 
                    new NodeInfo(baseNode, szName) :
                    new NodeInfo(baseId, szName);
            Object value = me.getValue();
            // A Map value is not sent itself; its entries are added with this key's OID and node
            // as the base, to any depth.
            if (value instanceof Map)
            {
                fillVarBindListForSet(ni.getOid(), ni.getMibNode(), 
                        (Map)value, varBindList);
                continue;
            }
            
            // Conversion is given the node found for the name; for names resolved only numerically
            // that node is null.
            AsnObject asnValue = AsnMibConversionHelper.convertFromJavaToAsn(value, ni.getMibNode());
            varBindList.addVarBind(new VarBind(ni.getOid(), asnValue));
        }
    }
    
    
    
    /**
     * Returns a value from the mib from a given variable name.
     */
    public Object get(String szObject) throws SnmpOperationException
    {
        HashSet set = new HashSet();
        set.add(szObject);
        Map map = get(set);
        return map.get(szObject);
    }
    
    
    
    /**
     * Returns a MibMap filled with the values of the supplied variable names from the mib.
     */
    public MibMap get(Set setOfNames) throws SnmpOperationException
    {
        MibNode mibRoot = MibNode.getRoot();
        
        List getSet = new ArrayList(); // Nodes read with GET requests, each returning a single value
        List getNextSet = new ArrayList(); // Indexed nodes read with GETNEXT requests, which may return multiple rows
        
        try
        {
            // First Extract the tables and table names
            for (Iterator iter = setOfNames.iterator(); iter.hasNext();)
            {
                String szName = (String)iter.next();
                
                // Every name is resolved from the MIB root. The first unknown name aborts the call
                // before any request is sent.
                NodeInfo ni = new NodeInfo(mibRoot, szName);
    
                // Only names ending in "[]" after trimming are walked with GETNEXT; all others are
                // read once with GET.
                if (ni.isIndexed())
                {
                    getNextSet.add(ni);
                }
                else
                {
                    getSet.add(ni);
                }
            }
        }
        catch (ExceptionUnknownMibName eumn)
        {
            throw new SnmpOperationException("GET", eumn);
        }
        
        
        MibMap vals = new MibMap();
        
        // Plain names are read first; if that throws, no table is walked.
        doGet(vals, getSet, 0, getSet.size());
        // Sorted by OID before the request is built, so the varbinds and the nodes are in the same
        // order and match by position.
        Collections.sort(getNextSet);
        VarBindList vbl = buildVarBindListForGet(getNextSet, 0, getNextSet.size());
        
        try
        {
            // set the names in the VarBinds and not just the oids . . . this helps
            // us match up values later
            Enumeration varEnum = vbl.varbinds();
            while (varEnum.hasMoreElements())
            {
                VarBind vb = (VarBind)varEnum.nextElement();
                vb.setName(vb.getOidName().getStringValue());
            }
        }
        catch (ExceptionUnknownMibName eii)
        {
            throw new SnmpOperationException("GETNEXT", eii);
        }
        catch (ExceptionInvalidArgument eii)
        {
            throw new SnmpOperationException("GETNEXT", eii);
        }
        catch (ExceptionNoValue eii)
        {
            throw new SnmpOperationException("GETNEXT", eii);
        }
        doGetNext(vals, vbl, getNextSet, getNextSet.size());
        return vals;
    }
    
    
    
    /**
     * Builds a request for nodes nOff to nOff+nSize-1, each carrying a null value. All varbinds
     * share one AsnNull instance.
     */
    private VarBindList buildVarBindListForGet(List listOfNodes, int nOff, int nSize)
    {
        VarBindList vbl = new VarBindList();
        AsnNull asnNull = new AsnNull();
        
        for (int nIdx = 0; nIdx < nSize; nIdx++)
        {
            NodeInfo ni = (NodeInfo)listOfNodes.get(nOff + nIdx);
            VarBind vb = new VarBind(ni.getOid(), asnNull);
            vbl.addVarBind(vb);
        }
        return vbl;
    }
    
    
    
    /**
     * Reads nodes nOff to nOff+nSize-1 with GET, halving on tooBig until the parts fit or a single
     * varbind still fails. Response varbinds are matched to nodes by position, so the answer must
     * keep the request order.
     */
    private void doGet(Map values, List listOfNodes, int nOff, int nSize) throws SnmpOperationException
    {
        if (nSize == 0)
            return;
            
        VarBindList vbList = buildVarBindListForGet(listOfNodes, nOff, nSize);
        
        SnmpResponse response = get(vbList);
        
        if (response.hasError())
        {
            // tooBig: retry with two halves
            if ( (response.getErrorStatus() != SnmpErrorStatus.TOOBIG) 
                    || (vbList.size() <= 1))
            {
                throw new SnmpOperationException("GET", response);
            }
            // For nSize 5, nCnt is 2: nodes nOff and nOff+1 are read first, then the remaining 3.
            int nCnt = nSize / 2;
            doGet(values, listOfNodes, nOff, nCnt);
            doGet(values, listOfNodes, nOff + nCnt, nSize - nCnt);
        }
        else
        {
            VarBindList vblResponse = response.getVarBindList();
            Enumeration varEnum = vblResponse.varbinds();
            
            while (varEnum.hasMoreElements())
            {
                VarBind vb = (VarBind)varEnum.nextElement();
                // nOff is a local copy, so advancing it here does not affect the caller.
                NodeInfo ni = (NodeInfo)listOfNodes.get(nOff++);
                Object obj = AsnMibConversionHelper.convertFromAsnToJava(vb.getAsnObject(), ni.getMibNode());
                
                // Stored under the name exactly as given, untrimmed.
                values.put(ni.getName(), obj);
            }
        }
    }
    
    
    
    /**
     * Walks every table with repeated GETNEXT requests, one varbind per table, each step starting
     * from the OIDs just returned. The walk ends when every table has left its subtree or been
     * dropped. vbList and listOfNodes stay aligned by position and shrink together.
     */
    private void doGetNext(Map values, VarBindList vbList, List listOfNodes, int nSize) throws SnmpOperationException
    {
        SnmpResponse response = null;
        
        try
        {
            while (nSize > 0)
            {
                response = getNext(vbList);
    
                if (response.hasError())
                {
                    if ( (response.getErrorStatus() == SnmpErrorStatus.TOOBIG) 
                            && (vbList.size() > 1) )
                    {
                        // The halves continue from the current positions, not from the table
                        // starts. Each gets its own copy of its nodes, so removals in one walk
                        // leave the other alone. For nSize 5 this gives walks of 2 and 3 tables.
                        int nCnt = nSize / 2;
                        VarBindList vblFirst = new VarBindList();
                        VarBindList vblSecond = new VarBindList();
                        for (int n = 0; n < nSize; n++)
                            (n < nCnt ? vblFirst : vblSecond).addVarBind(vbList.varbindAt(n));
                        doGetNext(values, vblFirst, new ArrayList(listOfNodes.subList(0, nCnt)), nCnt);
                        doGetNext(values, vblSecond, new ArrayList(listOfNodes.subList(nCnt, nSize)), nSize - nCnt);
                        return;
                    }
                    
                    if (response.getErrorStatus() == SnmpErrorStatus.NOSUCHNAME)
                    {
                        // remove the failing node and all following ones from the queue
                        int nIdx = response.getErrorIndex() - 1;
                        // The error index is 1-based. For nSize 4 and error index 2, entries 1 to
                        // 3 are removed and nSize drops to 1; the remaining entry is asked again.
                        for (; nIdx < nSize; nSize--)
                        {
                            listOfNodes.remove(nIdx);
                            vbList.removeVarBindAt(nIdx);
                        }
                    }
                    else
                    {
                        // Any other error ends the whole walk with an exception.
                        throw new SnmpOperationException("GETNEXT", response);
                    }
                }
                else
                {
                    // Saves the values, then removes finished tables from listOfNodes and from the
                    // response's varbind list. Returns how many remain.
                    nSize = saveGetNext(values, response.getVarBindList(), listOfNodes, nSize);

                    // Build the next request from the OIDs returned in this response
                    vbList = new VarBindList();

                    VarBindList resp = response.getVarBindList();
                    
                    // Relies on saveGetNext having already removed finished tables from the
                    // response's varbind list, so position nOff names the same table here as in
                    // listOfNodes.
                    for (int nOff = 0; nOff < nSize; nOff++)
                    {
                        vbList.addVarBind(new VarBind(resp.varbindAt(nOff).getOidName(), new AsnNull()));
                    }
                }
            }
        }
        catch (ExceptionInvalidIndex eii)
        {
            throw new SnmpOperationException("GETNEXT", response, eii);
        }
        catch (ExceptionNoValue eii)
        {
            throw new SnmpOperationException("GETNEXT", response, eii);
        }
    }
    
    
    
    /**
     * Returns the number of nodes left after the finished tables are removed.
     */
    private int saveGetNext(Map values, VarBindList vbList, List listOfNodes, int nSize)
        throws ExceptionInvalidIndex, ExceptionNoValue
    {
        if (nSize == 0) return 0;
        
        // Remove values and put info onto the Map
        LinkedList removalSet = new LinkedList();
        int nOff = 0;
        Enumeration varEnum = vbList.varbinds();
        // Only the first nSize varbinds are matched to nodes, by position.
        while (varEnum.hasMoreElements() && (nOff < nSize))
        {
            VarBind vb = (VarBind)varEnum.nextElement();
            NodeInfo ni = (NodeInfo)listOfNodes.get(nOff++);

            // null means the returned OID lies outside this node's subtree, so that table is
            // finished.
            String szName = ni.getIndex(vb.getOidName());
            if (szName == null)
            {
                // The current table has no more values pick up more values for other tables
                removalSet.addFirst(new Integer(nOff - 1));
            }
            else
            {
                // The key is the requested name without "[]" plus the index, with a dot added
                // unless the index starts with '['. For "tab[]", index "[4]" gives "tab[4]" and
                // index "col[4]" gives "tab.col[4]".
                String szParentName = ni.getName().replaceAll("\\[\\]", "");
                if (szName.charAt(0) != '[')
                    szParentName += '.';

                // Converted with the child node named by the index, or with the table's own node
                // when the index is only numeric.
                Object obj = AsnMibConversionHelper.convertFromAsnToJava(vb.getAsnObject(), 
                        getMibNode(ni.getMibNode(), szName));
                
                values.put(szParentName + szName, obj);
            }
        }
        
        // remove values for VarBindList and from queue
        while (removalSet.size() > 0)
        {
            // Indexes were pushed to the front, so they come out largest first. Removing from the
            // highest position keeps the lower ones valid: with tables 1 and 3 finished, 3 is
            // removed and then 1.
            Integer i = (Integer)removalSet.removeFirst();
            vbList.removeVarBindAt(i.intValue());
            listOfNodes.remove(i.intValue());
            nSize--;
        }
        
        return nSize;
    }
    
    
    
    /**
     * Returns the direct child named by the part of szName before any '['. An index that is empty
     * or starts with '[' gives the parent itself.
     */
    private MibNode getMibNode(MibNode parent, String szName)
    {
        int nIdx = szName.indexOf('[');
        if (nIdx != -1)
        {
            szName = szName.substring(0, nIdx);
        }
        if (szName == null || szName.length() == 0)
            return parent;
            
        return parent.findChild(szName);
    }
    
    
    
    
    /**
     * Resolves a name to its MIB node, its OID and whether it is a table walk. Instances are
     * ordered and compared by OID.
     */
    private static class NodeInfo implements Comparable
    {
        private NodeInfo(MibNode parent, String szName) throws ExceptionUnknownMibName
        {
            init(parent, parent.getOid(), szName);
        }
    
        
        
        private NodeInfo(AsnObjectIdentifier parent, String szName) throws ExceptionUnknownMibName
        {
            init(null, parent, szName);
        }

        
        
        /**
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        public int compareTo(Object obj)
        {
            int[] anMyOid = m_oid.getOidValue();
            int[] anOid = ((NodeInfo)obj).getOid().getOidValue();
            
            for (int x = 0; (x < anMyOid.length) && (x < anOid.length); x++)
            {
                int d = anMyOid[x] - anOid[x];
                if (d != 0) return d;
            }
            return anMyOid.length - anOid.length;
        }

        
        
        /**
         * @see java.lang.Object#equals(java.lang.Object)
         */
        public boolean equals(Object obj)
        {
            // Equal means same OID, whatever the names.
            return compareTo(obj) == 0;
        }

        
        
        private void init(MibNode mibNode, AsnObjectIdentifier oid, String szName)
            throws ExceptionUnknownMibName
        {
            // The name is kept as given, untrimmed, because it becomes the key of the returned
            // value; only parsing uses the trimmed copy.
            m_szName = szName;
            szName = szName.trim();
            m_bIndexed = szName.endsWith("[]");
            String szFull = szName;   
            
            if (mibNode != null)
            {
                // The node is looked up by the part before any '['; the bracketed index is not
                // part of the MIB name.
                int nIdx = szName.indexOf('[');
                if (nIdx != -1)
                    szName = szName.substring(0, nIdx);
                m_mibNode = mibNode.findDescendent(szName);
            }
            
            // Here we add .0 to the full name if there is no index to the full
            // string.  The simply makes the later tests more uniform.
            if (m_szName.indexOf('[') == -1)
            {
                // A name with no index addresses the scalar instance, whose OID ends in 0.
                szFull += ".0";
            }
            
            // Calculate the OID
            String[] aszOids = szFull.split("[\\[\\]\\.]+");
            int[] anNewOid = null;
            int nOff = 0;
            for (int nIdx = 0; nIdx < aszOids.length; nIdx++)
            {
                if (aszOids[nIdx].length() != 0)
                {
                    MibNode tmp = null;
                    if (mibNode != null)
                    {
                        tmp = mibNode.findDescendent(aszOids[nIdx]);
                    }

                    // Once a part is not found, mibNode becomes null, so every later part must be
                    // a number.
                    if (tmp == null)
                    {
                        // First component not found in the MIB: start a numeric OID
                        // from the OID of the last known node
                        if (anNewOid == null)
                        {
                            int[] anParentOid = (mibNode != null ? mibNode.getOid() : oid).getOidValue();
                            if (anParentOid == null)
                                anParentOid = new int[0];
                            // Sized for the parent OID plus every part left, empty ones included;
                            // the unused tail is cut off below.
                            anNewOid = new int[anParentOid.length + aszOids.length - nIdx];
                            System.arraycopy(anParentOid, 0, anNewOid, 0, anParentOid.length);
                            nOff = anParentOid.length;
                        }
                        try
                        {
                            anNewOid[nOff++] = Integer.parseInt(aszOids[nIdx]);
                        }
                        catch (NumberFormatException nfe)
                        {
                            String szPrefix = "";
                            if (mibNode != null)
                            {
                                if (mibNode != MibNode.getRoot())
                                    szPrefix = mibNode.getFullName() + ".";
                            }
                            else if (oid != null)
                            {
                                szPrefix = oid.getStringValue() + ".";
                            }
                            // A part that is neither a MIB name nor a number is reported with the
                            // prefix of the starting node or OID.
                            throw new ExceptionUnknownMibName(szPrefix + szName);
                        }
                    }
                    mibNode = tmp;
                }
            }
            
            // When every part was a MIB name, the node's own OID is used.
            if (mibNode != null)
            {
                m_oid = mibNode.getOid();
            }
            else
            {
                // Empty parts reserved space but wrote nothing, so the array is trimmed to what
                // was written.
                if (nOff != anNewOid.length)
                {
                    int[] tmp = new int[nOff];
                    System.arraycopy(anNewOid, 0, tmp, 0, nOff);
                    anNewOid = tmp;
                }
                m_oid = new AsnObjectIdentifier(anNewOid);
            }
        }

        

        /**
         * Returns an index into a table based on an oid passed in.  If the index is for a value that is
         * not in the table returned from a snmp call, this function will return null.
         * @return the index string, with numeric parts enclosed in brackets
         */
        private String getIndex(AsnObjectIdentifier oid)
        {
            int[] anMyOid = m_oid.getOidValue();
            int[] anOid = oid.getOidValue();
            
            // An OID shorter than this node's OID cannot lie inside its subtree.
            if (anOid.length < anMyOid.length)
            {
                return null;
            }
            // First, simply make sure that the entries match up to the current NodeInfo
            for (int x = 0; x < anMyOid.length; x++)
            {
                if (anMyOid[x] != anOid[x])
                {
                    return null;
                }
            }

            // If OIDs match exactly, then "" (as opposed to ".") is returned.  This is
            // used for non-indexed OIDs/tables
            if (anMyOid.length == anOid.length)
            {
                return "";
            }
            
            StringBuffer sbIndex = new StringBuffer();
            
            // With no MIB node, the whole suffix is numeric inside one bracket, e.g. "[2.7]".
            MibNode mn = getMibNode();
            boolean bIndexed = false;
            if (mn == null)
            {
                bIndexed = true;
                sbIndex.append('[');
            }

            for (int x = anMyOid.length; x < anOid.length; x++)
            {
                int nId = anOid[x];

                MibNode tmp = null;
                if (mn != null)
                {
                    tmp = mn.getChild(nId);
                    // At the first arc with no MIB child, the rest of the suffix becomes numeric,
                    // and the trailing '.' already appended is replaced by '['. With child 2 named
                    // col and arc 7 unknown, this gives "col[7]".
                    if (tmp == null)
                    {
                        bIndexed = true;
                        if (x != anMyOid.length)
                        {
                            sbIndex.setLength(sbIndex.length() - 1);
                        }
                        sbIndex.append('[');
                    }
                }
                    
                if (tmp != null)
                    sbIndex.append(tmp.getName());
                else
                    sbIndex.append("" + nId);
                
                if (x < anOid.length - 1)
                    sbIndex.append('.');

                // After an unknown arc mn is null, so later arcs stay numeric inside the same
                // bracket.
                mn = tmp;
            }
            
            if (bIndexed)
                sbIndex.append(']');

            return sbIndex.toString();
        }
        
        

        private AsnObjectIdentifier getOid()
        {
            return m_oid;
        }
        

        private boolean isIndexed()
        {
            return m_bIndexed;
        }
        
        
        
        private MibNode getMibNode()
        {
            return m_mibNode;
        }

        

        private String getName()
        {
            return m_szName;
        }

        
        
        private String m_szName;
        private boolean m_bIndexed;
        private MibNode m_mibNode;
        private AsnObjectIdentifier m_oid;
    }
}
