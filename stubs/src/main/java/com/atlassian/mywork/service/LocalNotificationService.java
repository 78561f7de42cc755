// Stand-in for the host's API: the in-app notification service, keeping each user's notifications.
package com.atlassian.mywork.service;

import com.atlassian.mywork.model.Notification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps notifications only in memory, so they vanish when the process stops, while the real
 * service stores them persistently.
 */
public class LocalNotificationService {

    private static final Logger LOG = LoggerFactory.getLogger(LocalNotificationService.class);

    private final Map<String, List<Notification>> notificationsByUser = new ConcurrentHashMap<>();

    /**
     * Stores the notification for the user. One with the same application, grouping id and item URL
     * replaces the earlier one; any other is added.
     */
    public Future<Notification> createOrUpdate(String username, Notification notification) {
        if (username == null || username.isEmpty()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("A notification needs a username"));
        }
        if (notification == null) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("No notification given"));
        }
        List<Notification> notifications = notificationsByUser.computeIfAbsent(username, user -> new ArrayList<>());
        synchronized (notifications) {
            notifications.removeIf(existing -> sameItem(existing, notification));
            notifications.add(notification);
        }
        LOG.info("Notification for {}: {}", username, notification);
        return CompletableFuture.completedFuture(notification);
    }

    /** The user's notifications, oldest first. */
    public List<Notification> getNotifications(String username) {
        List<Notification> notifications = notificationsByUser.get(username);
        if (notifications == null) {
            return new ArrayList<>();
        }
        synchronized (notifications) {
            return new ArrayList<>(notifications);
        }
    }

    private static boolean sameItem(Notification a, Notification b) {
        return Objects.equals(a.getApplication(), b.getApplication())
                && Objects.equals(a.getGroupingId(), b.getGroupingId())
                && Objects.equals(a.getItemUrl(), b.getItemUrl());
    }
}
