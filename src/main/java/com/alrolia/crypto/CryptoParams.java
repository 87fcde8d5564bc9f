/*
 * A plain holder with no checks, passed between steps. Every field stays null, or 0 for fileSize,
 * until its setter runs.
 */
package com.alrolia.crypto;

import java.io.InputStream;

/**
 * Result of the download and merge steps, handed on to decryption.
 */
public class CryptoParams
{
    private String filePath;
    private long fileSize;
    private String fileUUID;
    /**
     * Only a reference is held, and nothing here opens or closes the stream.
     */
    private InputStream inputStream;

    public String getFilePath()
    {
        return filePath;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public long getFileSize()
    {
        return fileSize;
    }

    public void setFileSize(long fileSize)
    {
        this.fileSize = fileSize;
    }

    public String getFileUUID()
    {
        return fileUUID;
    }

    public void setFileUUID(String fileUUID)
    {
        this.fileUUID = fileUUID;
    }

    public InputStream getInputStream()
    {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream)
    {
        this.inputStream = inputStream;
    }
}
