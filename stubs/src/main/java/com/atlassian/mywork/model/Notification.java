// Stand-in for the host's API: an in-app notification.
package com.atlassian.mywork.model;

public final class Notification {

    private final String application;
    private final String title;
    private final String itemTitle;
    private final String itemUrl;
    private final String description;
    private final String groupingId;

    public Notification(String application, String title, String itemTitle, String itemUrl, String description,
                        String groupingId) {
        this.application = application;
        this.title = title;
        this.itemTitle = itemTitle;
        this.itemUrl = itemUrl;
        this.description = description;
        this.groupingId = groupingId;
    }

    public String getApplication() {
        return application;
    }

    public String getTitle() {
        return title;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public String getItemUrl() {
        return itemUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getGroupingId() {
        return groupingId;
    }

    @Override
    public String toString() {
        return "Notification[" + application + ", " + title + ", " + itemUrl + ", group " + groupingId + "]";
    }
}
