// Stand-in for the maker's fr.ixsario.cdma.box.exception.CDMAAccessException (not to be had).
package fr.ixsario.cdma.box.exception;

public class CDMAAccessException extends Exception {

    private static final long serialVersionUID = -4427015833384528370L;

    public CDMAAccessException(String message) {
        super(message);
    }

    public CDMAAccessException(Throwable cause) {
        super(cause);
    }

}
