package com.valtarex.protocols.asmp;

/**
 * This class represents information about a file on the appliance 
 */
public class AsmpFileInfo
{
    /** Indicates that the file does not change */
    public static final int FILE_TYPE_PERMANENT = 1;
    
    /** Indicates that the file is constantly changing */
    public static final int FILE_TYPE_TEMPORARY = 2;
    
    /** The name of the file */
    private String m_szFilename = "";
    
    /** The file type (e.g. FILE_TYPE_PERMANENT) */
    private int m_nFileType = FILE_TYPE_TEMPORARY;
    
    /** The size of the file in bytes */
    private long m_lFileSize = 0;
    
    /**
     * The constructor, creates the information data   
     * 
     * @param szFilename the filename of the file
     */
    public AsmpFileInfo(String szFilename)
    {
        m_szFilename = szFilename;
    }

    /**
     * The constructor, creates the information data   
     * 
     * @param szFilename the filename of the file
     * @param nFileType the file type
     * @param lFileSize the size of the file
     */
    public AsmpFileInfo(String szFilename, int nFileType, long lFileSize)
    {
        m_szFilename = szFilename;
        m_nFileType = nFileType;
        m_lFileSize = lFileSize;
    }
    
    /**
     * @return Returns the filename.
     */
    public String getFilename()
    {
        return m_szFilename;
    }

    /**
     * @return Returns the file type.
     */
    public int getFileType()
    {
        return m_nFileType;
    }
    
    /**
     * @param nFileType the file type to set
     */
    public void setFileType(int nFileType)
    {
        m_nFileType = nFileType;
    }
    
    /**
     * @return Returns the file size.
     */
    public long getFileSize()
    {
        return m_lFileSize;
    }
    
    /**
     * @param lFileSize the size of the file in bytes
     */
    public void setFileSize(long lFileSize)
    {
        m_lFileSize = lFileSize;
    }
}
