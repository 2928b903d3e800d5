/*
 * Names the four basic data operations: create, read, update and delete.
 */
package welroren.secsignerext;

public enum CrudOperation {
    CREATE,
    READ,
    UPDATE,
    DELETE,
    ;

}
