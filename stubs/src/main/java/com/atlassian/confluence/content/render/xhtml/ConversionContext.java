// Stand-in for the host's API: the context a storage body is converted in.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;

public interface ConversionContext {
    String getOutputType();

    PageContext getPageContext();

    ContentEntityObject getEntity();
}
