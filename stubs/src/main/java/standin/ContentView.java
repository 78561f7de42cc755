// The stand-in host's content view: a content as the host would show it, with the plugin's macros and menu items.
package standin;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.like.Like;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.ModuleDescriptor;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ContentView extends HttpServlet {
    private final Host host;

    ContentView(Host host) {
        this.host = host;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String id = request.getParameter(request.getParameter("draftId") != null ? "draftId" : "pageId");
        ContentEntityObject content = id == null || !id.matches("\\d+") ? null : host.site.current(Long.parseLong(id));
        // Unlike Confluence, this view checks no space permission or page restriction: any content
        // found is shown, even to an anonymous caller.
        if (content == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No such content");
            return;
        }
        PageContext pageContext = new PageContext(content);
        if (request.getParameter("outputType") != null) {
            pageContext.setOutputType(request.getParameter("outputType"));
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(content.getTitle())).append("</title></head><body>");
        html.append("<h1>").append(escape(content.getTitle())).append("</h1><dl>");
        item(html, "Type", content.getType());
        item(html, "Space", host.site.spaceKeyOf(content));
        item(html, "Creator", String.valueOf(content.getCreator()));
        item(html, "Created", content.getCreationDate().toString());
        item(html, "Version", content.getVersion() + " " + content.getVersionComment());
        if (content instanceof Page && ((Page) content).getParent() != null) {
            item(html, "Parent", ((Page) content).getParent().getTitle());
        }
        html.append("</dl><ul class=\"menu\">");
        // Every web item whose condition passes is listed here, whatever its section, while
        // Confluence shows each item only in the location its section names.
        for (ModuleDescriptor webItem : host.visibleWebItems(content, AuthenticatedUserThreadLocal.get())) {
            html.append("<li class=\"web-item\" id=\"").append(webItem.getKey()).append("\">")
                    .append(escape(host.getText(webItem.getAttributes().get("label")))).append("</li>");
        }
        html.append("</ul><div class=\"body\">").append(render(content.getBodyAsString(), pageContext)).append("</div>");
        section(html, "Labels", content.getLabels().stream().map(Label::getName).collect(Collectors.toList()));
        section(html, "Comments", content.getComments().stream()
                .map(c -> escape(String.valueOf(c.getCreator())) + ": " + render(c.getBodyAsString(), new PageContext(c)))
                .collect(Collectors.toList()));
        section(html, "Attachments", host.site.contents.values().stream()
                .filter(c -> c instanceof Attachment && ((Attachment) c).getContainer() == content)
                .map(c -> escape(((Attachment) c).getFileName())).collect(Collectors.toList()));
        section(html, "Likes", host.site.likes.getOrDefault(content, List.of()).stream()
                .map(Like::getUsername).collect(Collectors.toList()));
        section(html, "Watchers", host.site.watches.getOrDefault(content, List.of()).stream()
                .map(n -> n.getReceiver().getName()).collect(Collectors.toList()));
        section(html, "Restrictions", content.getPermissions().stream().map(ContentPermission::toString).collect(Collectors.toList()));
        section(html, "Metadata", host.site.metadataValues.getOrDefault(content, Map.of()).entrySet().stream()
                .map(e -> e.getKey().getKey() + " = " + e.getValue().getValue()).collect(Collectors.toList()));
        html.append("</body></html>");
        response.setContentType("text/html; charset=UTF-8");
        response.getWriter().write(html.toString());
    }

    private String render(String storage, PageContext pageContext) {
        try {
            return host.context.getBean(XhtmlContent.class).convertStorageToView(storage, new DefaultConversionContext(pageContext));
        } catch (Exception e) {
            return "<p class=\"error\">" + escape(e.getMessage()) + "</p>";
        }
    }

    private static void item(StringBuilder html, String name, String value) {
        html.append("<dt>").append(name).append("</dt><dd>").append(escape(value)).append("</dd>");
    }

    private static void section(StringBuilder html, String name, List<String> entries) {
        html.append("<h2>").append(name).append("</h2><ul class=\"").append(name.toLowerCase()).append("\">");
        entries.forEach(entry -> html.append("<li>").append(entry).append("</li>"));
        html.append("</ul>");
    }

    private static String escape(String text) {
        return XhtmlContent.escape(String.valueOf(text));
    }
}
