/*
 * Checked exception that carries a prepared ArchiveResponse along with its message, so a catcher
 * can return that response directly.
 */
package welroren.secsignerext;

public class ArchiveResponseException extends Exception {
    private ArchiveResponse response;

    public ArchiveResponseException(String message, ArchiveResponse response){
        super(message);
        this.response = response;
    }

    public ArchiveResponseException(String message, ArchiveResponse response, Throwable cause){
        super(message, cause);
        this.response = response;
    }

    public ArchiveResponse getResponse(){
        return this.response;
    }
}
