/*
 * Rebuilds MibNode entries from the XML format that the exporter writes. loadMib parses each
 * stream with a new handler instance. While parsing, startElement and endElement keep m_curOid
 * equal to the base OID plus one arc per open node element, and keep m_nodes as a stack of open
 * nodes. Nested constraint, index, symbol and description elements attach to the node on top of
 * that stack. Description text collects through characters only while m_szDescription is non-null.
 * The stream is closed after parsing, whether or not it succeeded.
 */
package com.valtarex.protocols.snmp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads a MIB file in the Mib Xml format and adds it to the current
 * list of registered MIB files.  A MIB Xml file is a simple XML
 * file with some pre-defined elements.  (see the DTD for detailed
 * information)
 */
public class MibXmlLoader extends DefaultHandler
{
	/**
	 * MIB name from the mib element; it is recorded on every node created afterwards.
	 */
	private String m_szMib = null;
	private String m_szVersion = null;
	/**
	 * Base rootOid plus the id arcs of the node elements open at this point.
	 */
	private AsnObjectIdentifier m_curOid = null;
	/**
	 * Stack of open nodes; the last entry is the innermost one.
	 */
	private ArrayList m_nodes = new ArrayList();
	/**
	 * Null outside a description element; a non-null value marks that text is being collected.
	 */
	private String m_szDescription = null;

	/**
	 * Loads the specified file or all mib files in the specified directory.
	 */
	public static void loadMib(File file) throws IOException
	{
		// For a directory, only entries directly inside it whose names end in .mibxml are loaded;
		// subdirectories are not searched.
		if (file.isDirectory())
		{
			File files[] = file.listFiles();
			for (int x = 0; x < files.length; x++)
			{
				// Each file gets its own stream, which the InputStream overload closes.
				if (files[x].getName().endsWith(".mibxml")) MibXmlLoader.loadMib(new FileInputStream(files[x]));
			}
		}
		else
		{
			loadMib(new FileInputStream(file));
		}
	}
	
	/**
	 * Loads a Mib Xml file.
	 */
	public static void loadMib(InputStream is) throws IOException
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// A new handler per parse keeps the OID, stack and MIB name from carrying over between
			// files.
			factory.newSAXParser().parse(is, new MibXmlLoader());
		}
		catch (ParserConfigurationException pce)
		{
			pce.printStackTrace();
			// Parser failures have their stack trace printed and are then rethrown as IOException
			// carrying the message text.
			throw new IOException(pce.toString());
		}
		catch (SAXException pce)
		{
			pce.printStackTrace();
			throw new IOException(pce.toString());
		}
		finally
		{
			// The caller's stream is closed here, on success or failure.
			is.close();
		}
	}
	
	/**
	 * Default constructor - does nothing.
	 */	
	private MibXmlLoader()
	{
	}
	
	/**
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(String, String, String, Attributes)
	 */
	public void startElement(String uri,String localName,String qName,Attributes attributes)
	{
		if(qName.equals("mib"))
		{
			// SAX getValue returns null when getIndex finds no such attribute and returns -1.
			m_szMib = attributes.getValue(attributes.getIndex("name"));
			String szBaseOid = attributes.getValue(attributes.getIndex("rootOid"));
			m_szVersion = attributes.getValue(attributes.getIndex("version"));
			
			// An empty rootOid, as written for a whole-tree export, gives a zero-arc OID;
			// 1.3.6.1.2 gives the array [1,3,6,1,2], and a non-numeric arc throws
			// NumberFormatException.
			String[] aszIds = (szBaseOid.length() == 0) ? new String[0] : szBaseOid.split("\\.");
			int[] anOid = new int[aszIds.length];
			for(int x=0 ; x<aszIds.length ; x++)
			{
				anOid[x] = Integer.parseInt(aszIds[x]);
			}
			
			m_curOid = new AsnObjectIdentifier(anOid);
		}
		else if(qName.equals("node"))
		{
			// create the node
			String szId = attributes.getValue(attributes.getIndex("id"));
			int nId = Integer.parseInt(szId);
			
			int [] anOldOid = m_curOid.getOidValue();
			int [] anNewOid = new int[anOldOid.length+1];
			System.arraycopy(anOldOid,0,anNewOid,0,anOldOid.length);
			anNewOid[anNewOid.length-1] = nId;
			// Appends this node's id to the current OID, e.g. base 1.3.6.1.2 with id 1 gives
			// 1.3.6.1.2.1; endElement removes the arc again.
			m_curOid = new AsnObjectIdentifier(anNewOid);
			
			m_nodes.add(MibNode.createNode(m_curOid));
			
			MibNode curNode = (MibNode)m_nodes.get(m_nodes.size()-1);
			// Tags the node with the MIB name and version read from the mib element.
			curNode.addMib(m_szMib,m_szVersion);
			
			// setup the information associated with it
			String szName = attributes.getValue(attributes.getIndex("name"));
			if(szName != null) curNode.setName(szName);
			
			String szType = attributes.getValue(attributes.getIndex("type"));
			if(szType != null)
			{
				// Same names the exporter writes; an unknown name maps to TYPE_OTHER, and a
				// missing type attribute leaves the type unchanged.
				if(szType.equals("node")) curNode.setType(MibNode.TYPE_NODE);
				else if(szType.equals("int")) curNode.setType(MibNode.TYPE_INTEGER);
				else if(szType.equals("float")) curNode.setType(MibNode.TYPE_FLOAT);
				else if(szType.equals("byte[]")) curNode.setType(MibNode.TYPE_BYTE_ARRAY);
				else if(szType.equals("ipAddress")) curNode.setType(MibNode.TYPE_IP_ADDRESS);
				else if(szType.equals("macAddress")) curNode.setType(MibNode.TYPE_MAC_ADDRESS);
				else if(szType.equals("ascii")) curNode.setType(MibNode.TYPE_ASCII_STRING);
				else if(szType.equals("utf8")) curNode.setType(MibNode.TYPE_UTF8_STRING);
				else if(szType.equals("sequence")) curNode.setType(MibNode.TYPE_SEQUENCE);
				else if(szType.equals("sequenceOfType")) curNode.setType(MibNode.TYPE_SEQUENCE_OF_TYPE);
				else curNode.setType(MibNode.TYPE_OTHER);
			}
			
			String szAccessibility = attributes.getValue(attributes.getIndex("accessibility"));
			if(szAccessibility != null)
			{
				// Only ever sets flags to true; "na", an unknown value or a missing attribute
				// leaves them as they were.
				if(szAccessibility.equals("ro"))
				{
					curNode.setReadable(true);
				}
				else if(szAccessibility.equals("wo"))
				{
					curNode.setWriteable(true);
				}
				else if(szAccessibility.equals("rw"))
				{
					curNode.setReadable(true);
					curNode.setWriteable(true);
				}
			}
			
			String szTypeSymbol = attributes.getValue(attributes.getIndex("typeSymbol"));
			if(szTypeSymbol != null) curNode.setTypeSymbol(szTypeSymbol);
			
			String szStatus = attributes.getValue(attributes.getIndex("status"));
			if(szStatus != null)
			{
				// The exporter's "unknown" and any other unlisted value leave the status
				// unchanged.
				if(szStatus.equals("mandatory"))
				{
					curNode.setStatus(MibNode.STATUS_MANDATORY);
				}
				else if(szStatus.equals("optional"))
				{
					curNode.setStatus(MibNode.STATUS_OPTIONAL);
				}
				else if(szStatus.equals("obsolete"))
				{
					curNode.setStatus(MibNode.STATUS_OBSOLETE);
				}
				else if(szStatus.equals("deprecated"))
				{
					curNode.setStatus(MibNode.STATUS_DEPRECATED);
				}
				else if(szStatus.equals("current"))
				{
					curNode.setStatus(MibNode.STATUS_CURRENT);
				}
			}
		}
		else if(qName.equals("description"))
		{
			m_szDescription = "";
		}
		else if(qName.equals("valueConstraint"))
		{
			MibNode curNode = (MibNode)m_nodes.get(m_nodes.size()-1);
			String szValue = attributes.getValue(attributes.getIndex("value"));
			// A missing value attribute is stored as Integer.MIN_VALUE.
			int nValue = Integer.MIN_VALUE;
			if(szValue != null)
			{
				nValue = Integer.parseInt(szValue);
			}
			
			curNode.addConstraint(new IntMibConstraint(nValue));
		}
		else if(qName.equals("rangeConstraint"))
		{
			MibNode curNode = (MibNode)m_nodes.get(m_nodes.size()-1);
			String szMin = attributes.getValue(attributes.getIndex("min"));
			// A missing bound becomes the matching int extreme, so the range is open on that side.
			int nMin = Integer.MIN_VALUE;
			if(szMin != null)
			{
				nMin = Integer.parseInt(szMin);
			}
			String szMax = attributes.getValue(attributes.getIndex("max"));
			int nMax = Integer.MAX_VALUE;
			if(szMax != null)
			{
				nMax = Integer.parseInt(szMax);
			}
			
			curNode.addConstraint(new IntRangeMibConstraint(nMin,nMax));
		}
		else if(qName.equals("sizeConstraint"))
		{
			MibNode curNode = (MibNode)m_nodes.get(m_nodes.size()-1);
			String szMin = attributes.getValue(attributes.getIndex("min"));
			int nMin = Integer.MIN_VALUE;
			if(szMin != null)
			{
				nMin = Integer.parseInt(szMin);
			}
			String szMax = attributes.getValue(attributes.getIndex("max"));
			int nMax = Integer.MAX_VALUE;
			if(szMax != null)
			{
				nMax = Integer.parseInt(szMax);
			}
			
			// Works because the node's type comes from its own start tag, which is handled before
			// any nested constraint; string types get a length constraint, all others a byte-array
			// one.
			if(curNode.getType() == MibNode.TYPE_ASCII_STRING || curNode.getType() == MibNode.TYPE_UTF8_STRING)
			{
				curNode.addConstraint(new StringLengthMibConstraint(nMin,nMax));
			}
			else
			{
				curNode.addConstraint(new ByteArrayLengthMibConstraint(nMin,nMax));
			}
		}
		else if(qName.equals("index"))
		{
			MibNode curNode = (MibNode)m_nodes.get(m_nodes.size()-1);
			
			// create the index oid
			String szOid = attributes.getValue(attributes.getIndex("oid"));
			
			// Index OIDs are full dotted OIDs, e.g. 1.3.6.1.2.1.2.2.1.1, parsed arc by arc.
			String[] aszIds = szOid.split("\\.");
			int[] anOid = new int[aszIds.length];
			for(int x=0 ; x<aszIds.length ; x++)
			{
				anOid[x] = Integer.parseInt(aszIds[x]);
			}
			
			// add the node index
			curNode.addIndex(MibNode.createNode(new AsnObjectIdentifier(anOid)));
		}
		else if(qName.equals("symbol"))
		{
			MibNode curNode = (MibNode)m_nodes.get(m_nodes.size()-1);
			
			String szName = attributes.getValue(attributes.getIndex("name"));
			String szValue = attributes.getValue(attributes.getIndex("value"));
			
			// Either value is null when its attribute is absent.
			curNode.addSymbol(szName,szValue);
		}
	}
	
	/**
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(String, String, String)
	 */
	public void endElement(String uri,String localName,String qName)
	{
		if(qName.equals("node"))
		{
			// Pops the node and drops its arc, so the next sibling starts from the parent's OID;
			// this must mirror the push in startElement exactly.
			m_nodes.remove(m_nodes.size()-1);
			
			int [] anOid = m_curOid.getOidValue();
			int [] anNewOid = new int[anOid.length-1];
			System.arraycopy(anOid,0,anNewOid,0,anNewOid.length);
			m_curOid = new AsnObjectIdentifier(anNewOid);
		}
		else if(qName.equals("description"))
		{
			((MibNode)m_nodes.get(m_nodes.size()-1)).setDescription(m_szDescription);
			// Resetting to null stops characters from collecting text that lies outside the
			// description.
			m_szDescription = null;
		}
	}
	
	/**
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	  public void characters (char ch[], int start, int length)
	  {
		// SAX may deliver one text run in several pieces, so they are joined; the stored text
		// keeps the whitespace and newlines around the description as written in the file.
		if(m_szDescription != null) m_szDescription += new String(ch,start,length);
	  }
}
