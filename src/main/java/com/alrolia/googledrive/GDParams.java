/*
 * Mutable holder for one FileVO, the parameter type that GDAsyncUpload accepts.
 */
package com.alrolia.googledrive;

import com.alrolia.model.vo.FileVO;

public class GDParams
{
    private FileVO fileVO;

    public FileVO getFileVO()
    {
        return fileVO;
    }

    public void setFileVO(FileVO fileVO)
    {
        this.fileVO = fileVO;
    }
}
