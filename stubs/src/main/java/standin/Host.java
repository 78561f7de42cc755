// The stand-in host: loads the plugin from the classpath, wires it as the host would, and serves it over HTTP on this machine.
package standin;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.content.AttachmentService;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.like.LikeManager;
import com.atlassian.confluence.links.LinkManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.DraftManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.TrashManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.api.DynamicWebInterfaceManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.UserManager;
import com.communardo.confluence.metadata.service.MetadataManager;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.felix.framework.Felix;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.osgi.context.support.BundleContextAwareProcessor;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Host {
    private static final Logger logger = Logger.getLogger(Host.class.getName());

    public final Site site;
    public final Plugin plugin;
    public final GenericApplicationContext context;
    public final int port;
    private final Felix felix;
    private final Server server;
    private final Map<ModuleDescriptor, Condition> webItems = new LinkedHashMap<>();

    /** Usage: Host [port] [site file]; defaults 8090 and stubs/site.json. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path siteFile = Path.of(args.length > 1 ? args[1] : "stubs/site.json");
        Host host = start(port, siteFile, null);
        System.out.println("Stand-in host serving " + host.plugin.getName() + " at http://localhost:" + host.port + "/");
        host.server.join();
    }

    /**
     * Starts the host on the port (0 picks a free one) with the site file. Without a licence
     * manager the host's own answers that no licence is installed.
     */
    public static Host start(int port, Path siteFile, PluginLicenseManager licenseManager) throws Exception {
        return new Host(port == 0 ? freePort() : port, Site.load(siteFile), licenseManager);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private Host(int port, Site site, PluginLicenseManager licenseManager) throws Exception {
        Logger.getLogger("").setLevel(Level.WARNING);
        this.port = port;
        this.site = site;
        site.settings.put("baseUrl", "http://localhost:" + port);

        // 1. The plugin's descriptor.
        Element descriptor;
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        Element info = child(descriptor, "plugin-info");
        Map<String, String> parameters = new LinkedHashMap<>();
        for (Element param : children(info, "param")) {
            parameters.put(param.getAttribute("name"), param.getTextContent().trim());
        }
        plugin = new Plugin(descriptor.getAttribute("key"), descriptor.getAttribute("name"),
                new PluginInformation(text(info, "version"), parameters));
        Properties texts = new Properties();
        for (Element resource : children(descriptor, "resource")) {
            if (resource.getAttribute("type").equals("i18n")) {
                try (InputStream in = Host.class.getClassLoader().getResourceAsStream(resource.getAttribute("location") + ".properties")) {
                    texts.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
        }
        for (Element module : children(descriptor, null)) {
            if (!module.getTagName().equals("plugin-info") && !module.getTagName().equals("resource")) {
                Map<String, String> attributes = new LinkedHashMap<>();
                for (int i = 0; i < module.getAttributes().getLength(); i++) {
                    attributes.put(module.getAttributes().item(i).getNodeName(), module.getAttributes().item(i).getNodeValue());
                }
                // Each child tag gives one attribute, so of repeated elements, such as several
                // url-pattern entries, only the last one is kept, while Confluence maps a servlet
                // to every url-pattern it lists.
                for (Element part : children(module, null)) {
                    attributes.put(part.getTagName(), part.hasAttribute("key") ? part.getAttribute("key")
                            : part.hasAttribute("class") ? part.getAttribute("class") : part.getTextContent().trim());
                }
                plugin.getModuleDescriptors().add(new ModuleDescriptor(plugin, module.getTagName(), module.getAttribute("key"), attributes));
            }
        }

        // 2. An OSGi framework, whose registry holds the optional services the plugin tracks.
        Map<String, Object> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("standin-felix").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        felix = new Felix(config);
        felix.start();
        BundleContext bundleContext = felix.getBundleContext();
        MetadataManager metadataManager = new MetadataManager(site);
        LocalNotificationService localNotificationService = new LocalNotificationService();
        bundleContext.registerService(MetadataManager.class.getName(), metadataManager, null);
        bundleContext.registerService(LocalNotificationService.class.getName(), localNotificationService, null);

        // 3. The host's services as beans, then the plugin's components.
        XhtmlContent xhtmlContent = new XhtmlContent(site);
        JSONObject settings = site.settings;
        List<String> nodes = settings.optJSONArray("clusterNodes") == null ? List.of()
                : settings.getJSONArray("clusterNodes").toList().stream().map(String::valueOf).collect(Collectors.toList());
        List<SMTPMailServer> mailServers = new ArrayList<>();
        settings.optJSONArray("mailServers", new org.json.JSONArray()).forEach(o -> {
            JSONObject server = (JSONObject) o;
            mailServers.add(new SMTPMailServer(server.getString("name"), server.getString("host"), server.getInt("port")));
        });
        Map<String, Object> services = new LinkedHashMap<>();
        services.put("site", site);
        services.put("pageManager", new PageManager(site));
        services.put("draftManager", new DraftManager(site));
        services.put("trashManager", new TrashManager(site));
        services.put("attachmentManager", new AttachmentManager(site));
        services.put("spaceManager", new SpaceManager(site));
        services.put("labelManager", new LabelManager());
        services.put("likeManager", new LikeManager(site));
        services.put("linkManager", new LinkManager(site));
        services.put("notificationManager", new NotificationManager(site));
        services.put("contentPermissionManager", new ContentPermissionManager());
        services.put("permissionManager", new PermissionManager(site));
        services.put("userAccessor", new UserAccessor(site));
        services.put("userManager", new UserManager(site));
        services.put("i18nResolver", new I18nResolver(texts));
        services.put("xhtmlContent", xhtmlContent);
        services.put("transactionTemplate", new TransactionTemplate());
        services.put("pluginSettingsFactory", new PluginSettingsFactory());
        services.put("pluginLicenseManager", licenseManager != null ? licenseManager : new UnlicensedPluginLicenseManager(plugin.getKey()));
        services.put("pluginAccessor", new PluginAccessor(List.of(plugin)));
        services.put("dynamicWebInterfaceManager", new DynamicWebInterfaceManager(plugin.getModuleDescriptors()));
        services.put("accessModeService", new AccessModeService(site));
        services.put("globalSettingsManager", new GlobalSettingsManager(site));
        services.put("contentService", new ContentService(site, xhtmlContent));
        services.put("spaceService", new SpaceService(site));
        services.put("attachmentService", new AttachmentService(site, xhtmlContent));
        services.put("cqlSearchService", new CQLSearchService(site, xhtmlContent));
        services.put("clusterManager", new ClusterManager(nodes, settings.optString("thisNode", "")));
        services.put("licenseService", new LicenseService(settings.optBoolean("dataCenter", false)));
        services.put("mailServerManager", new MailServerManager(mailServers));
        services.put("multiQueueTaskManager", new MultiQueueTaskManager());
        services.put("schedulerService", new SchedulerService());
        services.put("localNotificationService", localNotificationService);
        services.put("metadataManager", metadataManager);
        context = new GenericApplicationContext();
        DefaultListableBeanFactory beans = context.getDefaultListableBeanFactory();
        services.forEach(beans::registerSingleton);
        beans.addBeanPostProcessor(new BundleContextAwareProcessor(bundleContext));
        new ClassPathBeanDefinitionScanner(context).scan("net.syrolix");
        context.refresh();
        ContainerManager.setBeanFactory(context);

        // 4. The plugin's modules, created by autowiring as the host does for module classes.
        ServletContextHandler handler = new ServletContextHandler();
        handler.setContextPath("/");
        for (ModuleDescriptor module : plugin.getModuleDescriptors()) {
            Map<String, String> attributes = module.getAttributes();
            switch (module.getType()) {
                case "servlet" -> handler.addServlet(new ServletHolder((HttpServlet) create(attributes.get("class"))),
                        "/plugins/servlet" + attributes.get("url-pattern"));
                case "xhtml-macro" -> xhtmlContent.registerMacro(attributes.get("name"), (Macro) create(attributes.get("class")));
                case "web-item" -> {
                    // A web-item without a condition element gets a null class name here, and
                    // creating it fails, whereas Confluence always shows such an item.
                    Condition condition = (Condition) create(attributes.get("condition"));
                    condition.init(new HashMap<>());
                    webItems.put(module, condition);
                }
                // Other module types, such as web resources or REST modules, are skipped, though
                // Confluence loads them.
                default -> {
                }
            }
        }
        ContentView view = new ContentView(this);
        handler.addServlet(new ServletHolder(view), "/pages/viewpage.action");
        handler.addServlet(new ServletHolder(view), "/pages/resumedraft.action");
        handler.addFilter(new FilterHolder((Filter) (request, response, chain) -> {
            ConfluenceUser user = signIn((HttpServletRequest) request);
            if (user == null && ((HttpServletRequest) request).getHeader("Authorization") != null) {
                ((HttpServletResponse) response).setHeader("WWW-Authenticate", "Basic realm=\"stand-in host\"");
                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            AuthenticatedUserThreadLocal.set(user);
            try {
                chain.doFilter(user == null ? request : new HttpServletRequestWrapper((HttpServletRequest) request) {
                    @Override
                    public String getRemoteUser() {
                        return user.getName();
                    }
                }, response);
            } finally {
                AuthenticatedUserThreadLocal.reset();
            }
        }), "/*", EnumSet.of(DispatcherType.REQUEST));
        server = new Server(port);
        server.setHandler(handler);
        server.start();
        logger.info("Loaded " + plugin.getKey() + " " + plugin.getPluginInformation().getVersion());
    }

    /** HTTP Basic, as a plain stand-in: a known username signs in, whatever the password. */
    private ConfluenceUser signIn(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        return site.users.get(credentials.split(":", 2)[0]);
    }

    private Object create(String className) {
        try {
            return context.getAutowireCapableBeanFactory().createBean(Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("The descriptor names a missing class: " + className, e);
        }
    }

    /** The web items whose conditions pass for the content and user; a condition that fails hides its item. */
    public List<ModuleDescriptor> visibleWebItems(Object content, ConfluenceUser user) {
        Map<String, Object> conditionContext = new HashMap<>();
        conditionContext.put("page", content);
        conditionContext.put("user", user);
        List<ModuleDescriptor> visible = new ArrayList<>();
        webItems.forEach((item, condition) -> {
            try {
                if (condition.shouldDisplay(conditionContext)) {
                    visible.add(item);
                }
            } catch (RuntimeException e) {
                logger.fine("Condition of " + item.getKey() + " failed: " + e);
            }
        });
        return visible;
    }

    public String getText(String key) {
        return context.getBean(I18nResolver.class).getText(key);
    }

    public void stop() throws Exception {
        server.stop();
        context.getBean(SchedulerService.class).shutdown();
        context.getBean(MultiQueueTaskManager.class).shutdown();
        context.close();
        felix.stop();
        felix.waitForStop(10000);
    }

    private static Element child(Element parent, String name) {
        return children(parent, name).get(0);
    }

    private static String text(Element parent, String name) {
        return child(parent, name).getTextContent().trim();
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && (name == null || ((Element) node).getTagName().equals(name))) {
                elements.add((Element) node);
            }
        }
        return elements;
    }
}
