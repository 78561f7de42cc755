// Stand-in for the host's API: a version of a content: its number, message and author.
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.people.User;

/**
 * Unlike the host's Version, this stub keeps no date for the edit: only the number, message,
 * author and minor-edit flag.
 */
public class Version {
    private final int number;
    private final String message;
    private final User by;
    private final boolean minorEdit;

    private Version(Builder builder) {
        this.number = builder.number;
        this.message = builder.message;
        this.by = builder.by;
        this.minorEdit = builder.minorEdit;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getNumber() {
        return number;
    }

    public String getMessage() {
        return message;
    }

    public User getBy() {
        return by;
    }

    public boolean isMinorEdit() {
        return minorEdit;
    }

    @Override
    public String toString() {
        return "v." + number;
    }

    public static class Builder {
        private int number;
        private String message;
        private User by;
        private boolean minorEdit;

        public Builder number(int number) {
            this.number = number;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder by(User by) {
            this.by = by;
            return this;
        }

        public Builder minorEdit(boolean minorEdit) {
            this.minorEdit = minorEdit;
            return this;
        }

        public Version build() {
            return new Version(this);
        }
    }
}
