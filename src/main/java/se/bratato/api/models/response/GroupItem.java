/*
 * One group entry with an Integer location that may be null and an emphasis flag.
 */
package se.bratato.api.models.response;

public class GroupItem {

    private Integer location;
    private boolean emphasize;

    public Integer getLocation() {
        return location;
    }

    public boolean getEmphasize() {
        return emphasize;
    }
}
