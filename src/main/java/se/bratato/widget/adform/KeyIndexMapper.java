/*
 * Declares one lookup from a string key to an integer index.
 */
package se.bratato.widget.adform;

public interface KeyIndexMapper {

    public int indexOfKey(String key);
}
