package com.rsa.certj.provider.pki.cmp;

import java.util.Date;

/**
 * What every CMP request carries into its PKIHeader: the protocol version (0 or less for the
 * default, else 2), the message time, the transaction ID (made at random when left null), the
 * recipient nonce, the free text and the general info. Each is null until set.
 */
public class CMPRequestCommon {

    private int version;
    private Date messageTime;
    private byte[] transactionID;
    private byte[] recipNonce;
    private String[] freeText;
    private TypeAndValue[] generalInfo;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Date getMessageTime() {
        return messageTime;
    }

    public void setMessageTime(Date messageTime) {
        this.messageTime = messageTime;
    }

    public byte[] getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(byte[] transactionID) {
        this.transactionID = transactionID;
    }

    public byte[] getRecipNonce() {
        return recipNonce;
    }

    public void setRecipNonce(byte[] recipNonce) {
        this.recipNonce = recipNonce;
    }

    public String[] getFreeText() {
        return freeText;
    }

    public void setFreeText(String[] freeText) {
        this.freeText = freeText;
    }

    public TypeAndValue[] getGeneralInfo() {
        return generalInfo;
    }

    public void setGeneralInfo(TypeAndValue[] generalInfo) {
        this.generalInfo = generalInfo;
    }
}
