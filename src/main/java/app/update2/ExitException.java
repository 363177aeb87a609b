/*
 * Security exception that carries the status code of an intercepted exit request along with its
 * message.
 */
package app.update2;

class ExitException extends SecurityException {

    int status;

    public ExitException(String message, int status) {
        super(message);
        this.status = status;
    }
}
