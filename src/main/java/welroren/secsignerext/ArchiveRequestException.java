/*
 * Checked exception for request parsing that carries a code and a sub code next to the message.
 * The throws in this package use 1 with 5 or 10, the numbers resultUri maps to error,
 * parameterError and unknownOptionalInfo.
 */
package welroren.secsignerext;

public class ArchiveRequestException extends Exception {
    private int code;
    private int subCode;

    public ArchiveRequestException(int code, int subCode, String message){
        super(message);
        this.code = code;
        this.subCode = subCode;
    }

    public ArchiveRequestException(int code, int subCode, String message, Throwable cause){
        super(message, cause);
        this.code = code;
        this.subCode = subCode;
    }

    public int getCode(){
        return this.code;
    }

    public int getSubCode(){
        return this.subCode;
    }
}
