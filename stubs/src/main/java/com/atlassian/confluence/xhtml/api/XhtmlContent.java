// Stand-in for the host's API: reads, rewrites and renders the storage format of the stand-in site.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Site;

/**
 * Storage format as DESIGN.md gives it: {@code <ac:structured-macro ac:name="N">} holding
 * {@code <ac:parameter ac:name="P">v</ac:parameter>}s and a rich-text or plain-text body. A
 * handler or replacer meets each macro before the macros nested in its body.
 */
public class XhtmlContent {
    private static final String OPEN = "<ac:structured-macro";
    private static final String CLOSE = "</ac:structured-macro>";
    private static final Pattern NAME = Pattern.compile("ac:name=\"([^\"]*)\"");
    /**
     * Parameters are found only in the form `<ac:parameter ac:name="P">`, with a double-quoted
     * name written right after the tag name. The host reads storage as XML, where a single-quoted
     * name or another attribute order is read too.
     */
    private static final Pattern PARAMETER = Pattern.compile("<ac:parameter ac:name=\"([^\"]*)\"\\s*>(.*?)</ac:parameter>", Pattern.DOTALL);
    private static final Pattern AC_LINK = Pattern.compile("<ac:link[^>]*>(.*?)</ac:link>", Pattern.DOTALL);

    private final Site site;
    private final Map<String, Macro> macros = new ConcurrentHashMap<>();

    public XhtmlContent(Site site) {
        this.site = site;
    }

    /** The host's macro registry: the plugin's xhtml-macro modules. */
    public void registerMacro(String name, Macro macro) {
        macros.put(name, macro);
    }

    public void handleMacroDefinitions(String storage, ConversionContext context, MacroDefinitionHandler handler) throws XhtmlException {
        for (Object part : split(storage)) {
            if (part instanceof MacroDefinition) {
                MacroDefinition macro = (MacroDefinition) part;
                handler.handle(macro);
                if (macro.getBodyText() != null && !macro.plainTextBody) {
                    handleMacroDefinitions(macro.getBodyText(), context, handler);
                }
            }
        }
    }

    public String replaceMacroDefinitionsWithString(String storage, ConversionContext context, MacroDefinitionReplacer replacer) throws XhtmlException {
        StringBuilder result = new StringBuilder();
        for (Object part : split(storage)) {
            if (part instanceof MacroDefinition) {
                MacroDefinition macro = (MacroDefinition) part;
                if (macro.getBodyText() != null && !macro.plainTextBody) {
                    MacroDefinition outer = new MacroDefinition(macro.getName(), macro.getParameters(),
                            replaceMacroDefinitionsWithString(macro.getBodyText(), context, replacer));
                    macro = outer;
                }
                result.append(replacer.replace(macro));
            } else {
                result.append(part);
            }
        }
        return result.toString();
    }

    public String convertMacroDefinitionToStorage(MacroDefinition macro, ConversionContext context) throws XhtmlException {
        StringBuilder storage = new StringBuilder(OPEN).append(" ac:name=\"").append(escape(macro.getName())).append("\">");
        for (Map.Entry<String, String> parameter : macro.getParameters().entrySet()) {
            storage.append("<ac:parameter ac:name=\"").append(escape(parameter.getKey())).append("\">")
                    .append(escape(parameter.getValue())).append("</ac:parameter>");
        }
        if (macro.getBodyText() != null) {
            storage.append(macro.plainTextBody
                    ? "<ac:plain-text-body><![CDATA[" + macro.getBodyText() + "]]></ac:plain-text-body>"
                    : "<ac:rich-text-body>" + macro.getBodyText() + "</ac:rich-text-body>");
        }
        return storage.append(CLOSE).toString();
    }

    /** HTML for the body: each registered macro executed in the context's output type, links made anchors. */
    public String convertStorageToView(String storage, ConversionContext context) throws XhtmlException {
        StringBuilder view = new StringBuilder();
        for (Object part : split(storage)) {
            if (part instanceof MacroDefinition) {
                view.append(renderMacro((MacroDefinition) part, context));
            } else {
                view.append(renderLinks((String) part, context));
            }
        }
        return view.toString();
    }

    private String renderMacro(MacroDefinition definition, ConversionContext context) throws XhtmlException {
        Macro macro = macros.get(definition.getName());
        String name = escape(definition.getName());
        // An unregistered macro is rendered here as a plain div marked unknown-macro, with its
        // body still shown inside. The host renders an unknown-macro error in its place instead.
        if (macro == null) {
            String body = definition.getBodyText() == null ? "" : definition.plainTextBody
                    ? "<pre>" + escape(definition.getBodyText()) + "</pre>" : convertStorageToView(definition.getBodyText(), context);
            return "<div class=\"macro unknown-macro\" data-macro-name=\"" + name + "\">" + body + "</div>";
        }
        String tag = macro.getOutputType() == Macro.OutputType.INLINE ? "span" : "div";
        String output;
        try {
            String body = definition.getBodyText();
            if (body != null && macro.getBodyType() == Macro.BodyType.RICH_TEXT) {
                body = convertStorageToView(body, context);
            }
            output = macro.execute(new LinkedHashMap<>(definition.getParameters()), body, context);
        } catch (MacroExecutionException | RuntimeException e) {
            output = "<span class=\"error\">Error rendering macro '" + name + "': " + escape(String.valueOf(e.getMessage())) + "</span>";
        }
        return "<" + tag + " class=\"macro\" data-macro-name=\"" + name + "\">" + output + "</" + tag + ">";
    }

    private String renderLinks(String text, ConversionContext context) {
        String spaceKey = context.getEntity() == null ? null : site.spaceKeyOf(context.getEntity());
        return replaceAll(AC_LINK, text, link -> {
            ContentEntityObject target = site.linkTarget(link.group(1), spaceKey);
            if (target == null) {
                return "<span class=\"unresolved-link\">" + escape(String.valueOf(site.linkTitle(link.group(1)))) + "</span>";
            }
            return "<a href=\"" + site.baseUrl() + target.getUrlPath() + "\">" + escape(target.getTitle()) + "</a>";
        });
    }

    static String replaceAll(Pattern pattern, String text, Function<Matcher, String> replacement) {
        Matcher matcher = pattern.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement.apply(matcher)));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /** The storage cut into text (String) and top-level macros (MacroDefinition). */
    private List<Object> split(String storage) throws XhtmlException {
        List<Object> parts = new ArrayList<>();
        int position = 0;
        while (true) {
            int start = storage.indexOf(OPEN, position);
            if (start < 0) {
                parts.add(storage.substring(position));
                return parts;
            }
            parts.add(storage.substring(position, start));
            int tagEnd = storage.indexOf('>', start);
            if (tagEnd < 0) {
                throw new XhtmlException("Unclosed macro tag at " + start);
            }
            String openTag = storage.substring(start, tagEnd + 1);
            Matcher name = NAME.matcher(openTag);
            String macroName = name.find() ? unescape(name.group(1)) : "";
            if (openTag.endsWith("/>")) {
                parts.add(new MacroDefinition(macroName, Map.of(), null));
                position = tagEnd + 1;
                continue;
            }
            int end = matchingClose(storage, tagEnd + 1);
            parts.add(parse(macroName, storage.substring(tagEnd + 1, end)));
            position = end + CLOSE.length();
        }
    }

    /**
     * Tags are found by plain text search, so a macro tag written inside a plain-text body's CDATA
     * still changes the nesting depth. The host, reading XML, treats CDATA content as text.
     */
    private static int matchingClose(String storage, int from) throws XhtmlException {
        int depth = 1;
        int position = from;
        while (true) {
            int open = storage.indexOf(OPEN, position);
            int close = storage.indexOf(CLOSE, position);
            if (close < 0) {
                throw new XhtmlException("Unclosed macro at " + from);
            }
            if (open >= 0 && open < close) {
                int tagEnd = storage.indexOf('>', open);
                if (storage.charAt(tagEnd - 1) != '/') {
                    depth++;
                }
                position = tagEnd + 1;
            } else if (--depth == 0) {
                return close;
            } else {
                position = close + CLOSE.length();
            }
        }
    }

    private static MacroDefinition parse(String name, String inner) {
        int rich = inner.indexOf("<ac:rich-text-body>");
        int plain = inner.indexOf("<ac:plain-text-body>");
        int bodyStart = rich >= 0 ? rich : plain >= 0 ? plain : inner.length();
        Map<String, String> parameters = new LinkedHashMap<>();
        Matcher parameter = PARAMETER.matcher(inner.substring(0, bodyStart));
        while (parameter.find()) {
            parameters.put(unescape(parameter.group(1)), unescape(parameter.group(2)));
        }
        String body = null;
        if (rich >= 0) {
            body = inner.substring(rich + "<ac:rich-text-body>".length(), Math.max(inner.lastIndexOf("</ac:rich-text-body>"), rich));
        } else if (plain >= 0) {
            body = inner.substring(plain + "<ac:plain-text-body>".length(), Math.max(inner.lastIndexOf("</ac:plain-text-body>"), plain))
                    .replace("<![CDATA[", "").replace("]]>", "");
        }
        MacroDefinition macro = new MacroDefinition(name, parameters, body);
        macro.plainTextBody = rich < 0 && plain >= 0;
        return macro;
    }

    public static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Only these five entity references are decoded, and any other numeric reference stays as
     * written. An XML reader, as used by the host, decodes every numeric character reference.
     */
    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }
}
