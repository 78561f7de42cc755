// Stand-in for the host's API: how a save treats events, autowatch and notifications.
package com.atlassian.confluence.core;

public class DefaultSaveContext {
    private final boolean suppressEvents;
    private final boolean suppressAutowatch;
    private final boolean suppressNotifications;

    private DefaultSaveContext(Builder builder) {
        suppressEvents = builder.suppressEvents;
        suppressAutowatch = builder.suppressAutowatch;
        suppressNotifications = builder.suppressNotifications;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isSuppressEvents() {
        return suppressEvents;
    }

    public boolean isSuppressAutowatch() {
        return suppressAutowatch;
    }

    public boolean isSuppressNotifications() {
        return suppressNotifications;
    }

    public static class Builder {
        private boolean suppressEvents;
        private boolean suppressAutowatch;
        private boolean suppressNotifications;

        public Builder suppressEvents(boolean value) {
            suppressEvents = value;
            return this;
        }

        public Builder suppressAutowatch(boolean value) {
            suppressAutowatch = value;
            return this;
        }

        public Builder suppressNotifications(boolean value) {
            suppressNotifications = value;
            return this;
        }

        public DefaultSaveContext build() {
            return new DefaultSaveContext(this);
        }
    }
}
