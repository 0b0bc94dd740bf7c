// Platform stand-in: the platform's unchecked exception, with the message of an ErrorCode.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode) {
        super(errorCode.getMessage());
    }
}
