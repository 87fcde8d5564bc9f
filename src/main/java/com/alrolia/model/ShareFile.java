package com.alrolia.model;

/**
 * Request body asking the backend to notify a receiver about a shared file:
 * {"idtoken": "...", "receiver": "<e-mail hash>", "fileUUID": "..."}.
 */
public class ShareFile {

    private final String idtoken;
    private final String receiver;
    private final String fileUUID;

    public ShareFile(String idToken, String receiverEmailHash, String fileUuid) {
        this.idtoken = idToken;
        this.receiver = receiverEmailHash;
        this.fileUUID = fileUuid;
    }

    public String getIdtoken() {
        return idtoken;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getFileUUID() {
        return fileUUID;
    }
}
