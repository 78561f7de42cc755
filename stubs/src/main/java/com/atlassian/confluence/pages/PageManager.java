// Stand-in for the host's API: finds, saves and removes pages and blog posts of the stand-in site.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.Modification;

import java.util.Calendar;
import java.util.Date;

import standin.Site;

public class PageManager {
    private final Site site;

    public PageManager(Site site) {
        this.site = site;
    }

    /** A current page or blog post; drafts, comments and attachments are not found here. */
    public AbstractPage getById(long id) {
        ContentEntityObject content = site.current(id);
        return content instanceof AbstractPage ? (AbstractPage) content : null;
    }

    public Page getPage(long id) {
        ContentEntityObject content = site.current(id);
        return content instanceof Page ? (Page) content : null;
    }

    public Page getPage(String spaceKey, String title) {
        return site.find(Page.class, spaceKey, title, null);
    }

    public BlogPost getBlogPost(long id) {
        ContentEntityObject content = site.current(id);
        return content instanceof BlogPost ? (BlogPost) content : null;
    }

    /** The blog post of that title posted in the space on the calendar's day. */
    public BlogPost getBlogPost(String spaceKey, String title, Calendar day) {
        return site.find(BlogPost.class, spaceKey, title, day.getTime());
    }

    /** Saves a new content (it gets the next id) or the current state of a known one. */
    public void saveContentEntity(ContentEntityObject content, DefaultSaveContext saveContext) {
        if (content instanceof AbstractPage && content.getId() == 0
                && site.find(content.getClass(), ((AbstractPage) content).getSpaceKey(), content.getTitle(),
                content instanceof BlogPost ? content.getCreationDate() : null) != null) {
            throw new DuplicateDataRuntimeException("A " + content.getType() + " titled " + content.getTitle() + " exists");
        }
        content.setLastModificationDate(new Date());
        site.add(content);
    }

    public <T extends ContentEntityObject> void saveNewVersion(T content, Modification<T> modification) {
        modification.modify(content);
        content.setVersion(content.getVersion() + 1);
        content.setLastModificationDate(new Date());
    }

    /** Moves the content to the space's trash; a page's children move up to its parent. */
    public void removeContentEntity(ContentEntityObject content) {
        content.setDeleted(true);
        if (content instanceof Page) {
            Page page = (Page) content;
            for (Page child : page.getChildren()) {
                child.setParentPage(page.getParent());
                if (page.getParent() != null) {
                    page.getParent().addChild(child);
                }
            }
            if (page.getParent() != null) {
                page.getParent().removeChild(page);
            }
        }
    }
}
