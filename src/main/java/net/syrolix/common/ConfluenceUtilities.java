/*
 * Groups small helpers the plugin shares (logging level, stack trace text, read-only check,
 * warning HTML) with link rewriting in storage bodies. Rewriting runs in updateOutgoingLinks:
 * link_m finds each page or blog-post resource element, attribute_m splits its attributes,
 * isLinkTo decides whether the element points at the old content, and linkTo writes the
 * replacement element.
 */
package net.syrolix.common;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfluenceUtilities {

  // Held here so the logging backend keeps the level set on it.
  private static final java.util.logging.Logger pluginLogger_m = java.util.logging.Logger.getLogger("net.syrolix");
  /**
   * Group 1 is the resource kind, page or blog-post; group 2 is the attribute text before an
   * optional self-closing slash, matched lazily so it stops at the first >.
   */
  private static final Pattern link_m = Pattern.compile("<ri:(page|blog-post)\\s([^>]*?)/?>");
  /**
   * Each ri: attribute with a double-quoted value; a value holds no double quote.
   */
  private static final Pattern attribute_m = Pattern.compile("ri:([a-z-]+)=\"([^\"]*)\"");
  private final AccessModeService accessModeService_m;
  private final Logger logger_m = LoggerFactory.getLogger(getClass().getName());

  @Autowired
  public ConfluenceUtilities(@ComponentImport AccessModeService accessModeService) {
    accessModeService_m = accessModeService;
  }

  /**
   * Turns INFO logging on for the plugin's loggers in the host's logging backend.
   */
  public static void enableLogging() {
    pluginLogger_m.setLevel(Level.INFO);
  }

  /**
   * printStackTrace writes the full trace, causes included, into the StringWriter, whose text is
   * returned.
   */
  public static String getStackTrace(Throwable throwable) {
    StringWriter trace = new StringWriter();
    throwable.printStackTrace(new PrintWriter(trace));
    return trace.toString();
  }

  public boolean isConfluenceReadOnly() {
    return accessModeService_m.isReadOnlyAccessModeEnabled();
  }

  /**
   * HTML of a warning box with the title and message.
   */
  public String warningMessage(String title, String message, ConversionContext conversionContext) {
    return "<div class=\"aui-message aui-message-warning\"><p class=\"title\"><strong>" + StringUtil.htmlEscape(title)
            + "</strong></p><p>" + StringUtil.htmlEscape(message) + "</p></div>";
  }

  /**
   * Returns the content's storage body with every link to "from" pointing at "to" instead, as a
   * page or a blog post link as "to" is. A link that named a space keeps naming one, and a link
   * to another space than the content's names the space of "to".
   */
  public String updateOutgoingLinks(ContentEntityObject content, ContentEntityObject from, ContentEntityObject to) {
    // Links without a space key are read as pointing into this space; for a comment that is its
    // container's space.
    String contentSpaceKey = spaceKeyOf(content);
    Matcher link = link_m.matcher(content.getBodyAsString());
    StringBuilder body = new StringBuilder();
    // appendReplacement runs only for links that change; skipped links stay in place because the
    // append position moves only on a replacement, and appendTail then copies everything after the
    // last one.
    while (link.find()) {
      Map<String, String> attributes = new LinkedHashMap<>();
      Matcher attribute = attribute_m.matcher(link.group(2));
      while (attribute.find()) {
        attributes.put(attribute.group(1), attribute.group(2));
      }
      String spaceKey = attributes.getOrDefault("space-key", contentSpaceKey);
      if (isLinkTo(link.group(1), attributes, spaceKey, from)) {
        // Example: content in DOC linking to a DOC page without space-key gets a plain page link
        // if the new target is also in DOC, but gains the target's space-key if it is in another
        // space.
        boolean withSpace = attributes.containsKey("space-key") || !spaceKeyOf(to).equals(contentSpaceKey);
        // quoteReplacement keeps a $ or backslash in a title from being read as a group reference.
        link.appendReplacement(body, Matcher.quoteReplacement(linkTo(to, withSpace)));
        logger_m.info("Link to {} now points at {}", from.getTitle(), to.getTitle());
      }
    }
    link.appendTail(body);
    return body.toString();
  }

  private boolean isLinkTo(String kind, Map<String, String> attributes, String spaceKey, ContentEntityObject target) {
    String title = attributes.get("content-title");
    // The title may appear raw or HTML-escaped, so a title with an ampersand matches whether the
    // link wrote & or &amp;.
    if (!spaceKeyOf(target).equals(spaceKey) || title == null
            || !(title.equals(target.getTitle()) || title.equals(StringUtil.htmlEscape(target.getTitle())))) {
      return false;
    }
    if (target instanceof BlogPost) {
      // A blog post link must also carry the post's creation day as yyyy/MM/dd to match.
      return kind.equals("blog-post") && postingDay(target).equals(attributes.get("posting-day"));
    }
    // Any other target matches only a page link, and only if it is a Page.
    return kind.equals("page") && target instanceof Page;
  }

  private String linkTo(ContentEntityObject target, boolean withSpace) {
    String space = withSpace ? " ri:space-key=\"" + StringUtil.htmlEscape(spaceKeyOf(target)) + "\"" : "";
    String title = StringUtil.htmlEscape(target.getTitle());
    if (target instanceof BlogPost) {
      return "<ri:blog-post ri:content-title=\"" + title + "\"" + space + " ri:posting-day=\"" + postingDay(target) + "\"/>";
    }
    return "<ri:page ri:content-title=\"" + title + "\"" + space + "/>";
  }

  private static String postingDay(ContentEntityObject blog) {
    // A new formatter per call, in the default time zone; the same string is used both to match
    // and to write links.
    return new SimpleDateFormat("yyyy/MM/dd").format(blog.getCreationDate());
  }

  private static String spaceKeyOf(ContentEntityObject content) {
    if (content instanceof Comment) {
      return spaceKeyOf(((Comment) content).getContainer());
    }
    // Pages and blog posts report their own space key.
    return content instanceof AbstractPage ? ((AbstractPage) content).getSpaceKey() : "";
  }
}
