/*
 * Writes the MibNode tree as indented XML, either whole or only the branch holding nodes of one
 * named MIB. export picks a start node with findRoot, which uses findCommon to merge matches found
 * in separate branches into their deepest shared ancestor. It then writes a mib element and
 * recurses through outputChildren and outputNode, where hasChild drops subtrees that hold no node
 * of that MIB. Every xmlEscape call shares one buffer, and all of them run inside the synchronized
 * export.
 */
package com.valtarex.protocols.snmp;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;

public class MibXmlExporter
{
	/**
	 * Read by outputNode through getExportDescriptions; on by default.
	 */
	private boolean m_bDesc = true;
	
	/**
	 * Scratch buffer reused by every xmlEscape call; each call clears it first and returns a new
	 * String, so earlier results are not disturbed.
	 */
	private final StringBuffer sb = new StringBuffer();
	
	/**
	 * Default constructor.
	 */
	public MibXmlExporter()
	{
	}
	
	/**
	 * Sets whether or not the MIB descriptions should be exported.
	 * 
	 * @param bDesc whether or not the MIB descriptions should be exported.
	 */
	public void setExportDescriptions(boolean bDesc)
	{
		m_bDesc = bDesc;
	}
	
	/**
	 * Returns whether or not the MIB descriptions will be exported.
	 * 
	 * @return <code>true</code> if the MIB descriptions will be exported, <code>false</code> otherwise.
	 */
	public boolean getExportDescriptions()
	{
		return m_bDesc;
	}
	
	/**
	 * Replaces the five XML special characters with entity references, so a<b&c becomes
	 * a&lt;b&amp;c; all other characters pass through unchanged.
	 */
	private String xmlEscape(String s)
	{
		sb.setLength(0);
		
		for(int x=0 ; x<s.length() ; x++)
		{
			char ch = s.charAt(x);
			
			switch(ch)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(ch);
			}
		}
		
		return sb.toString();
	}
	
	public void export(OutputStream os) throws IOException
	{
		export(null,os);
	}
	
	/**
	 * A null szMib exports the whole tree from the root.
	 */
	public synchronized void export(String szMib, OutputStream os) throws IOException
	{
		MibNode mn = MibNode.getRoot();
		
		if(szMib != null)
		{
			mn = findRoot(mn,szMib);
		}
		
		// Returns without writing anything when no node belongs to the named MIB.
		if(mn == null) return; // bad mib
		
		String szVersion = (String)Mib.getAllMibs().get(szMib);

		// Steps up one level so the found node is itself written as a child element; rootOid then
		// names the parent, e.g. a found node 1.3.6.1.2.1 gives rootOid 1.3.6.1.2 and a child with
		// id 1.
		if(mn.getId() != MibNode.ROOT_ID) mn = mn.getParent();
		
		String szOid = "";
		// The root is given an empty rootOid.
		if(mn.getId() != MibNode.ROOT_ID) szOid = mn.getOid().getStringValue();
		
		// Wraps the caller's stream; it is flushed at the end but not closed, so os stays open for
		// the caller.
		PrintStream ps = new PrintStream(os);
		
		ps.println("<mib name=\"" + (szMib == null ? "GLOBAL" : xmlEscape(szMib)) + "\" rootOid=\"" + xmlEscape(szOid) + "\" version=\"" + (szVersion == null ? "" : xmlEscape(szVersion)) + "\">");
		
		outputChildren("  ",szMib,mn,ps);
		
		ps.println("</mib>");
		ps.flush();
	}
	
	/**
	 * Writes one node element with its description, constraints, indices and symbols, then
	 * recurses into its children one indent deeper; any type or status code not listed falls back
	 * to "other" or "unknown".
	 */
	private void outputNode(String szPrefix,String szMib,MibNode mn,PrintStream ps) throws IOException
	{
		String szType = "other";
		
		switch(mn.getType())
		{
			case MibNode.TYPE_NODE: szType = "node"; break;
			case MibNode.TYPE_INTEGER: szType = "int"; break;
			case MibNode.TYPE_FLOAT: szType = "float"; break;
			case MibNode.TYPE_BYTE_ARRAY: szType = "byte[]"; break;
			case MibNode.TYPE_IP_ADDRESS: szType = "ipAddress"; break;
			case MibNode.TYPE_MAC_ADDRESS: szType = "macAddress"; break;
			case MibNode.TYPE_ASCII_STRING: szType = "ascii"; break;
			case MibNode.TYPE_UTF8_STRING: szType = "utf8"; break;
			case MibNode.TYPE_SEQUENCE: szType = "sequence"; break;
			case MibNode.TYPE_SEQUENCE_OF_TYPE: szType = "sequenceOfType"; break;
		}
		
		String szAccess = "na";
		
		if(mn.isReadable() && mn.isWriteable()) szAccess = "rw";
		else if(mn.isReadable()) szAccess = "ro";
		else if(mn.isWriteable()) szAccess = "wo";
		
		String szStatus = "unknown";
		
		if(mn.getStatus() == MibNode.STATUS_MANDATORY) szStatus = "mandatory";
		else if(mn.getStatus() == MibNode.STATUS_OPTIONAL) szStatus = "optional";
		else if(mn.getStatus() == MibNode.STATUS_CURRENT) szStatus = "current";
		else if(mn.getStatus() == MibNode.STATUS_DEPRECATED) szStatus = "deprecated";
		else if(mn.getStatus() == MibNode.STATUS_OBSOLETE) szStatus = "obsolete";
		
		String szTypeSymbol = mn.getTypeSymbol();
		if(szTypeSymbol == null) szTypeSymbol = "";
		else szTypeSymbol = " typeSymbol=\"" + xmlEscape(szTypeSymbol) + "\"";
		
		// The id attribute holds only the node's last arc; the full OID is rebuilt from rootOid
		// plus the ids of enclosing nodes.
		ps.println(szPrefix + "<node id=\"" + mn.getId() + "\" name=\"" + xmlEscape(mn.getName()) + "\" type=\"" + szType + "\" accessibility=\"" + szAccess + "\" status=\"" + szStatus + "\"" + szTypeSymbol + ">");
		ps.println();
		
		if(getExportDescriptions())
		{
			String szDesc = mn.getDescription();
			
			// Descriptions that are null or only whitespace are skipped, and the rest are trimmed.
			if(szDesc != null && szDesc.trim().length() > 0)
			{
				ps.println(szPrefix + "  <description>");
				ps.println(szPrefix + "    " + xmlEscape(szDesc.trim()));
				ps.println(szPrefix + "  </description>");
				ps.println();
			}
		}
		
		for(Iterator iter = mn.getConstraints().iterator(); iter.hasNext();)
		{
			Object o = iter.next();
			
			if(o instanceof IntMibConstraint)
			{
				ps.println(szPrefix + "  <valueConstraint value=\"" + ((IntMibConstraint)o).getValue() + "\" />");
			}
			else if(o instanceof IntRangeMibConstraint)
			{
				ps.println(szPrefix + "  <rangeConstraint min=\"" + ((IntRangeMibConstraint)o).getLow() + "\" max=\"" + ((IntRangeMibConstraint)o).getHigh() + "\" />");
			}
			else if(o instanceof StringLengthMibConstraint)
			{
				ps.println(szPrefix + "  <sizeConstraint min=\"" + ((StringLengthMibConstraint)o).getMinLength() + "\" max=\"" + ((StringLengthMibConstraint)o).getMaxLength() + "\" />");
			}
			else if(o instanceof ByteArrayLengthMibConstraint)
			{
				ps.println(szPrefix + "  <sizeConstraint min=\"" + ((ByteArrayLengthMibConstraint)o).getMinLength() + "\" max=\"" + ((ByteArrayLengthMibConstraint)o).getMaxLength() + "\" />");
			}
			
			// A blank line follows only the last entry of each group; a constraint of a type not
			// listed writes nothing but can still add that line.
			if(!iter.hasNext()) ps.println();
		}
		
		for(Iterator iter = mn.getIndicies().iterator(); iter.hasNext();)
		{
			MibNode mnIndex = (MibNode)iter.next();
			ps.println(szPrefix + "  <index oid=\"" + mnIndex.getOid().getStringValue() + "\" />");
			if(!iter.hasNext()) ps.println();
		}
		
		for(Iterator iter = mn.getSymbols().entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry me = (Map.Entry)iter.next();
			
			ps.println(szPrefix + "  <symbol name=\"" + xmlEscape("" + me.getKey()) + "\" value=\"" + xmlEscape("" + me.getValue()) + "\" />");
			
			if(!iter.hasNext()) ps.println();
		}
		
		outputChildren(szPrefix + "  ",szMib,mn,ps);
		
		ps.println();
		ps.println(szPrefix + "</node>");
	}
	
	/**
	 * Skips any child whose subtree holds no node of szMib.
	 */
	private void outputChildren(String szPrefix,String szMib,MibNode mn,PrintStream ps) throws IOException
	{
		for(Iterator iter = mn.getChildren().iterator(); iter.hasNext();)
		{
			MibNode child = (MibNode)iter.next();
			if(!hasChild(child,szMib)) continue;
			outputNode(szPrefix,szMib,child,ps);
		}
	}
	
	/**
	 * True when szMib is null or when this node or any descendant lists szMib; the search walks
	 * the whole subtree in the worst case.
	 */
	private boolean hasChild(MibNode mn,String szMib)
	{
		if(szMib == null) return true;
		
		if(mn.getMibs().containsKey(szMib)) return true;

		for(Iterator iter = mn.getChildren().iterator(); iter.hasNext();)
		{
			if(hasChild((MibNode)iter.next(),szMib)) return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the first node on each path that lists szMib without looking deeper, folds matches
	 * from several children into their common ancestor, and returns null when nothing matches.
	 */
	private MibNode findRoot(MibNode mn,String szMib)
	{
		if(szMib == null) return mn;
		
		if(mn.getMibs().containsKey(szMib)) return mn;

		MibNode root = null;
		
		for(Iterator iter = mn.getChildren().iterator(); iter.hasNext();)
		{
			MibNode child = (MibNode)iter.next();
			
			MibNode newRoot = findRoot(child,szMib);
			
			if(root == null) root = newRoot;
			else if(newRoot != null) root = findCommon(root,newRoot);
		}
		
		return root;
	}
	
	private MibNode findCommon(MibNode node1, MibNode node2)
	{
		if(node1 == node2) return node1;
		
		// with a closing dot, an arc both OIDs end with counts as shared
		char[] acOid1 = (node1.getOid().getStringValue() + ".").toCharArray();
		char[] acOid2 = (node2.getOid().getStringValue() + ".").toCharArray();
		
		int x = 0;
		for(; x<acOid1.length && x<acOid2.length ; x++)
		{
			if(acOid1[x] != acOid2[x]) break;
		}
		
		// Common prefix of the two strings, e.g. 1.3.6.1.2. and 1.3.6.1.4. share 1.3.6.1.; for
		// 1.3.6.1. and 1.3.61. it is 1.3.6.
		String szOid = new String(acOid1,0,x);
		
		int nIdx = szOid.lastIndexOf('.');
		
		// No dot in the prefix, as when the first arcs differ, means the only shared node is the
		// root.
		if(nIdx == -1) return MibNode.getRoot(); 
		
		szOid = szOid.substring(0,nIdx);
		
		MibNode common = node1;
		while(!common.getOid().getStringValue().equals(szOid)) common = common.getParent();
		
		return common;
	}
}
