// Stand-in for the host's API: finds the stand-in site's spaces through the REST-style API model.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.SpaceStatus;

import java.util.Arrays;
import java.util.List;

import standin.Site;

public class SpaceService {
    private final Site site;

    public SpaceService(Site site) {
        this.site = site;
    }

    public SpaceFinder find(Expansion... expansions) {
        // The expansions are ignored in this stub, so a found space carries only its key and name,
        // whereas the host's finder expands what they name.
        return new SpaceFinder();
    }

    /** Finds spaces by key; every space of the site is current. */
    public class SpaceFinder {
        private List<String> keys;
        private SpaceStatus status = SpaceStatus.CURRENT;

        private SpaceFinder() {
        }

        public SpaceFinder withKeys(String... keys) {
            this.keys = Arrays.asList(keys);
            return this;
        }

        public SpaceFinder withStatus(SpaceStatus status) {
            this.status = status;
            return this;
        }

        public Space fetchOrNull() {
            if (status != null && status != SpaceStatus.CURRENT) {
                return null;
            }
            for (com.atlassian.confluence.spaces.Space space : site.spaces.values()) {
                if (keys == null || keys.contains(space.getKey())) {
                    return Space.builder().key(space.getKey()).name(space.getName()).build();
                }
            }
            return null;
        }
    }
}
