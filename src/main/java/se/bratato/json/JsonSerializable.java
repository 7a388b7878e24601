package se.bratato.json;

/**
 * Marker interface for objects that are serialized to json.
 */
public interface JsonSerializable {
}
