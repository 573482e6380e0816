package com.rsa.certj;

/**
 *  The <code>CertJException</code> 
 *  class is the abstract superclass of the
 *  CertJ exception classes. It also keeps a static state value.
 */


public abstract class CertJException extends Exception
{
    /** The stored state value, zero until set. */
    static private int errorState;

    /** sets the state value. */
    public static void setErrorState(int errorCode)
    {
        errorState = errorCode;
        return;
    }

    /** returns the state value.
    */
    public static int getErrorState()
    {
        return errorState;
    }

    /** Returns 125 while the state is zero, 0 otherwise.
     * @return 125 or 0
     */
    public static int getErrorCode()
    {
        if (CertJException.getErrorState() == 0)
           return 125;
        else
           return 0;

    }

    /* CertJ exception constructor.
     * @param message the exception message
     */
    public CertJException(String message)
    {
        super(message);
        return;
    }

    /* a non-zero state at class loading is replaced by 124. */
    static {
        if (CertJException.getErrorState() != 0)
           CertJException.setErrorState(124);
    }
}
