package com.rsa.jsafe;

/** The parameters of a feedback mode: its initialization vector. */
public class FeedbackParameters {

    private byte[] iv;

    public void setIV(byte[] iv) {
        this.iv = iv.clone();
    }
}
