// Stand-in for the host's API: a conversion context built on a render context.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;

public class DefaultConversionContext implements ConversionContext {
    private final RenderContext renderContext;

    public DefaultConversionContext(RenderContext renderContext) {
        this.renderContext = renderContext;
    }

    @Override
    public String getOutputType() {
        return renderContext.getOutputType();
    }

    /** The page context, or one for no content when the render context is a plain one. */
    @Override
    public PageContext getPageContext() {
        if (renderContext instanceof PageContext) {
            return (PageContext) renderContext;
        }
        PageContext pageContext = new PageContext(null);
        pageContext.setOutputType(renderContext.getOutputType());
        return pageContext;
    }

    @Override
    public ContentEntityObject getEntity() {
        return getPageContext().getEntity();
    }
}
