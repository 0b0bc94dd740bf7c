// Platform stand-in: a business error.
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(ErrorCode errorCode) {
        super(errorCode);
    }
}
