// Stand-in for the host's API: content watches kept on the stand-in site.
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.ArrayList;
import java.util.List;

import standin.Site;

public class NotificationManager {
    private final Site site;

    public NotificationManager(Site site) {
        this.site = site;
    }

    public List<Notification> getNotificationsByContent(ContentEntityObject content) {
        return new ArrayList<>(site.watches.getOrDefault(content, List.of()));
    }

    public Notification addContentNotification(ConfluenceUser receiver, ContentEntityObject content) {
        List<Notification> watches = site.watches.computeIfAbsent(content, c -> new ArrayList<>());
        for (Notification watch : watches) {
            if (watch.getReceiver().equals(receiver)) {
                return watch;
            }
        }
        Notification watch = new Notification(receiver, content);
        watches.add(watch);
        return watch;
    }
}
