// Stand-in for the host's API: the users' drafts on the stand-in site.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.List;
import java.util.stream.Collectors;

import standin.Site;

public class DraftManager {
    private final Site site;

    public DraftManager(Site site) {
        this.site = site;
    }

    public Draft getDraft(long id) {
        return site.contents.get(id) instanceof Draft ? (Draft) site.contents.get(id) : null;
    }

    public List<Draft> findDraftsForUser(ConfluenceUser user) {
        return site.contents.values().stream()
                .filter(c -> c instanceof Draft && user != null && c.getCreator() != null
                        && c.getCreator().getName().equals(user.getName()))
                .map(c -> (Draft) c).collect(Collectors.toList());
    }

    public void removeDraft(Draft draft) {
        site.purge(draft);
    }
}
