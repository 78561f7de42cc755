// The stand-in host's one in-memory site: users, groups, spaces and content that every stand-in service reads and changes.
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.like.Like;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.communardo.confluence.metadata.DataObject;
import com.communardo.confluence.metadata.MetadataField;
import com.communardo.confluence.metadata.MetadataSet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class Site {
    public static final String ADMINISTRATORS = "confluence-administrators";
    private static final Pattern LINK = Pattern.compile("<ri:(page|blog-post)\\s([^>]*?)/?>");
    private static final Pattern ATTRIBUTE = Pattern.compile("ri:([a-z-]+)=\"([^\"]*)\"");

    public final Map<String, ConfluenceUser> users = new LinkedHashMap<>();
    public final Map<String, Set<String>> groups = new LinkedHashMap<>();
    public final Map<String, Space> spaces = new LinkedHashMap<>();
    public final Map<Long, ContentEntityObject> contents = new ConcurrentSkipListMap<>();
    // Keyed by the content object itself: content not yet saved has no id.
    public final Map<ContentEntityObject, List<Like>> likes = new LinkedHashMap<>();
    public final Map<ContentEntityObject, List<Notification>> watches = new LinkedHashMap<>();
    public final Map<ContentEntityObject, List<MetadataSet>> metadataSets = new LinkedHashMap<>();
    public final Map<ContentEntityObject, Map<MetadataField, DataObject>> metadataValues = new LinkedHashMap<>();
    public final JSONObject settings;
    private final AtomicLong nextId = new AtomicLong(1000);

    public Site(JSONObject json) {
        settings = json.optJSONObject("settings", new JSONObject());
        for (Object o : json.getJSONArray("users")) {
            JSONObject user = (JSONObject) o;
            users.put(user.getString("name"), new ConfluenceUser(user.getString("name"),
                    user.optString("fullName", user.getString("name")), user.optString("email", "")));
        }
        JSONObject groupsJson = json.getJSONObject("groups");
        for (String group : groupsJson.keySet()) {
            groups.put(group, new LinkedHashSet<>(strings(groupsJson.getJSONArray(group))));
        }
        for (Object o : json.getJSONArray("spaces")) {
            JSONObject space = (JSONObject) o;
            spaces.put(space.getString("key"), new Space(space.getString("key"), space.getString("name")));
        }
        for (Object o : json.getJSONArray("content")) {
            load((JSONObject) o);
        }
        for (Object o : json.getJSONArray("spaces")) {
            JSONObject space = (JSONObject) o;
            spaces.get(space.getString("key")).setHomePage(find(Page.class, space.getString("key"), space.getString("home"), null));
        }
    }

    public static Site load(Path file) throws IOException {
        return new Site(new JSONObject(Files.readString(file)));
    }

    public String baseUrl() {
        return settings.optString("baseUrl", "http://localhost:8090");
    }

    public boolean readOnly() {
        return settings.optBoolean("readOnly", false);
    }

    private void load(JSONObject json) {
        String type = json.getString("type");
        ContentEntityObject content;
        if (type.equals("page")) {
            Page page = new Page();
            if (json.has("parent")) {
                Page parent = find(Page.class, json.getString("space"), json.getString("parent"), null);
                page.setParentPage(parent);
                parent.addChild(page);
            }
            content = page;
        } else if (type.equals("blogpost")) {
            content = new BlogPost();
        } else {
            Draft draft = new Draft();
            draft.setDraftSpaceKey(json.getString("space"));
            content = draft;
        }
        if (content instanceof AbstractPage) {
            ((AbstractPage) content).setSpace(spaces.get(json.getString("space")));
        }
        content.setTitle(json.getString("title"));
        content.setBodyAsString(json.optString("body", ""));
        content.setCreator(users.get(json.getString("creator")));
        content.setLastModifier(content.getCreator());
        content.setCreationDate(Date.from(Instant.parse(json.optString("created", Instant.now().toString()))));
        add(content);
        for (String label : strings(json.optJSONArray("labels"))) {
            content.getLabels().add(new Label(label));
        }
        for (Object o : json.optJSONArray("comments", new JSONArray())) {
            JSONObject commentJson = (JSONObject) o;
            Comment comment = new Comment();
            comment.setCreator(users.get(commentJson.getString("creator")));
            comment.setBodyAsString(commentJson.getString("body"));
            comment.setTitle("Re: " + content.getTitle());
            comment.setContainer(content);
            add(comment);
        }
        for (String fileName : strings(json.optJSONArray("attachments"))) {
            Attachment attachment = new Attachment();
            attachment.setFileName(fileName);
            attachment.setCreator(content.getCreator());
            attachment.setContainer(content);
            add(attachment);
        }
        for (String user : strings(json.optJSONArray("likes"))) {
            likes.computeIfAbsent(content, c -> new ArrayList<>()).add(new Like(user, content.getId()));
        }
        for (String user : strings(json.optJSONArray("watchers"))) {
            watches.computeIfAbsent(content, c -> new ArrayList<>()).add(new Notification(users.get(user), content));
        }
        JSONObject restrictions = json.optJSONObject("restrictions", new JSONObject());
        for (String permissionType : restrictions.keySet()) {
            JSONObject holders = restrictions.getJSONObject(permissionType);
            for (String user : strings(holders.optJSONArray("users"))) {
                content.addPermission(ContentPermission.createUserPermission(permissionType, users.get(user)));
            }
            for (String group : strings(holders.optJSONArray("groups"))) {
                content.addPermission(ContentPermission.createGroupPermission(permissionType, group));
            }
        }
        JSONObject metadata = json.optJSONObject("metadata", new JSONObject());
        for (String setName : metadata.keySet()) {
            JSONObject fields = metadata.getJSONObject(setName);
            MetadataSet set = new MetadataSet(setName, fields.keySet().stream().map(MetadataField::new).collect(Collectors.toList()));
            metadataSets.computeIfAbsent(content, c -> new ArrayList<>()).add(set);
            for (MetadataField field : set.getMetadataFields()) {
                metadataValues.computeIfAbsent(content, c -> new LinkedHashMap<>()).put(field, new DataObject(fields.getString(field.getKey())));
            }
        }
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            array.forEach(o -> list.add((String) o));
        }
        return list;
    }

    /** Gives new content the next id and keeps it. */
    public void add(ContentEntityObject content) {
        if (content.getId() == 0) {
            content.setId(nextId.incrementAndGet());
        }
        contents.put(content.getId(), content);
    }

    /** Removes the content for good, with the comments and attachments it still holds. */
    public void purge(ContentEntityObject content) {
        contents.remove(content.getId());
        for (Comment comment : content.getComments()) {
            contents.remove(comment.getId());
        }
        contents.values().removeIf(c -> c instanceof Attachment && ((Attachment) c).getContainer() == content);
        likes.remove(content);
        watches.remove(content);
        metadataSets.remove(content);
        metadataValues.remove(content);
    }

    /** The content of that id unless it is in the trash. */
    public ContentEntityObject current(long id) {
        ContentEntityObject content = contents.get(id);
        return content == null || content.isDeleted() ? null : content;
    }

    /** A current page or blog post of that title in the space; for blog posts, posted on the day given. */
    public <T extends ContentEntityObject> T find(Class<T> type, String spaceKey, String title, Date day) {
        return findPosted(type, spaceKey, title, day == null ? null : postingDay(day));
    }

    private <T extends ContentEntityObject> T findPosted(Class<T> type, String spaceKey, String title, String postingDay) {
        for (ContentEntityObject content : contents.values()) {
            if (type.isInstance(content) && !content.isDeleted() && content.getTitle().equals(title)
                    && spaceKey != null && spaceKey.equals(spaceKeyOf(content))
                    && (postingDay == null || postingDay(content.getCreationDate()).equals(postingDay))) {
                return type.cast(content);
            }
        }
        return null;
    }

    private static String postingDay(Date date) {
        return new SimpleDateFormat("yyyy/MM/dd").format(date);
    }

    public String spaceKeyOf(ContentEntityObject content) {
        if (content instanceof AbstractPage) {
            return ((AbstractPage) content).getSpaceKey();
        }
        if (content instanceof Draft) {
            return ((Draft) content).getDraftSpaceKey();
        }
        if (content instanceof Comment) {
            return spaceKeyOf(((Comment) content).getContainer());
        }
        if (content instanceof Attachment) {
            return spaceKeyOf(((Attachment) content).getContainer());
        }
        return null;
    }

    /** The current pages and blog posts that the content's body links to, one per link. */
    public List<ContentEntityObject> linkTargets(ContentEntityObject source) {
        List<ContentEntityObject> targets = new ArrayList<>();
        Matcher link = LINK.matcher(source.getBodyAsString());
        while (link.find()) {
            ContentEntityObject target = linkTarget(link.group(), spaceKeyOf(source));
            if (target != null) {
                targets.add(target);
            }
        }
        return targets;
    }

    /** The current page or blog post that the first ri:page or ri:blog-post element in the text names. */
    public ContentEntityObject linkTarget(String text, String defaultSpaceKey) {
        Matcher link = LINK.matcher(text);
        if (!link.find()) {
            return null;
        }
        Map<String, String> attributes = attributes(link.group(2));
        String spaceKey = attributes.getOrDefault("space-key", defaultSpaceKey);
        String title = attributes.get("content-title");
        if (link.group(1).equals("page")) {
            return find(Page.class, spaceKey, title, null);
        }
        return findPosted(BlogPost.class, spaceKey, title, attributes.get("posting-day"));
    }

    /** The title that the first link element in the text names. */
    public String linkTitle(String text) {
        Matcher link = LINK.matcher(text);
        return link.find() ? attributes(link.group(2)).get("content-title") : null;
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> attributes = new LinkedHashMap<>();
        Matcher attribute = ATTRIBUTE.matcher(text);
        while (attribute.find()) {
            attributes.put(attribute.group(1), attribute.group(2));
        }
        return attributes;
    }

    public List<String> groupNamesOf(String userName) {
        return groups.entrySet().stream().filter(e -> e.getValue().contains(userName))
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    public boolean isAdministrator(String userName) {
        return groupNamesOf(userName).contains(ADMINISTRATORS);
    }

    /** Whether the user or one of the user's groups holds a restriction of that type. */
    public boolean isListed(ContentEntityObject content, String userName, String type) {
        List<String> userGroups = groupNamesOf(userName);
        return content.getPermissions().stream().filter(p -> p.getType().equalsIgnoreCase(type))
                .anyMatch(p -> p.isUserPermission() ? p.getUserSubject().getName().equals(userName)
                        : userGroups.contains(p.getGroupName()));
    }

    /** Allowed when the content has no restriction of that type, or when the user is listed in one. */
    public boolean isAllowed(ContentEntityObject content, String userName, String type) {
        // This check looks only at restrictions set on the content itself, unlike Confluence,
        // where view restrictions on a parent page also hide its child pages.
        return content.getPermissions().stream().noneMatch(p -> p.getType().equalsIgnoreCase(type))
                || isListed(content, userName, type);
    }
}
