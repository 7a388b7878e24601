/*
 * Read-only pair of a nullable numeric id and a name.
 */
package se.bratato.api.models;

public class Location {

    private Integer id;
    private String name;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
