package com.rsa.jsafe;

/**
 * Root of the jsafe algorithm, key and parameter objects.
 */
public abstract class JSAFE_Object {

    /**
     * Flow guard read by the package's loops: a loop stops after one pass when it is non-null,
     * so it returns null and every loop runs to its end.
     */
    static String[] getFlowFlags() {
        return null;
    }

    /** Called by every new object; the library needs no set-up, so it always passes. */
    static void checkInitialized() {
    }

    /** Clears the sensitive data of this object; subclasses clear their own fields and call this. */
    public void clearSensitiveData() {
    }

    /** Declares no Throwable, so that subclasses may call it from their own finalize(). */
    protected void finalize() {
    }

    /** Zero-fills an array; null is ignored. */
    void overwrite(byte[] data) {
        if (data != null) {
            java.util.Arrays.fill(data, (byte) 0);
        }
    }
}
