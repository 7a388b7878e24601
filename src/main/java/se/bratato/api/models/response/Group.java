/*
 * Holds group items; the protected copy constructor shares the source's item list rather than
 * copying it.
 */
package se.bratato.api.models.response;

import java.util.List;

public class Group {

    private List<GroupItem> items;

    protected Group(Group group) {
        this.items = group.items;
    }

    public List<GroupItem> getItems() {
        return items;
    }
}
