/*
 * A checked exception carrying a message and, optionally, a cause.
 */
package app.error;

public class VpnException extends Exception {    
    private static final long serialVersionUID = 1L;

    public VpnException( String msg, Throwable e ) {
        super(msg, e);
    }
    
    public VpnException( String msg ) {
        super(msg);
    }
}
