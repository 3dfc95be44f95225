/*
 * Converts an ASN.1 MIB into XML files from the command line. main reads the arguments into flags
 * and reference paths, registering each path with MibbleLoader as soon as it is read, so all of
 * them are in place before loadMib runs. It then asks Mib for its loaded MIBs and writes each one
 * through a single MibXmlExporter to NAME.xml in the working directory. When -class is given,
 * generateClass also writes a Java source file whose static initializer loads that XML as a
 * classpath resource.
 */
package com.valtarex.protocols.snmp.tools;

import com.valtarex.lib.debug.Trace;
import com.valtarex.protocols.snmp.Mib;
import com.valtarex.protocols.snmp.MibXmlExporter;
import com.valtarex.protocols.snmp.MibbleLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

/*****************************************************************************
** <p>
** This is a command line utility that allows doing two things. First, it 
** loads an ASN source MIB file and exports it as a Mibble generated 
** XML MIB file to be loaded into the MibXmlLoader. Additionally, it 
** has the ability to generate a class that when initialized will load the MIB.
** </p>
*****************************************************************************/

public class AsnToMibXml
{

   private AsnToMibXml(){}


   /**
    * Prints the option summary and then ends the JVM with the given status (0 for help, 1 for
    * errors), so code after a usage call in main is never reached.
    */
   private static void usage( int nExit )
   {
      System.out.println();
      System.out.println( "ASN.1 To MIB XML Conversion Utility" );
      System.out.println( "--------------------------------------" );
      System.out.println( "Usage: java " + AsnToMibXml.class.getName() +
         " [-full] [-ref REFERENCEPATHS]* [-resRef REFERENCEPATHS]* [MIBFILE] [-class CLASSNAME]" );

      System.out.println( "" );
      System.out.println( "-full    - Causes Output Files to Include Full MIB Information Including Descriptions." );
      System.out.println( "-ref     - Specifies directories containing referenced MIBs." );
      System.out.println( "-resRef  - Specifies paths to MIBs stored as resources." );      
      System.out.println( "-class   - Specifies to generate a stub class to load the MIB.");

      System.exit( nExit );
   }


   public static void main( String[] args )
      throws Exception
   {
      Trace.startLogging(null);
      
      String  mibName    = null;
      String  className  = null;
      // These three flags record that the previous argument was an option that takes a value; the
      // next argument not starting with a dash is used as that value and clears the flag.
      boolean bRefs      = false;
      boolean bResRefs   = false;
      boolean bExDesc    = false;
      boolean bClass     = false;
      // Example: "-ref /m1:/m2 IF-MIB" on a system whose path separator is a colon: "-ref" sets
      // bRefs, "/m1:/m2" becomes two reference paths, and "IF-MIB" falls through to the last
      // branch and becomes mibName.
      for ( int x =0; x<args.length; x++ )
      {
         String szParam = args[x];

         if ( szParam.equals( "-full" ) )
         {
            bExDesc = true;
            System.out.println( "Full Export Enabled" );
         }
         else if ( szParam.equals( "-class" ) )
         {
            bClass = true;
         } 
         else if ( szParam.equals( "-ref" ) )
         {
            bRefs = true;
         } 
         else if ( szParam.equals( "-resRef" ) )
         {
            bResRefs = true;
         }
         else if ( szParam.equals( "-help" ) )
         {
            usage( 0 );
         }
         else if ( szParam.equals( "-?" ) )
         {
            usage( 0 );
         }
         else if ( szParam.startsWith( "-" ) )
         {
           System.out.println( "ERROR: Invalid Option!" );
           usage( 1 );
         }
         else if ( bRefs == true )
         {
            bRefs = false;
            String[] paths = szParam.split( File.pathSeparator );
            for ( int y=0; y<paths.length; y++ )
            {
               // Empty pieces from leading, trailing or doubled separators, such as the middle
               // piece of "a::b", are skipped.
               if ( paths[y].length() > 0 )
               {
                  MibbleLoader.addReferencePath( new File(paths[y]) );
                  System.out.println( "Added Reference Path: " + paths[y]);
               }
            }
         } 
         else if ( bResRefs )
         {
            bResRefs = false;
            String[] paths = szParam.split( File.pathSeparator );
            for ( int y=0; y<paths.length; y++ )
            {
               if ( paths[y].length() > 0 )
               {
                  MibbleLoader.addResourceReferencePath(paths[y]);
                  System.out.println( "Added Resource Reference Path: " + paths[y]);
               }
            }
         }
         else if ( bClass )
         {
            bClass = false; //turn off flag

            // A second class name exits with status 1 instead of replacing the first.
            if ( className != null )
            {
               System.out.println( "ERROR: Cannot Specify Multiple Class Files for Export" );
               usage( 1 );
            } 
            className = szParam;
         }
         else 
         {
            // Any plain argument left after the value branches is the MIB file, and giving a
            // second one exits with status 1.
            if ( mibName != null )
            {
               System.out.println( "ERROR: Cannot Specify Multiple MIB Files for Import/Export" );
               usage( 1 );
            }
            mibName = szParam;
         }

      }


      //The MibName field is not optional, therefore it should be checked
      //for null. If its null, show the usage and exit.
      if ( mibName  == null )
      {
         System.out.println( "ERROR: No Mib Name Given!" );
         usage( 1 );
      }
      
      
      // This timing covers only the ASN.1 load; the export is timed separately below.
      long start = System.currentTimeMillis();
      System.out.println( "Loading Mib: " + mibName );
      MibbleLoader.loadMib( new File(mibName), true );
      long end = System.currentTimeMillis();
      System.out.println( "Read ASN Files in " + (end-start) + "ms" );

      Mib.dumpLoadedMibs( true );

      // Each key of this map is a MIB name, used both as the name passed to the exporter and as
      // the base of the output file name.
      Map mibs = Mib.getAllMibs();
      Trace.logInfo( "AsnToMibXml:main", "Loaded These Mibs: " + mibs );
      
      // One exporter serves every MIB, so the -full setting applies to all of them.
      MibXmlExporter mxe = new MibXmlExporter();
      mxe.setExportDescriptions( bExDesc );
      
      start = System.currentTimeMillis();
      
      Iterator iter = mibs.keySet().iterator();
      while ( iter.hasNext() )
      {
         String szName = (String)iter.next();

         System.out.println( "Exporting Mib: " + szName + ".xml" );
         // The XML file is created relative to the working directory, and an existing file of that
         // name is overwritten.
         FileOutputStream fos = new FileOutputStream( szName + ".xml" );
         mxe.export( szName, fos );
         fos.close();

         if ( className != null )
         {
            System.out.println( "Generating Class: " + className );
            // The XML file name passed here is what the generated class later looks up as a
            // resource.
            generateClass( className, szName + ".xml" );
         }
      }

      end = System.currentTimeMillis();
      System.out.println( "Exported XML File in " + (end-start) + "ms" );
   }
   

   /***************************************************************************
   * Writes a Java source file for the given fully qualified class name that
   * loads the given MIB XML resource in its static initializer.
   ***************************************************************************/
   private static void generateClass( String szClassName, String szMibName )
      throws IOException
   {
      // Example: "a.b.Loader" gives "a/b/Loader.java" on a system using slashes, then the package
      // "a.b" and the simple class name "Loader".
      String szFile = szClassName.replace( '.', File.separatorChar) + ".java";

      String szPackage = null;
      int nIdx = szClassName.lastIndexOf( '.' );
      if ( nIdx != -1 )
      {
         //extract package
         szPackage = szClassName.substring( 0, nIdx );
         
         //extract new class name
         szClassName = szClassName.substring( nIdx+1 );
      }

      // The leading "." gives the path a parent even when the name has no package, so
      // getParentFile does not return null, and mkdirs creates the package directories under the
      // working directory.
      File file = new File( "." + File.separator + szFile );
      file.getParentFile().mkdirs();
      FileOutputStream fos = new FileOutputStream( file );
      PrintWriter pwJavaFile = new PrintWriter( fos );
      
      pwJavaFile.println( "/*******************************************************************************" );
      pwJavaFile.println( "* " + file.getName() );
      pwJavaFile.println( "* " );
      pwJavaFile.println( "* Auto Generated" );
      pwJavaFile.println( "* " );
      pwJavaFile.println( "* Copyright (c) 2004 Sample Vendor Inc" );
      pwJavaFile.println( "******************************************************************************/");

      // With no dot in the class name no package line is written, and the class goes in the
      // default package.
      if ( szPackage != null )
      {
         pwJavaFile.println( "package " + szPackage + ";" );
      }

      pwJavaFile.println( "" );
      pwJavaFile.println( "import java.io.*;" );
      pwJavaFile.println( "" );
      pwJavaFile.println( "import com.valtarex.lib.debug.*;" );
      pwJavaFile.println( "import com.valtarex.protocols.snmp.*;" );
      pwJavaFile.println( "");
      pwJavaFile.println( "/*******************************************************************************");
      pwJavaFile.println( "* <p>" );
      pwJavaFile.println( "* Class to load the " + szMibName + " MIB. This class was" );
      pwJavaFile.println( "* automatically generated by the AsnToMibXml utility" );
      pwJavaFile.println( "* </p>" );
      pwJavaFile.println( "* " );
      pwJavaFile.println( "* @author Jordan Doe");
      pwJavaFile.println( "*******************************************************************************/");
      pwJavaFile.println( "" );
      pwJavaFile.println( "public final class " + szClassName );
      pwJavaFile.println( "{" );
      pwJavaFile.println( "" );
      pwJavaFile.println( "   /***************************************************************************");
      pwJavaFile.println( "   * Static Initializer Loads the MIB XML as a Resource using MibXmlLoader ");
      pwJavaFile.println( "   ***************************************************************************/");
      pwJavaFile.println( "   static" );
      pwJavaFile.println( "   {" );
      pwJavaFile.println( "      try" );
      pwJavaFile.println( "      {" );
      pwJavaFile.println( "         Trace.logInfo( \"" + szClassName + ":<clinit>\" , \"Loading MIB " + szMibName + "\" );" );
      // The leading slash makes the lookup start at the classpath root, not at the generated
      // class's package; a missing resource makes getResourceAsStream return null, and the
      // generated code also catches NullPointerException.
      pwJavaFile.println( "         InputStream is = " + szClassName + ".class.getResourceAsStream( \"/" + szMibName + "\");" );
      pwJavaFile.println( "         MibXmlLoader.loadMib( is );" );
      pwJavaFile.println( "         Trace.logInfo( \"" + szClassName + ":<clinit>\" , \"Loaded MIB " + szMibName + "\" );" );
      pwJavaFile.println( "      }" );
      pwJavaFile.println( "      catch ( IOException ioe )" );
      pwJavaFile.println( "      {" );
      pwJavaFile.println( "         Trace.logError( \"" + szClassName + ":<clinit>\" , \"Could Not Load Mib: " + szMibName + "\", ioe );" );
      pwJavaFile.println( "      }" );
      pwJavaFile.println( "      catch ( NullPointerException npe )" );
      pwJavaFile.println( "      {" );
      pwJavaFile.println( "         Trace.logError( \"" + szClassName + ":<clinit>\" , \"Could Not Load Mib: " + szMibName + "\", npe );" );
      pwJavaFile.println( "      }" );
      pwJavaFile.println( "   }" );
      pwJavaFile.println( "}" );

      // Closing only the underlying stream would not empty the PrintWriter's buffer, so the flush
      // is needed for the text to reach the file.
      pwJavaFile.flush();
      fos.close();
   }
}
