// Stand-in for CDMA's org.cdma.exception.DataAccessException (CDMA is not to be had).
package org.cdma.exception;

public class DataAccessException extends CDMAException {

    private static final long serialVersionUID = -6101283361622349527L;

    public DataAccessException(Throwable cause) {
        super(cause);
    }

}
