/*
 * Gives Velocity templates helpers for rendering storage-format markup, looking up content, URLs
 * and labels through ContentManager, and formatting money, dates and numbers. Methods marked
 * HtmlSafe return markup that the template outputs without escaping. Several methods turn failures
 * into an empty string, while getLabels and the number parsers let exceptions through.
 */
package net.syrolix.common;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.Label;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class VelocityHelper {

    private final XhtmlContent xhtmlContent_m;
    private final Logger logger_m = LoggerFactory.getLogger(getClass().getName());
    private final String DATETIME_FORMAT = "d/M/yyyy";
    private final SimpleDateFormat dateFormat_m = new SimpleDateFormat(DATETIME_FORMAT);
    /**
     * Shared formatter instances; yyyyMMdd gives a zero-padded key whose text order matches date
     * order.
     */
    private final SimpleDateFormat sortFormat_m = new SimpleDateFormat("yyyyMMdd");

  @Autowired
  public VelocityHelper(@ComponentImport XhtmlContent xhtmlContent) {
    xhtmlContent_m = xhtmlContent;
  }

  @HtmlSafe
  public String convertStorageToView( String storage, Long pageId ) {
    String view = "";
    // A fresh conversion context is made on each call; if conversion fails, the method returns the
    // empty string.
    final ConversionContext cc = new DefaultConversionContext(new RenderContext());

    try {
      logger_m.info(storage);
      view = xhtmlContent_m.convertStorageToView(storage, cc);
      logger_m.info(view);
    } catch (Exception e) {
      logger_m.error(e.getMessage());
    }
    return view;
  }

  public Content getById( Long contentId ) { return ContentManager.getContentById(contentId); }

  public String getUrl( Content content ) { return ContentManager.getUrlPath(content); }

  public List<Label> getLabels( Content content ) {
    // Copied into a new LinkedList so the template gets its own modifiable list; a null from
    // ContentManager throws NullPointerException here.
    return new LinkedList<>(Objects.requireNonNull(ContentManager.getLabels(content)));
  }
  public String getLabelName(Label label ) {
    // Only labels whose prefix is global, in any letter case, give their name; all others give
    // null.
    if( label.getPrefix().equalsIgnoreCase("global")) return label.getLabel();
    return null;
  }

  public String displayCurrency( Double money ) {
    try {
      // Uses the currency format of the JVM's default locale; a null amount or any other
      // formatting error gives an empty string.
      NumberFormat formatter = NumberFormat.getCurrencyInstance();
      return formatter.format(money);
    } catch( Exception e ) {
      return "";
    }
  }
  @HtmlSafe
  public String displayDate( Date date ) {
      try {
          // The hidden span holds the yyyyMMdd key both as data-sort and as text, so sorted tables
          // order dates correctly, while the visible span shows day/month/year without leading
          // zeros.
          return String.format("<span data-sort=\"%s\" style=\"display:none\">%s</span><span>%s</span>",
                  sortFormat_m.format(date),
                  sortFormat_m.format(date),
                  dateFormat_m.format(date));
      } catch (Exception e) {
          return "";
      }
  }
  /**
   * toInteger and toLong throw NumberFormatException for text that is not a whole number in range,
   * and nothing here catches it.
   */
  public Integer toInteger(String value) {
      return Integer.valueOf(value);
  }
  public Long toLong(String value) {
      return Long.valueOf(value);
  }

}
