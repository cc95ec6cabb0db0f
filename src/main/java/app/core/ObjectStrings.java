/*
 * Turns an object into its string form but keeps null as null, where String.valueOf would give
 * "null".
 */
package app.core;

public class ObjectStrings {
    public static String valueOfNullable(Object pObject) {
        if (pObject == null) {
            return null;
        }
        return String.valueOf(pObject);
    }
}
