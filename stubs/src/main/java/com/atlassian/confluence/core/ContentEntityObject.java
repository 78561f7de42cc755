// Stand-in for the host's API: a content of the site (page, blog post, comment, draft, attachment).
package com.atlassian.confluence.core;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class ContentEntityObject implements Labelable {
    private long id;
    private String title;
    private String body = "";
    private ConfluenceUser creator;
    private ConfluenceUser lastModifier;
    private Date creationDate = new Date();
    private Date lastModificationDate = new Date();
    private int version = 1;
    private String versionComment = "";
    private boolean deleted;
    private final List<Label> labels = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<ContentPermission> permissions = new ArrayList<>();

    /** The content type's name as the host names it: page, blogpost, comment, draft, attachment. */
    public abstract String getType();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdAsString() {
        return Long.toString(id);
    }

    /**
     * Gives this content's own id in this stub, whereas in the host an older version answers with
     * the id of its latest version.
     */
    public long getLatestVersionId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBodyAsString() {
        return body;
    }

    public void setBodyAsString(String body) {
        this.body = body == null ? "" : body;
    }

    public BodyContent getBodyContent() {
        return new BodyContent(body);
    }

    public void setBodyContent(BodyContent bodyContent) {
        setBodyAsString(bodyContent.getBody());
    }

    public ConfluenceUser getCreator() {
        return creator;
    }

    public void setCreator(ConfluenceUser creator) {
        this.creator = creator;
    }

    public ConfluenceUser getLastModifier() {
        return lastModifier;
    }

    public void setLastModifier(ConfluenceUser lastModifier) {
        this.lastModifier = lastModifier;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public void setLastModificationDate(Date lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getVersionComment() {
        return versionComment;
    }

    public void setVersionComment(String versionComment) {
        this.versionComment = versionComment;
    }

    public boolean isDraft() {
        return false;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public List<Label> getLabels() {
        return labels;
    }

    /** The live list: a comment removed from it no longer belongs to this content. */
    public List<Comment> getComments() {
        return comments;
    }

    public List<ContentPermission> getPermissions() {
        return permissions;
    }

    public void addPermission(ContentPermission permission) {
        permission.setOwner(this);
        permissions.add(permission);
    }

    public void removePermission(ContentPermission permission) {
        permissions.remove(permission);
    }

    public String getUrlPath() {
        return "/pages/viewpage.action?pageId=" + id;
    }

    public PageContext toPageContext() {
        return new PageContext(this);
    }

    /** The older way to remove a content: through the page manager. */
    public void remove(PageManager pageManager) {
        pageManager.removeContentEntity(this);
    }

    @Override
    public String toString() {
        return getType() + ": " + title + " v." + version + " (" + id + ")";
    }
}
