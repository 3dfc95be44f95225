/*
 * Parses a firmware flash image's fixed header and the extension records it points to. The
 * constructor reads the first 1024 bytes of the stream and decodes text fields, a creation date
 * and the offset and length of the extension block. It then skips ahead in the same stream to that
 * block and walks its records to find the OEM and product family codes. Finally it classifies the
 * image as boot or appliance from one header byte. All results are fixed once the constructor
 * returns. A file missing either code or carrying an unknown type byte makes the constructor throw
 * StreamCorruptedException.
 */
package com.valtarex.lib.util;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.security.PublicKey;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FlashFileHeader
{
    /**
     * Offsets and lengths are byte positions within the header buffer read by the constructor;
     * text fields are ASCII and may be padded with NULs or spaces.
     */
    private final int FLASH_VERSION_OFFSET = 0x78;
    private final int FLASH_VERSION_LENGTH = 0x20;
    
    private final int FLASH_DATE_OFFSET = 0x06;
    private final int FLASH_DATE_LENGTH = 0x0a;

    private final int FLASH_TIME_OFFSET = 0x10;
    private final int FLASH_TIME_LENGTH = 0x0a;
    
    private final int FLASH_TYPE_OFFSET = 0x38;
    private final int FLASH_TYPE_LENGTH = 0x01;
    
    /**
     * This field and the one at 0x9c hold 4-byte big-endian integers that getInt decodes: where
     * the extension block starts in the whole file, and its size in bytes.
     */
    private final int FLASH_EXT_RECORD_DEFINE_OFFSET = 0x98;
    private final int FLASH_EXT_RECORD_DEFINE_LENGTH = 0x04;

    private final int FLASH_EXT_RECORD_LENGTH_DEFINE_OFFSET = 0x9c;
    private final int FLASH_EXT_RECORD_LENGTH_DEFINE_LENGTH = 0x04;

    /**
     * Caps any single getByteHeaderData request and is the exact size getHeaderData demands.
     */
    private final int FLASH_HEADER_LENGTH = 0xa0;
    
    private final int FLASH_COUNTRY_OFFSET = 0x3b;
    private final int FLASH_COUNTRY_LENGTH = 0x02;

    private final int FLASH_LANGUAGE_OFFSET = 0x3d;
    private final int FLASH_LANGUAGE_LENGTH = 0x03;
    
    /**
     * Type codes appear in the first two bytes of each extension record; types 1 and 2 are read as
     * a fixed 2-byte value.
     */
    private final int OEM_EXTENSION_RECORD                      = 0x01;
    private final int FAMILY_EXTENSION_RECORD                   = 0x02;
    private final int CHECKSUM_TYPE_EXTENSION_RECORD            = 0x03;
    private final int DIGITAL_SIGNATURE_EXTENSION_RECORD        = 0x04;

    private static final String[] ALGORITHMS = { "SHA1withRSA" }; 
    private static final String[] KEY_TYPES = { "RSA" };
    private final int DIGITAL_SHA1withRSA = 0;

    /**
     * Matched case-insensitively against the single character at FLASH_TYPE_OFFSET; A, D and F map
     * to appliance, B, E and G to boot.
     */
    private final String APPLICATION_TYPE = "A";
    private final String BOOT_TYPE = "B";
    private final String APPLICATION_4850_TYPE = "D";
    private final String BOOT_4850_TYPE = "E";
    private final String APPLICATION_x50_TYPE = "F";
    private final String BOOT_x50_TYPE = "G";
    
    /**
     * Values stored in m_nFlashType and returned by getFlashFileType.
     */
    private final int FLASH_BOOT_TYPE = 0x01;
    private final int FLASH_APPLIANCE_TYPE = 0x02;

    private String m_szVersion;
    private String m_szCountry;
    private String m_szLanguage;
    private Date m_createDateTime;
    
    /**
     * -1 marks a record that has not been seen; the constructor throws if either code is still -1
     * after the record walk.
     */
    private int m_nProductFamilyCode = -1;
    private int m_nProductOEMCode = -1;
    private int m_nSignatureMethod = -1;
    
    private String ALGORITHM;
    private String KEY_TYPE;
    
    byte[] abySignatureOfMessage;
    private byte[] abySignaturePublicKey;
    
    private PublicKey DigitalSignaturePublicKey;
    private String m_szSignature;
    /**
     * Holds the first 1024 bytes of the stream until the extension block is read, then is
     * repointed at the extension data.
     */
    private byte[] abyFlashFile;
    private boolean m_bSignatureOK = true; // optimistic
    private String m_szSignatureMsg = ""; // no message up to this point
    private int m_nFlashType;
    /**
     * Absolute file position of the extension block, taken from the header; reset to 0 once the
     * block has been read into memory.
     */
    private int nExtOffset;
    private int nExtLength;
    
    public FlashFileHeader(InputStream flashInputStream) throws IOException
    {
        Trace.logInfo("FlashFileHeader", "getting header information");
        // Only logged; nothing below depends on this value.
        int nInputStreamLength = flashInputStream.available(); // could be 0 if input stream not implemented
        Trace.logInfo("FlashFileHeader", "firmware inputStream file length = " + nInputStreamLength);
        
        abyFlashFile = new byte[1024];
        // readNBytes blocks until 1024 bytes or end of stream. nFileSize is how far the stream has
        // advanced, which the later skip relies on. Slots past a short read stay zero, so every
        // later field reads as empty or 0. For example, a tiny file gives extension length 0, no
        // records are walked, and the constructor ends with StreamCorruptedException.
        int nFileSize = flashInputStream.readNBytes(abyFlashFile, 0, abyFlashFile.length);
        
        // get version number
        m_szVersion = convertBytesToString(getByteHeaderData(FLASH_VERSION_OFFSET, FLASH_VERSION_LENGTH, abyFlashFile));
        Trace.logInfo("FlashFileHeader", "version = " + m_szVersion);
        
        //get country
        m_szCountry = convertBytesToString(getByteHeaderData(FLASH_COUNTRY_OFFSET, FLASH_COUNTRY_LENGTH, abyFlashFile));
        Trace.logInfo("FlashFileHeader", "country = " + m_szCountry);

        //get language
        m_szLanguage = convertBytesToString(getByteHeaderData(FLASH_LANGUAGE_OFFSET, FLASH_LANGUAGE_LENGTH, abyFlashFile));
        Trace.logInfo("FlashFileHeader", "language = " + m_szLanguage);

        // get date
        String szDate = getStringHeaderData(abyFlashFile, FLASH_DATE_OFFSET, FLASH_DATE_LENGTH);
        String szTime = getStringHeaderData(abyFlashFile, FLASH_TIME_OFFSET, FLASH_TIME_LENGTH); 
        
        // Date and time are trimmed and joined with one space so the text matches the "MM/dd/yy
        // HH:mm:ss" pattern below.
        String szDateTime = szDate.trim() + " " + szTime.trim();

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
        // parse with a ParsePosition returns null instead of throwing when the text does not
        // match, so getCreateDateTime may return null.
        m_createDateTime = sdf.parse(szDateTime, new ParsePosition(0));

        Trace.logInfo("FlashFileHeader", "getting extension information");
        
        //read extension info from getting header for append extension to fimware
        byte[] abyOffsetData = getByteHeaderData(FLASH_EXT_RECORD_DEFINE_OFFSET, FLASH_EXT_RECORD_DEFINE_LENGTH, abyFlashFile);
        nExtOffset = getInt(abyOffsetData);
        Trace.logInfo("FlashFileHeader", "extension record offset = " + nExtOffset);
        
        byte[] abyLengthData = getByteHeaderData(FLASH_EXT_RECORD_LENGTH_DEFINE_OFFSET, FLASH_EXT_RECORD_LENGTH_DEFINE_LENGTH, abyFlashFile);
        nExtLength = getInt(abyLengthData);
        Trace.logInfo("FlashFileHeader", "extension record length = " + nExtLength);
        
        // A header length with the top bit set decodes as negative, and the allocation then throws
        // NegativeArraySizeException.
        byte[] abyExtData = new byte[nExtLength];

        if ( nExtLength > 0 ) { // available() may report less than the stream holds
            //read exactly extension length into byte[]
            try{
                // The skip is relative to the current position, which is nFileSize bytes in. For
                // example, offset 0x4000 after a full 1024-byte read skips 15360 bytes. skipNBytes
                // throws EOFException if the stream ends first and skips nothing when the count is
                // zero or negative.
                flashInputStream.skipNBytes(nExtOffset - nFileSize); //sometime, firmware stream couldn't support skip
                // A short read leaves the tail of abyExtData zero-filled; the record walk still
                // uses nExtLength as its bound.
                int nExtDataRead = flashInputStream.readNBytes(abyExtData, 0, nExtLength);
                Trace.logInfo("FlashFileHeader", "extension bytes read = " + nExtDataRead);
            }catch (Exception e){
                Trace.logInfo("FlashFileHeader", "process flashInputStream has error");
                // Rethrown so the caller sees the original IOException.
                throw e;
            }

        }

        nExtOffset = 0; // from here on, offsets are relative to the extension data
        
        // The header buffer must be kept because abyFlashFile is repointed below; the flash type
        // is read later from abyTempFile.
        byte[] abyTempFile = abyFlashFile;
        // process the extenstion records
        
        // build new byte array to hold the extension records
        abyFlashFile = abyExtData;

        int nByte = 0;
        int nBytesRead = 0;
        int nRecType = 0;
        int nRecLength = 0;
        
        
        // while there are still extension records keep reading
        while (((nBytesRead+4) <  nExtLength ))
        {
            Trace.logInfo("FlashFileHeader", " # bytes read are  = " + nBytesRead);
            
            // read the extension records
            // we already read in the extension data, no need to go back to stream to get it
            nRecType = ((abyExtData[nByte] & 0xff) << 8) + (abyExtData[nByte+1] & 0xff);
            Trace.logInfo("FlashFileHeader", "rec type = " + nRecType);            

            // OEM and family records are taken as 2-byte values, whatever their length bytes hold.
            nRecLength = 2; // default is short record
            
            // records other than oem and family carry their own two-byte length
            if ( !(nRecType == OEM_EXTENSION_RECORD || nRecType == FAMILY_EXTENSION_RECORD) ) {
                nRecLength = ((abyExtData[nByte+2] & 0xff) << 8) + (abyExtData[nByte+3] & 0xff);
            }
            
            Trace.logInfo("FlashFileHeader", "rec length = " + nRecLength);

            // do not support RecType = 3 (checksum checking)
            // RecType = 4 (digital signature) 

            if (nRecType == OEM_EXTENSION_RECORD)
            {
                m_nProductOEMCode = ((abyExtData[nByte+4] & 0xff) << 8) + (abyExtData[nByte+5] & 0xff);
                Trace.logInfo("FlashFileHeader", "product oem code = " + m_nProductOEMCode);
            }
            else if(nRecType == FAMILY_EXTENSION_RECORD)
            {
                m_nProductFamilyCode = ((abyExtData[nByte+4] & 0xff) << 8) + (abyExtData[nByte+5] & 0xff);
                Trace.logInfo("FlashFileHeader", "product family code = " + m_nProductFamilyCode);
                Trace.logInfo("FlashFileHeader", "ready to check for digital signature ");
            }
            

            // Skip the 4-byte type and length prefix plus the value. For example, an OEM record at
            // 0 moves to 6, and a type 3 record at 6 with length 20 moves to 30.
            nByte = nByte + nRecLength + 4;
            nBytesRead = nByte;
            Trace.logInfo("FlashFileHeader", "byte = " + nByte + " bytes read = " + nBytesRead);
            
        } // end of while

        if (m_nProductOEMCode == -1 || m_nProductFamilyCode == -1) // not good file
        {
            Trace.logInfo("FlashFileHeader","did not get valid oem code or product family, oem = " + m_nProductOEMCode + " family = "+m_nProductFamilyCode);
            throw new StreamCorruptedException();
        }

        // read the flash type
        String szFlashType = convertBytesToString(getByteHeaderData(FLASH_TYPE_OFFSET, FLASH_TYPE_LENGTH, abyTempFile));
            System.out.println("szFlashType :" + szFlashType);
        // check for boot type
        if ( !(szFlashType.equalsIgnoreCase(APPLICATION_TYPE) || szFlashType.equalsIgnoreCase(APPLICATION_4850_TYPE) || szFlashType.equalsIgnoreCase(APPLICATION_x50_TYPE) )  )
        {
            // Reached only when the type byte is not A, D or F; any value outside B, E and G
            // rejects the file.
            if( szFlashType.equalsIgnoreCase(BOOT_TYPE) || szFlashType.equalsIgnoreCase(BOOT_4850_TYPE) || szFlashType.equalsIgnoreCase(BOOT_x50_TYPE)  ) 
            {
                m_nFlashType = FLASH_BOOT_TYPE;
            }
            else
            {
                Trace.logInfo("FlashFileHeader","image type extension records not correct, invalid flash file");
                throw new StreamCorruptedException();
            }
        }
        else
        {
            m_nFlashType = FLASH_APPLIANCE_TYPE;
        }
        
        Trace.logInfo("FlashFileHeader", "flash type = " + m_nFlashType);
    }

    /**
     * The getters only return fields set by the constructor; no getter body throws the declared
     * IOException.
     */
    public String getVersion() throws IOException
    {
        return m_szVersion;
    }
    
    public String getCountry() throws IOException
    {
        return m_szCountry;
    }
    
    public String getLanguage() throws IOException
    {
        return m_szLanguage;
    }
    
    public Date getCreateDateTime() throws IOException
    {
        return m_createDateTime;
    }
    
    public int getProductFamilyCode() throws IOException
    {
        return m_nProductFamilyCode;
    }
    
    public int getProductOEMCode() throws IOException
    {
        return m_nProductOEMCode;
    }
    
    public int getFlashFileType() throws IOException
    {
        return m_nFlashType;
    }
    
    /**
     * m_bSignatureOK starts true and is not reassigned in this class, and m_szSignatureMsg stays
     * empty.
     */
    public boolean isDigitalSignatureOK() throws IOException
    {
        return m_bSignatureOK;
    }

    public String getDigitalSignatureMsg() throws IOException
    {
        return m_szSignatureMsg;
    }

    /**
     * Requires one read() call to return exactly FLASH_HEADER_LENGTH bytes; a short read or -1 at
     * end of stream throws StreamCorruptedException.
     */
    private byte[] getHeaderData(InputStream is) throws IOException
    {
        // minimally read out the header... 
        byte[] abyHeaderData = new byte[FLASH_HEADER_LENGTH];
        int nBytesRead = is.read(abyHeaderData);
        if (nBytesRead != FLASH_HEADER_LENGTH) {
            Trace.logError("FlashFileHeader:getHeaderData()", "The flash file header is not the correct length, length = " + nBytesRead);
            throw new StreamCorruptedException();
        }
        return abyHeaderData;
    }
    /**
     * Counts bytes up to the first NUL or nHeaderLength, whichever comes first. For example,
     * "12:30:00" followed by two NULs yields 8 characters, decoded as US-ASCII.
     */
    private String getStringHeaderData(byte[] abyHeader, int nHeaderOffset, int nHeaderLength) throws IOException
    {
        // loop through the header until we hit a null to denote the end of the string...
        int nLengthOfString = 0;

        for (int i = 0; i < nHeaderLength; i++) {
            if (abyHeader[i + nHeaderOffset] == 0) { // this is a null let's jump out of the loop
                break;
            } else {
                nLengthOfString++;
            } // end of else
        } // end of for loop
        
        Trace.logInfo("FlashFileHeader","getStringHeaderData, returning "  +  new String(abyHeader, nHeaderOffset, nLengthOfString)); 
        return new String(abyHeader, nHeaderOffset, nLengthOfString, "US-ASCII");
    }
    /**
     * Rejects lengths over 160. System.arraycopy throws IndexOutOfBoundsException if offset plus
     * length passes the end of abyBuffer.
     */
    private byte[] getByteHeaderData(int nOffset, int nLength, byte[] abyBuffer) throws IOException
    {
        Trace.logInfo("FlashFileHeader:getByteHeaderData", "nLength = "+nLength+" nOffset = "+nOffset  );
        // let's do a quick sanity check of the values provided...
        if (nLength > FLASH_HEADER_LENGTH) {
            Trace.logInfo("FlashFileHeader:getByteHeaderData", "length requested for header info is too large to be valid");
            throw new StreamCorruptedException();
        } // end of if
        byte [] abyDataBuffer = new byte[nLength];
        
        System.arraycopy(abyBuffer, nOffset, abyDataBuffer, 0, nLength);
        
        return abyDataBuffer;
    }
    
    /**
     * Same copy as getByteHeaderData but without the length cap.
     */
    private byte[] getByteExtensionData(int nOffset, int nLength, byte[] abyBuffer) throws IOException
    {
        Trace.logInfo("FlashFileHeader:getByteExtensioonData", "nLength = "+nLength+" nOffset = "+nOffset  );
        byte [] abyDataBuffer = new byte[nLength];
        
        System.arraycopy(abyBuffer, nOffset, abyDataBuffer, 0, nLength);
        
        return abyDataBuffer;
    }
    /**
     * trim() strips every char at or below space, so NUL padding is removed along with blanks.
     */
    private String convertBytesToString(byte[] abyOfChars) throws IOException
    {
        
        return new String( abyOfChars, "US-ASCII" ).trim();
    }
    
    /**
     * Big-endian 32-bit decode. For example, bytes 00 00 01 20 give 288; a first byte of 0x80 or
     * more yields a negative int.
     */
    private int getInt(byte[] abyOfNums) throws IOException
    {
        return ((abyOfNums[0] & 0xff) << 24) + ((abyOfNums[1] & 0xff) << 16) + ((abyOfNums[2] & 0xff) << 8) + (abyOfNums[3] & 0xff);
    }
}
