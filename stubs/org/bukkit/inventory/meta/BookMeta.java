// Stand-in for the Paper server API, written from what this plug-in calls.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;

/**
 * BookMeta is a class with a public constructor here, unlike Paper, where it is an interface.
 */
public class BookMeta extends ItemMeta {
    private Component title;
    private Component author;
    private List<Component> pages = new ArrayList<>();

    public BookMeta() {}

    public BookMeta title(Component title) { this.title = title; return this; }
    public Component title() { return title; }

    public BookMeta author(Component author) { this.author = author; return this; }
    public Component author() { return author; }

    /** Replaces every page; null means none. */
    public BookMeta pages(List<Component> pages) {
        this.pages = pages == null ? new ArrayList<>() : new ArrayList<>(pages);
        return this;
    }

    public List<Component> pages() { return new ArrayList<>(pages); }

    @Override
    public BookMeta clone() {
        BookMeta m = (BookMeta) super.clone();
        m.pages = pages();
        return m;
    }
}
