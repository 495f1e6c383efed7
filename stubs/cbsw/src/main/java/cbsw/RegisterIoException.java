package cbsw;

/**
 * Replaces the maker's library: a failed register access.
 */
public class RegisterIoException extends Exception {

    public RegisterIoException(String message) {
        super(message);
    }
}
