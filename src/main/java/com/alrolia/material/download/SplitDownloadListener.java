/*
 * Receives finished split files and answers progress queries by split ID.
 */
package com.alrolia.material.download;

import java.io.File;

public interface SplitDownloadListener {
    public void pushFile(File file);

    public int progressUpdate(String splitId);
}
