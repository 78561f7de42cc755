// Stand-in for the host's API: a blog post, posted on its creation day.
package com.atlassian.confluence.pages;

import java.util.Date;

public class BlogPost extends AbstractPage {
    @Override
    public String getType() {
        return "blogpost";
    }

    public Date getPostingDate() {
        return getCreationDate();
    }
}
