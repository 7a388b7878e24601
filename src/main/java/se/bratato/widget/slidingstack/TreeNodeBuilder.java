/*
 * Grows the tree: each call adds a child and returns it.
 */
package se.bratato.widget.slidingstack;

public interface TreeNodeBuilder {
    public abstract TreeNodeBuilder addChildWithDrawables(int id, String label, int icon, int tintedIcon);

    public abstract TreeNodeBuilder addChild(int id, String name);
}
