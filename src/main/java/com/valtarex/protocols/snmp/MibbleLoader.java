/*
 * Loads MIB files through one shared Mibble loader and turns every object-identifier symbol they
 * define into a registered MibNode. loadMib handles a single file, or a directory of .asn files,
 * and hands each parsed MIB to processMib. processMib records which MIB defines each node and,
 * only when the node is new, copies access, status, description, indexes, syntax type, enumerated
 * symbols and constraints onto it, using processSymbols and processConstraint for the last two.
 * Because the loader is static, reference directories added at any time apply to every later load,
 * and failures are logged through Trace and rethrown as IOException.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import net.percederberg.mibble.MibLoader;
import net.percederberg.mibble.MibLoaderException;
import net.percederberg.mibble.MibSymbol;
import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;
import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.snmp.SnmpAccess;
import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.snmp.SnmpStatus;
import net.percederberg.mibble.type.BitSetType;
import net.percederberg.mibble.type.CompoundConstraint;
import net.percederberg.mibble.type.Constraint;
import net.percederberg.mibble.type.IntegerType;
import net.percederberg.mibble.type.RealType;
import net.percederberg.mibble.type.SequenceOfType;
import net.percederberg.mibble.type.SequenceType;
import net.percederberg.mibble.type.SizeConstraint;
import net.percederberg.mibble.type.StringType;
import net.percederberg.mibble.type.ValueConstraint;
import net.percederberg.mibble.type.ValueRangeConstraint;
import net.percederberg.mibble.value.ObjectIdentifierValue;

/**
 * A MIBbleLoader helper class to simplify MIB Reading Loading and Parsing
 */
public class MibbleLoader
    {
    /**
     * Single loader shared by every static method, so directories added through the two add
     * methods build up for all later loads rather than per call.
     */
    static private MibLoader m_mibLoader=new MibLoader();

    static {
        // Runs once at class initialisation, so these classpath directories are searched when
        // resolving imports before any caller-supplied path is added.
        addResourceReferencePath( "/mibs/ietf" );
        addResourceReferencePath( "/mibs/iana" );
    }

    /**
     * Adds a filesystem directory that the shared loader searches when a MIB imports another
     * module; it affects only loads made after this call.
     */
    public static void addReferencePath( File file ) {
        m_mibLoader.addDir( file );
    }
    
    public static void addResourceReferencePath( String szPath ) {
        m_mibLoader.addResourceDir( szPath );
    }

    /**
     * Same as the two-argument form with stderr echo turned off.
     */
    public static void loadMib( File file ) throws IOException 
        {
        loadMib(file,false);
        }
    
    public static void loadMib( File file, boolean bEchoErrorStdErr ) throws IOException
        {
        // For a directory, each entry ending in .asn is loaded through this same method, and other
        // entries are skipped, so subdirectories are descended into only if their names end in
        // .asn. The first file that fails throws and stops the rest of the directory.
        if ( file.isDirectory() ) {
            File[] files = file.listFiles();
            for ( int x=0; x<files.length; x++ ) {
                if ( files[x].getName().endsWith(".asn") )
                    loadMib( files[x], bEchoErrorStdErr );
            }
        }
        else {
            // Exceptions thrown by processMib, such as a duplicate OID or a bad numeric bound,
            // land in the generic catch below and are reported as an invalid MIB.
            try {
                net.percederberg.mibble.Mib mib = m_mibLoader.load( file );
                processMib( mib );
            }
            catch ( MibLoaderException mle ) {
                // The loader exception carries a log of parse errors, which is printed into a
                // string so it can go into the trace message and the stderr echo.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter( sw );
                mle.getLog().printTo( pw );
                pw.flush();
                Trace.logError( "MibbleLoader:loadMib",
                    "Could Not Load Mib: "+file.getName()+" Log: "+sw.getBuffer().toString(), mle );
                if(bEchoErrorStdErr) {System.err.println( "Could Not Load Mib: "+file.getName()+" Log: "+sw.getBuffer().toString());}
                // Callers only ever see IOException, whose message is the text of the original
                // exception.
                throw new IOException(mle.toString());
            }
            catch ( Exception e ) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter( sw );
                pw.print(e.getMessage());
                pw.flush();
                Trace.logError( "MibbleLoader:loadMib",
                    "Invalid Mib: "+file.getName()+" Message: "+sw.getBuffer().toString(), e );
                if(bEchoErrorStdErr) {System.err.println( "Invalid Mib: "+file.getName()+ " Message: "+sw.getBuffer().toString());}
                throw new IOException(e.toString());
            }
        }
    }

    /**
     * Builds the numeric OID root first by walking the parent chain twice: once to count, then
     * again filling the array from the end. For the node 1 under 6 under 3 under 1, cnt is 4 and
     * the fill sets anIds[3]=1, [2]=6, [1]=3, [0]=1, giving 1.3.6.1.
     */
    private static AsnObjectIdentifier toAsnObjectIdentifier( ObjectIdentifierValue oiv )
        {
        int cnt = 0;
        ObjectIdentifierValue tmp = oiv;
        while( tmp!=null ) {tmp=tmp.getParent();cnt++;}
        int []anIds = new int[cnt];
        tmp=oiv;
        while(tmp!=null) { --cnt; anIds[cnt] = tmp.getValue();tmp=tmp.getParent(); }
        return new AsnObjectIdentifier(anIds);
        }
	
    private static void processMib( net.percederberg.mibble.Mib mib ) throws Exception
        {
        // Holds OID strings seen in this MIB only, so duplicates are detected within one file;
        // nodes already created by earlier MIBs are reused instead.
        HashSet hsAsnOids = new HashSet();
        // get all the symbols in the mib and loop through them
        Iterator iter = mib.getAllSymbols().iterator();
        while( iter.hasNext() ) {
            MibSymbol ms = (MibSymbol) iter.next();
            // Just look for ValueSymbols.
            if ( ms instanceof MibValueSymbol ) {
                MibValueSymbol mvs = (MibValueSymbol) ms;
                // Value symbols that are not OIDs, such as plain constants, are logged and
                // skipped.
                if ( !(mvs.getValue() instanceof ObjectIdentifierValue) ) {
                    Trace.logError( "MibbleLoader:processMib", "No OID "+mvs.getValue().getClass().getName()+" -> "+mvs.getValue() );
                    continue;
                }
    
                AsnObjectIdentifier aoi = toAsnObjectIdentifier( (ObjectIdentifierValue)mvs.getValue() );
                String szAsnOid = aoi.getStringValue();
                // A repeated OID aborts the rest of this MIB, but nodes already registered for
                // earlier symbols of the same MIB stay registered.
                if ( hsAsnOids.add(szAsnOid) == false ) {
                    Trace.logError( "MibbleLoader:processMib", "Duplicate OID "+szAsnOid );
                    throw new Exception( "Duplicate OID ["+szAsnOid+"] Name["+mvs.getName()+"]" );
                }
                MibNode mn = MibNode.createNode(aoi);
                // Newness is decided before addMib runs, so the first MIB to define an OID fills
                // in its details; later MIBs are only recorded against the node and may supply a
                // name.
                boolean bNew = (mn.getMibs().size()==0);
                // The version tag attached to each MIB comes from the mib.version system property,
                // and is empty when the property is unset.
                String szVer = System.getProperties().getProperty( "mib.version", "" );
                mn.addMib(mvs.getMib().getName(), szVer);
                // The symbol name replaces the node name only while that name still equals the
                // node's numeric id in text form.
                if ( mvs.getName()!=null && mn.getName().equals(""+mn.getId()) ) {
                    mn.setName( mvs.getName() );
                }
                if(!bNew)
                    continue;
                MibType mt = mvs.getType();
                if ( mt instanceof SnmpObjectType ) {
                    SnmpObjectType type = (SnmpObjectType) mt;
                    SnmpAccess access = type.getAccess();
                    // READ_WRITE and READ_CREATE pass both this test and the next, so they set
                    // both the readable and the writeable flag.
                    if ( access==SnmpAccess.READ_ONLY || access==SnmpAccess.READ_CREATE || access==SnmpAccess.READ_WRITE )
                        mn.setReadable(true);
                    if ( access==SnmpAccess.WRITE_ONLY || access==SnmpAccess.READ_WRITE || access==SnmpAccess.READ_CREATE )
                        mn.setWriteable(true);
                    String szDesc = type.getDescription();
                    if ( szDesc!=null )
                        mn.setDescription(szDesc);
                    SnmpStatus status = type.getStatus();
                    // A status not matched by any branch leaves the node's status unchanged.
                    if ( status==SnmpStatus.CURRENT )
                        mn.setStatus(MibNode.STATUS_CURRENT);
                    else if ( status==SnmpStatus.DEPRECATED )
                        mn.setStatus(MibNode.STATUS_DEPRECATED);
                    else if ( status==SnmpStatus.MANDATORY )
                        mn.setStatus(MibNode.STATUS_MANDATORY);
                    else if ( status==SnmpStatus.OBSOLETE )
                        mn.setStatus(MibNode.STATUS_OBSOLETE);
                    else if ( status==SnmpStatus.OPTIONAL )
                        mn.setStatus(MibNode.STATUS_OPTIONAL);
                    // Index entries that are OID values are resolved to nodes, created if absent;
                    // any other form of index is logged and dropped.
                    Iterator iter2 = type.getIndex().iterator();
                    while( iter2.hasNext() ) {
                        Object index = iter2.next();
                        if ( index instanceof ObjectIdentifierValue ) {
                            mn.addIndex( MibNode.createNode(toAsnObjectIdentifier((ObjectIdentifierValue)index)) );
                        }
                        else
                            Trace.logError( "MibbleLoader", "Could NOT Resolve Index" );
                    }
                    MibType syntax = type.getSyntax();
                    if ( syntax!=null ) {
                        // The referenced type name, for example DisplayString, is stored here and
                        // used below to refine the string type.
                        MibTypeSymbol mts = syntax.getReferenceSymbol();
                        if ( mts!=null )
                            mn.setTypeSymbol(mts.getName());
                    }
                    // The type is set before processConstraint runs because that method chooses
                    // between character and byte length constraints by node type.
                    if ( syntax instanceof IntegerType ) {
                        mn.setType( MibNode.TYPE_INTEGER );
                        processSymbols( mn, ((IntegerType)syntax).getAllSymbols() );
                        processConstraint( mn, ((IntegerType)syntax).getConstraint() );
                    }
                    else if ( syntax instanceof RealType ) {
                        mn.setType( MibNode.TYPE_FLOAT );
                    }
                    else if ( syntax instanceof StringType ) {
                        mn.setType( MibNode.TYPE_BYTE_ARRAY );
                        // Matching on the type name ignores case, and names not listed leave the
                        // node as a plain byte array.
                        if ( mn.getTypeSymbol()!=null ) {
                            if ( mn.getTypeSymbol().equalsIgnoreCase("UTF8String") )
                                mn.setType(MibNode.TYPE_UTF8_STRING);
                            else if ( mn.getTypeSymbol().equalsIgnoreCase("DisplayString") )
                                mn.setType(MibNode.TYPE_ASCII_STRING);
                            else if ( mn.getTypeSymbol().equalsIgnoreCase("IpAddress") )
                                mn.setType(MibNode.TYPE_IP_ADDRESS);
                            else if ( mn.getTypeSymbol().equalsIgnoreCase("PhysAddress") )
                                mn.setType(MibNode.TYPE_MAC_ADDRESS);
                        }
                        processConstraint( mn, ((StringType)syntax).getConstraint() );
                    }
                    else if ( syntax instanceof SequenceType ) {
                        mn.setType(MibNode.TYPE_SEQUENCE);
                    }
                    else if ( syntax instanceof SequenceOfType ) {
                        mn.setType(MibNode.TYPE_SEQUENCE_OF_TYPE);
                        processConstraint( mn, ((SequenceOfType)syntax).getConstraint() );
                    }
                    else if ( syntax instanceof BitSetType ) {
                        // Bit sets are stored as byte arrays, with their named bits kept as
                        // symbols.
                        mn.setType(MibNode.TYPE_BYTE_ARRAY);
                        processSymbols( mn, ((BitSetType)syntax).getAllSymbols() );
                        processConstraint( mn, ((BitSetType)syntax).getConstraint() );
                    }
                    else {
                        mn.setType(MibNode.TYPE_OTHER);
                    }
                } //end if
            }
        } // end while
    }

    /**
     * Walks a constraint tree, recursing into compound constraints and adding one MibNode
     * constraint per value or range leaf. A null constraint adds nothing.
     */
    private static void processConstraint( MibNode node, Constraint constraint )
        {
        if ( constraint==null )
            return;
        if ( constraint instanceof CompoundConstraint ) {
            Iterator iter = ((CompoundConstraint) constraint).getConstraintList().iterator();
            while( iter.hasNext() ) {
                processConstraint( node, (Constraint)iter.next() );
            }
        }
        else if ( constraint instanceof SizeConstraint ) {
            // Inside SIZE, a single value n becomes the length range n..n and a range becomes
            // min..max. For example, SIZE (0..255) on a DisplayString node yields
            // StringLengthMibConstraint(0,255). A bound that Integer.parseInt rejects throws and
            // ends the load of the whole MIB.
            ArrayList al = ((SizeConstraint)constraint).getValues();
            Iterator iter = al.iterator();
            while( iter.hasNext() ) {
                Constraint innerConstraint = (Constraint) iter.next();
                if ( innerConstraint instanceof ValueConstraint ) {
                    int nVal = Integer.parseInt(((ValueConstraint)innerConstraint).getValue().toString());
                    if(node.getType()==MibNode.TYPE_ASCII_STRING || node.getType()==MibNode.TYPE_UTF8_STRING)
                        node.addConstraint( new StringLengthMibConstraint(nVal,nVal) );
                    else
                        node.addConstraint( new ByteArrayLengthMibConstraint(nVal,nVal) );
                }
                else if ( innerConstraint instanceof ValueRangeConstraint ) {
                    int nMin = Integer.parseInt( ((ValueRangeConstraint)innerConstraint).getLowerBound().toString() );
                    int nMax = Integer.parseInt( ((ValueRangeConstraint)innerConstraint).getUpperBound().toString() );
                    // display and UTF8 strings are limited by characters, other types by bytes
                    if(node.getType()==MibNode.TYPE_ASCII_STRING || node.getType()==MibNode.TYPE_UTF8_STRING)
                        node.addConstraint( new StringLengthMibConstraint(nMin,nMax) );
                    else
                        node.addConstraint( new ByteArrayLengthMibConstraint(nMin,nMax) );
                }
            }
        }
        else if ( constraint instanceof ValueConstraint ) {
            // A single value constraint is parsed with no fallback, so a value that is not a
            // 32-bit integer fails the MIB load.
            int nVal = Integer.parseInt(((ValueConstraint)constraint).getValue().toString());
            node.addConstraint( new IntMibConstraint(nVal) );
        }
        else if ( constraint instanceof ValueRangeConstraint ) {
            // Range bounds are parsed as long. A bound that does not parse falls back to the int
            // extreme, and values outside int are clamped. For example, 0..4294967295 becomes
            // IntRangeMibConstraint(0, 2147483647).
            long lMin = Integer.MIN_VALUE;
            try{lMin = Long.parseLong( ((ValueRangeConstraint)constraint).getLowerBound().toString() );}catch(NumberFormatException e){}
            long lMax = Integer.MAX_VALUE;
            try{lMax = Long.parseLong( ((ValueRangeConstraint)constraint).getUpperBound().toString() );}catch(NumberFormatException e){}
            if(lMin < Integer.MIN_VALUE) lMin=Integer.MIN_VALUE;
            if(lMax > Integer.MAX_VALUE) lMax=Integer.MAX_VALUE;
            node.addConstraint( new IntRangeMibConstraint((int)lMin,(int)lMax) );
        }
        else
            Trace.logError( "MibbleLoader:processConstraint", "Unknown Constraint Type" );
        }
        
    /**
     * Copies each named value as a name and text pair, for example up(1) becomes "up" and "1". A
     * null array adds nothing.
     */
    private static void processSymbols( MibNode node, MibValueSymbol[] symbols )
        {
        if(symbols==null)
            return;
        for( int x=0; x<symbols.length; x++ ) {
            node.addSymbol( symbols[x].getName(), symbols[x].getValue().toString() );
        }
        }
    }
