package com.valtarex.protocols.asmp;

/**
 * Represents a block of file data
 */
public class AsmpFileData
{
    /** The contents of the file data */
    private byte[] m_byData = null;

    /** The block number of the file data */
    private int m_nBlockNumber = 0;
    
    /**
     * The constructor, creates a block of data   
     * 
     * @param nBlockNumber the number of requested block
     */
    public AsmpFileData(int nBlockNumber)
    {
        m_nBlockNumber = nBlockNumber;
    }

    /**
     * The constructor, creates a block of data   
     * 
     * @param nBlockNumber the number of requested block
     * @param byData The block data
     */
    public AsmpFileData(int nBlockNumber, byte[] byData)
    {
        m_nBlockNumber = nBlockNumber;
        m_byData = byData;
    }
    
    /**
     * @return Returns the data.
     */
    public byte[] getData()
    {
        if (m_byData == null)
        {
            return new byte[0];
        }
        
        return m_byData;
    }

    /**
     * @param byData The data to set.
     */
    public void setData(byte[] byData)
    {
        m_byData = byData;
    }
    
    /**
     * @return Returns the block number.
     */
    public int getBlockNumber()
    {
        return m_nBlockNumber;
    }

    /**
     * @param nBlockNumber the block number to set.
     */
    public void setBlockNumber(int nBlockNumber)
    {
        m_nBlockNumber = nBlockNumber;
    }
}
