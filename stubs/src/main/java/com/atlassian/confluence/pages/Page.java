// Stand-in for the host's API: a page, with its parent and children.
package com.atlassian.confluence.pages;

import java.util.ArrayList;
import java.util.List;

public class Page extends AbstractPage {
    private Page parent;
    private final List<Page> children = new ArrayList<>();

    @Override
    public String getType() {
        return "page";
    }

    public Page getParent() {
        return parent;
    }

    public void setParentPage(Page parent) {
        this.parent = parent;
    }

    public void addChild(Page child) {
        if (!children.contains(child)) {
            children.add(child);
        }
    }

    public void removeChild(Page child) {
        children.remove(child);
    }

    /** A copy, so callers may change the tree while they walk it. */
    public List<Page> getChildren() {
        return new ArrayList<>(children);
    }

    public boolean isHomePage() {
        return getSpace() != null && getSpace().getHomePage() == this;
    }
}
