// Stand-in for the host's API: likes kept on the stand-in site.
package com.atlassian.confluence.like;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.List;

import standin.Site;

public class LikeManager {
    private final Site site;

    public LikeManager(Site site) {
        this.site = site;
    }

    public List<Like> getLikes(ContentEntityObject content) {
        return new ArrayList<>(site.likes.getOrDefault(content, List.of()));
    }

    public int countLikes(ContentEntityObject content) {
        return getLikes(content).size();
    }

    /** A user likes a content once; a second like returns the first. */
    public Like addLike(ContentEntityObject content, User user) {
        List<Like> likes = site.likes.computeIfAbsent(content, c -> new ArrayList<>());
        for (Like like : likes) {
            if (like.getUsername().equals(user.getName())) {
                return like;
            }
        }
        Like like = new Like(user.getName(), content.getId());
        likes.add(like);
        return like;
    }
}
