// Stand-in for CDMA's org.cdma.exception.CDMAException (CDMA is not to be had).
package org.cdma.exception;

public class CDMAException extends Exception {

    private static final long serialVersionUID = 2193749651263917212L;

    public CDMAException(String message) {
        super(message);
    }

    public CDMAException(Throwable cause) {
        super(cause);
    }

}
