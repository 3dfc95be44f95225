/*
 * Part of a small replacement for the mibble MIB parser (net.percederberg.mibble), which no
 * registry the project reaches serves: own code, with only what MibbleLoader calls.
 */
package net.percederberg.mibble;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
import net.percederberg.mibble.value.NumberValue;
import net.percederberg.mibble.value.ObjectIdentifierValue;

/**
 * Parses the SMI subset that MIB files use: module header, IMPORTS, OBJECT IDENTIFIER values,
 * OBJECT-TYPE, TEXTUAL-CONVENTION and other type assignments, the other value macros
 * (MODULE-IDENTITY, OBJECT-IDENTITY, NOTIFICATION-TYPE, groups, ...) for their value, SEQUENCE,
 * SEQUENCE OF, BITS, named numbers, SIZE and value-range constraints. MACRO definitions are
 * skipped. Definitions are read first and resolved afterwards, so they may come in any order.
 */
class MibParser
{
	private MibLoader m_loader;
	private String m_szFile;
	private MibLoaderLog m_log;
	private List<Token> m_tokens = new ArrayList<Token>();
	private int m_nPos = 0;

	private Mib m_mib;
	private Map<String, Mib> m_imports;
	private Map<String, Def> m_defs;

	/** A word, number or symbol; or a quoted string */
	private static class Token
	{
		String m_sz;
		int m_nLine;
		boolean m_bString;

		Token(String sz, int nLine, boolean bString)
		{
			m_sz = sz;
			m_nLine = nLine;
			m_bString = bString;
		}
	}

	/** A syntax or resolution error at a line */
	private static class ParseError extends RuntimeException
	{
		int m_nLine;

		ParseError(int nLine, String szMessage)
		{
			super( szMessage );
			m_nLine = nLine;
		}
	}

	/** A type as written: its kind, the type it refers to, named numbers and constraint */
	private static class TypeAst
	{
		String m_szKind;
		String m_szRef;
		List<String[]> m_named = null;
		Constraint m_constraint = null;
	}

	/** One assignment as read, and what it resolves to */
	private static class Def
	{
		String m_szName;
		int m_nLine;
		boolean m_bType = false;
		boolean m_bObjectType = false;
		TypeAst m_type;
		List<String[]> m_oid = null;
		String m_szNumber;
		String m_szAccess;
		String m_szStatus;
		String m_szDescription;
		List<String> m_index = new ArrayList<String>();
		ObjectIdentifierValue m_oidValue = null;
		MibTypeSymbol m_typeSymbol = null;
		boolean m_bResolving = false;
	}

	MibParser(MibLoader loader, String szFile, String szText, MibLoaderLog log)
	{
		m_loader = loader;
		m_szFile = szFile;
		m_log = log;
		tokenize( szText );
	}

	/**
	 * Parse every module in the text; stops at the first error, which goes to the log.
	 */
	List<Mib> parseAll()
	{
		List<Mib> mibs = new ArrayList<Mib>();
		try
		{
			while ( m_nPos < m_tokens.size() )
			{
				mibs.add( module() );
			}
		}
		catch (ParseError pe)
		{
			m_log.addError( m_szFile, pe.m_nLine, pe.getMessage() );
		}
		catch (IOException ioe)
		{
			m_log.addError( m_szFile, line(), ioe.toString() );
		}
		return mibs;
	}

	private void tokenize(String szText)
	{
		int nLine = 1;
		int i = 0;
		int n = szText.length();
		while ( i < n )
		{
			char c = szText.charAt( i );
			if ( c == '\n' )
			{
				nLine++;
				i++;
			}
			else if ( Character.isWhitespace( c ) )
			{
				i++;
			}
			else if ( szText.startsWith( "--", i ) )
			{
				// a comment ends at the line's end or at the next "--"
				int nEnd = i + 2;
				while ( nEnd < n && szText.charAt( nEnd ) != '\n' && ! szText.startsWith( "--", nEnd ) )
				{
					nEnd++;
				}
				i = ( nEnd < n && szText.charAt( nEnd ) == '-' ) ? nEnd + 2 : nEnd;
			}
			else if ( c == '"' )
			{
				int nEnd = szText.indexOf( '"', i + 1 );
				if ( nEnd < 0 )
				{
					throw new ParseError( nLine, "unterminated string" );
				}
				String szString = szText.substring( i + 1, nEnd );
				m_tokens.add( new Token( szString, nLine, true ) );
				nLine += szString.length() - szString.replace( "\n", "" ).length();
				i = nEnd + 1;
			}
			else if ( c == '\'' )
			{
				// 'hex'H or 'binary'B
				int nEnd = szText.indexOf( '\'', i + 1 );
				char cRadix = ( nEnd > 0 && nEnd + 1 < n ) ? Character.toUpperCase( szText.charAt( nEnd + 1 ) ) : ' ';
				if ( cRadix != 'H' && cRadix != 'B' )
				{
					throw new ParseError( nLine, "bad quoted number" );
				}
				String szDigits = szText.substring( i + 1, nEnd ).trim();
				m_tokens.add( new Token( szDigits.isEmpty() ? "0" : new BigInteger( szDigits, cRadix == 'H' ? 16 : 2 ).toString(), nLine, false ) );
				i = nEnd + 2;
			}
			else if ( Character.isLetterOrDigit( c ) || ( c == '-' && i + 1 < n && Character.isDigit( szText.charAt( i + 1 ) ) ) )
			{
				int nEnd = i + 1;
				while ( nEnd < n && ( Character.isLetterOrDigit( szText.charAt( nEnd ) ) || szText.charAt( nEnd ) == '_'
						|| ( szText.charAt( nEnd ) == '-' && ! szText.startsWith( "--", nEnd ) ) ) )
				{
					nEnd++;
				}
				m_tokens.add( new Token( szText.substring( i, nEnd ), nLine, false ) );
				i = nEnd;
			}
			else
			{
				int nLength = szText.startsWith( "::=", i ) ? 3 : szText.startsWith( "..", i ) ? 2 : 1;
				m_tokens.add( new Token( szText.substring( i, i + nLength ), nLine, false ) );
				i += nLength;
			}
		}
	}

	private int line()
	{
		return m_tokens.isEmpty() ? 1 : m_tokens.get( Math.min( m_nPos, m_tokens.size() - 1 ) ).m_nLine;
	}

	private Token next()
	{
		if ( m_nPos >= m_tokens.size() )
		{
			throw new ParseError( line(), "unexpected end of file" );
		}
		return m_tokens.get( m_nPos++ );
	}

	private boolean peek(String sz)
	{
		return m_nPos < m_tokens.size() && ! m_tokens.get( m_nPos ).m_bString && m_tokens.get( m_nPos ).m_sz.equals( sz );
	}

	private boolean accept(String sz)
	{
		if ( peek( sz ) )
		{
			m_nPos++;
			return true;
		}
		return false;
	}

	private void expect(String sz)
	{
		Token t = next();
		if ( t.m_bString || ! t.m_sz.equals( sz ) )
		{
			throw new ParseError( t.m_nLine, "expected '" + sz + "', found '" + t.m_sz + "'" );
		}
	}

	private Token word()
	{
		Token t = next();
		if ( t.m_bString || ! Character.isLetter( t.m_sz.charAt( 0 ) ) )
		{
			throw new ParseError( t.m_nLine, "expected a name, found '" + t.m_sz + "'" );
		}
		return t;
	}

	private static boolean isNumber(Token t)
	{
		return ! t.m_bString && t.m_sz.matches( "-?\\d+" );
	}

	private void skipBraces()
	{
		expect( "{" );
		for (int nDepth = 1; nDepth > 0; )
		{
			Token t = next();
			nDepth += t.m_bString ? 0 : t.m_sz.equals( "{" ) ? 1 : t.m_sz.equals( "}" ) ? -1 : 0;
		}
	}

	private Mib module() throws IOException
	{
		String szName = word().m_sz;
		expect( "DEFINITIONS" );
		while ( ! accept( "::=" ) )
		{
			next();
		}
		expect( "BEGIN" );
		m_mib = new Mib( szName );
		m_loader.m_modules.put( szName, m_mib );
		m_imports = new HashMap<String, Mib>();
		m_defs = new LinkedHashMap<String, Def>();
		while ( ! accept( "END" ) )
		{
			if ( accept( "IMPORTS" ) )
			{
				imports();
			}
			else if ( accept( "EXPORTS" ) )
			{
				while ( ! accept( ";" ) )
				{
					next();
				}
			}
			else
			{
				assignment();
			}
		}

		for (Def d : m_defs.values())
		{
			MibSymbol symbol;
			if ( d.m_bType )
			{
				symbol = typeSymbol( d );
			}
			else
			{
				// Only OBJECT-TYPE gets a type in this stub; MODULE-IDENTITY, NOTIFICATION-TYPE
				// and the other value macros get a null type here, whereas mibble gives them its
				// SNMP macro types such as SnmpModuleIdentity and SnmpNotificationType.
				MibType type = d.m_bObjectType ? objectType( d ) : null;
				symbol = new MibValueSymbol( m_mib, d.m_szName, type, d.m_oid != null ? oidValue( d ) : new NumberValue( d.m_szNumber ) );
			}
			m_mib.m_symbols.put( d.m_szName, symbol );
		}
		return m_mib;
	}

	private void imports() throws IOException
	{
		List<String> names = new ArrayList<String>();
		while ( ! accept( ";" ) )
		{
			Token t = next();
			if ( t.m_sz.equals( "FROM" ) )
			{
				Token module = word();
				Mib mib = m_loader.module( module.m_sz, m_log );
				if ( mib == null )
				{
					throw new ParseError( module.m_nLine, "couldn't find referenced MIB '" + module.m_sz + "'" );
				}
				for (String szName : names)
				{
					m_imports.put( szName, mib );
				}
				names.clear();
			}
			else if ( ! t.m_sz.equals( "," ) )
			{
				names.add( t.m_sz );
			}
		}
	}

	private void assignment()
	{
		Token name = word();
		if ( accept( "MACRO" ) )
		{
			// A MACRO definition is read past and leaves no symbol in this stub, unlike mibble,
			// which keeps it as a MibMacroSymbol.
			while ( ! accept( "END" ) )
			{
				next();
			}
			return;
		}

		Def d = new Def();
		d.m_szName = name.m_sz;
		d.m_nLine = name.m_nLine;
		if ( accept( "::=" ) )
		{
			d.m_bType = true;
			if ( accept( "TEXTUAL-CONVENTION" ) )
			{
				// The TEXTUAL-CONVENTION clauses before SYNTAX (DISPLAY-HINT, STATUS, DESCRIPTION)
				// are dropped, so the symbol holds only the plain syntax, whereas mibble wraps it
				// in an SnmpTextualConvention that keeps them.
				while ( ! accept( "SYNTAX" ) )
				{
					next();
				}
			}
			d.m_type = type();
		}
		else if ( accept( "OBJECT" ) )
		{
			expect( "IDENTIFIER" );
			expect( "::=" );
			d.m_oid = oid();
		}
		else if ( accept( "OBJECT-TYPE" ) )
		{
			d.m_bObjectType = true;
			objectTypeClauses( d );
			d.m_oid = oid();
		}
		else
		{
			// another value macro, or a typed value: its value follows "::="
			while ( ! accept( "::=" ) )
			{
				if ( peek( "{" ) )
				{
					skipBraces();
				}
				else
				{
					next();
				}
			}
			if ( peek( "{" ) )
			{
				d.m_oid = oid();
			}
			else
			{
				d.m_szNumber = next().m_sz;
			}
		}
		if ( m_defs.put( d.m_szName, d ) != null )
		{
			throw new ParseError( d.m_nLine, "redefinition of '" + d.m_szName + "'" );
		}
	}

	private void objectTypeClauses(Def d)
	{
		while ( ! accept( "::=" ) )
		{
			Token t = next();
			switch (t.m_sz)
			{
				case "SYNTAX":
					d.m_type = type();
					break;
				case "MAX-ACCESS":
				case "ACCESS":
					d.m_szAccess = word().m_sz;
					if ( SnmpAccess.forName( d.m_szAccess ) == null )
					{
						throw new ParseError( t.m_nLine, "unknown access '" + d.m_szAccess + "'" );
					}
					break;
				case "STATUS":
					d.m_szStatus = word().m_sz;
					break;
				case "DESCRIPTION":
					d.m_szDescription = next().m_sz;
					break;
				case "INDEX":
					expect( "{" );
					while ( ! accept( "}" ) )
					{
						String sz = next().m_sz;
						if ( ! sz.equals( "," ) && ! sz.equals( "IMPLIED" ) )
						{
							d.m_index.add( sz );
						}
					}
					break;
				case "AUGMENTS":
				case "DEFVAL":
					// AUGMENTS and DEFVAL are skipped and kept nowhere in this stub, unlike
					// mibble, whose SnmpObjectType returns them from getAugments and
					// getDefaultValue.
					skipBraces();
					break;
				case "UNITS":
				case "REFERENCE":
				case "DISPLAY-HINT":
					// The UNITS and REFERENCE texts are thrown away here, while mibble's
					// SnmpObjectType keeps them for getUnits and getReference.
					next();
					break;
				default:
					throw new ParseError( t.m_nLine, "unexpected '" + t.m_sz + "' in OBJECT-TYPE " + d.m_szName );
			}
		}
		if ( d.m_type == null || d.m_szAccess == null )
		{
			throw new ParseError( d.m_nLine, "OBJECT-TYPE " + d.m_szName + " lacks SYNTAX or ACCESS" );
		}
	}

	/**
	 * An object identifier value: { parent n name(n) ... }.
	 */
	private List<String[]> oid()
	{
		List<String[]> components = new ArrayList<String[]>();
		expect( "{" );
		while ( ! accept( "}" ) )
		{
			Token t = next();
			if ( isNumber( t ) )
			{
				components.add( new String[] { null, t.m_sz } );
			}
			else if ( accept( "(" ) )
			{
				Token n = next();
				expect( ")" );
				components.add( new String[] { t.m_sz, n.m_sz } );
			}
			else if ( components.isEmpty() && ! t.m_bString && Character.isLetter( t.m_sz.charAt( 0 ) ) )
			{
				components.add( new String[] { t.m_sz, null } );
			}
			else
			{
				throw new ParseError( t.m_nLine, "bad object identifier component '" + t.m_sz + "'" );
			}
		}
		return components;
	}

	private TypeAst type()
	{
		if ( accept( "[" ) )
		{
			// A tag such as [APPLICATION 1] and its IMPLICIT or EXPLICIT mark are read past, so
			// the resolved type carries no tag, unlike mibble, which keeps it as a MibTypeTag.
			while ( ! accept( "]" ) )
			{
				next();
			}
			if ( ! accept( "IMPLICIT" ) )
			{
				accept( "EXPLICIT" );
			}
		}
		TypeAst a = new TypeAst();
		Token t = word();
		switch (t.m_sz)
		{
			case "OCTET":
				expect( "STRING" );
				a.m_szKind = "OCTET";
				break;
			case "OBJECT":
				expect( "IDENTIFIER" );
				// OBJECT IDENTIFIER, NULL and CHOICE all become kind OTHER and resolve to a plain
				// MibType in this stub, where mibble has ObjectIdentifierType, NullType and
				// ChoiceType.
				a.m_szKind = "OTHER";
				break;
			case "NULL":
				a.m_szKind = "OTHER";
				break;
			case "CHOICE":
				skipBraces();
				a.m_szKind = "OTHER";
				return a;
			case "SEQUENCE":
				if ( accept( "OF" ) )
				{
					a.m_szKind = "SEQOF";
					a.m_szRef = word().m_sz;
				}
				else
				{
					a.m_szKind = "SEQUENCE";
					// The members of a SEQUENCE are skipped, and the SEQUENCE OF branch above
					// keeps only its element's name, which resolve does not use; mibble's
					// SequenceType and SequenceOfType expose their element types.
					skipBraces();
				}
				return a;
			case "INTEGER":
			case "BITS":
			case "REAL":
				a.m_szKind = t.m_sz;
				break;
			default:
				if ( ! Character.isUpperCase( t.m_sz.charAt( 0 ) ) )
				{
					throw new ParseError( t.m_nLine, "bad type '" + t.m_sz + "'" );
				}
				a.m_szKind = "REF";
				a.m_szRef = t.m_sz;
		}
		if ( peek( "{" ) )
		{
			a.m_named = namedNumbers();
		}
		if ( accept( "(" ) )
		{
			a.m_constraint = constraint();
		}
		return a;
	}

	private List<String[]> namedNumbers()
	{
		List<String[]> named = new ArrayList<String[]>();
		expect( "{" );
		do
		{
			String szName = word().m_sz;
			expect( "(" );
			Token n = next();
			if ( ! isNumber( n ) )
			{
				throw new ParseError( n.m_nLine, "expected a number, found '" + n.m_sz + "'" );
			}
			expect( ")" );
			named.add( new String[] { szName, n.m_sz } );
		}
		while ( accept( "," ) );
		expect( "}" );
		return named;
	}

	/**
	 * A constraint, after its "(".
	 */
	private Constraint constraint()
	{
		Constraint c;
		if ( accept( "SIZE" ) )
		{
			expect( "(" );
			c = new SizeConstraint( alternatives() );
			expect( ")" );
		}
		else
		{
			ArrayList<Constraint> list = alternatives();
			c = ( list.size() == 1 ) ? list.get( 0 ) : new CompoundConstraint( list );
		}
		expect( ")" );
		return c;
	}

	private ArrayList<Constraint> alternatives()
	{
		ArrayList<Constraint> list = new ArrayList<Constraint>();
		do
		{
			NumberValue lower = bound();
			list.add( accept( ".." ) ? new ValueRangeConstraint( lower, bound() ) : new ValueConstraint( lower ) );
		}
		while ( accept( "|" ) );
		return list;
	}

	private NumberValue bound()
	{
		Token t = next();
		if ( ! isNumber( t ) && ! t.m_sz.equals( "MIN" ) && ! t.m_sz.equals( "MAX" ) )
		{
			throw new ParseError( t.m_nLine, "bad constraint value '" + t.m_sz + "'" );
		}
		return new NumberValue( t.m_sz );
	}

	/**
	 * An own or imported symbol, or one of the base modules; null when unknown.
	 */
	private MibSymbol imported(String szName)
	{
		Mib mib = m_imports.get( szName );
		MibSymbol symbol = ( mib == null ) ? null : mib.getSymbol( szName );
		return ( symbol != null ) ? symbol : m_loader.baseSymbol( szName );
	}

	private ObjectIdentifierValue lookupOid(String szName, int nLine)
	{
		Def d = m_defs.get( szName );
		if ( d != null && d.m_oid != null )
		{
			return oidValue( d );
		}
		MibSymbol symbol = imported( szName );
		if ( d == null && symbol instanceof MibValueSymbol && ( (MibValueSymbol)symbol ).getValue() instanceof ObjectIdentifierValue )
		{
			return (ObjectIdentifierValue)( (MibValueSymbol)symbol ).getValue();
		}
		throw new ParseError( nLine, "undefined object identifier '" + szName + "'" );
	}

	private MibTypeSymbol lookupType(String szName, int nLine)
	{
		Def d = m_defs.get( szName );
		if ( d != null && d.m_bType )
		{
			return typeSymbol( d );
		}
		MibSymbol symbol = imported( szName );
		if ( d == null && symbol instanceof MibTypeSymbol )
		{
			return (MibTypeSymbol)symbol;
		}
		throw new ParseError( nLine, "undefined type '" + szName + "'" );
	}

	private ObjectIdentifierValue oidValue(Def d)
	{
		if ( d.m_oidValue == null )
		{
			if ( d.m_bResolving )
			{
				throw new ParseError( d.m_nLine, "circular definition of '" + d.m_szName + "'" );
			}
			d.m_bResolving = true;
			ObjectIdentifierValue oiv = null;
			for (String[] asz : d.m_oid)
			{
				if ( asz[1] == null )
				{
					oiv = lookupOid( asz[0], d.m_nLine );
				}
				else
				{
					int n = Integer.parseInt( asz[1] );
					oiv = ( oiv == null ) ? m_loader.root( n ) : oiv.child( n );
				}
			}
			if ( oiv == null )
			{
				throw new ParseError( d.m_nLine, "empty object identifier '" + d.m_szName + "'" );
			}
			d.m_oidValue = oiv;
			d.m_bResolving = false;
		}
		return d.m_oidValue;
	}

	private MibTypeSymbol typeSymbol(Def d)
	{
		if ( d.m_typeSymbol == null )
		{
			if ( d.m_bResolving )
			{
				throw new ParseError( d.m_nLine, "circular definition of '" + d.m_szName + "'" );
			}
			d.m_bResolving = true;
			MibTypeSymbol symbol = new MibTypeSymbol( m_mib, d.m_szName );
			symbol.m_type = resolve( d.m_type, d.m_nLine );
			d.m_typeSymbol = symbol;
			d.m_bResolving = false;
		}
		return d.m_typeSymbol;
	}

	private MibType resolve(TypeAst a, int nLine)
	{
		MibValueSymbol[] symbols = null;
		if ( a.m_named != null )
		{
			symbols = new MibValueSymbol[a.m_named.size()];
			for (int i = 0; i < symbols.length; i++)
			{
				symbols[i] = new MibValueSymbol( m_mib, a.m_named.get( i )[0], null, new NumberValue( a.m_named.get( i )[1] ) );
			}
		}
		MibType base;
		MibTypeSymbol reference = null;
		switch (a.m_szKind)
		{
			case "INTEGER":
				base = new IntegerType();
				break;
			case "OCTET":
				base = new StringType();
				break;
			case "BITS":
				base = new BitSetType();
				break;
			case "REAL":
				base = new RealType();
				break;
			case "SEQUENCE":
				base = new SequenceType();
				break;
			case "SEQOF":
				base = new SequenceOfType();
				break;
			case "REF":
				reference = lookupType( a.m_szRef, nLine );
				base = reference.getType();
				break;
			default:
				base = new MibType();
		}
		return base.refine( reference, symbols, a.m_constraint );
	}

	private SnmpObjectType objectType(Def d)
	{
		List<Object> index = new ArrayList<Object>();
		for (String szName : d.m_index)
		{
			try
			{
				index.add( lookupOid( szName, d.m_nLine ) );
			}
			catch (ParseError pe)
			{
				index.add( szName );
			}
		}
		return new SnmpObjectType( resolve( d.m_type, d.m_nLine ), SnmpAccess.forName( d.m_szAccess ),
				SnmpStatus.forName( d.m_szStatus ), d.m_szDescription, index );
	}
}
