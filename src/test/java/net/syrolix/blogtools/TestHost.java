/*
 * Starts a host from the seed file with a given licence manager, and sends form requests to it as
 * a named user over a single shared HTTP client. The paid licence is a licence manager whose
 * licence reports no error and no evaluation. Requests carry name, value pairs, which go in the
 * query for GET and in a form-encoded body for POST.
 */
package net.syrolix.blogtools;

import com.atlassian.confluence.pages.Draft;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import standin.Host;

/**
 * Starts the stand-in host from code, as the README command does, and talks to it over HTTP.
 * The licence made here, for tests only, is the only paid one there is.
 */
public class TestHost {
    /**
     * Reported by the licence manager as its plugin key.
     */
    public static final String PLUGIN_KEY = "net.syrolix.confluence-blog-tools";
    private static final HttpClient client = HttpClient.newHttpClient();

    public static Host start(PluginLicenseManager licenseManager) throws Exception {
        return Host.start(0, Path.of("stubs/site.json"), licenseManager);
    }

    public static Host startPaid() throws Exception {
        // No error and not an evaluation: the only combination these helpers call paid.
        return start(licence(Option.none(), false));
    }

    public static PluginLicenseManager licence(Option<LicenseError> error, boolean evaluation) {
        // Reports exactly the error and evaluation flag it was given.
        PluginLicense licence = new PluginLicense() {
            @Override
            public Option<LicenseError> getError() {
                return error;
            }

            @Override
            public boolean isEvaluation() {
                return evaluation;
            }
        };
        return new PluginLicenseManager() {
            @Override
            public String getPluginKey() {
                return PLUGIN_KEY;
            }

            @Override
            public Option<PluginLicense> getLicense() {
                // A licence is always present; only its error and evaluation flag vary.
                return Option.some(licence);
            }
        };
    }

    public static Draft draft(Host host) {
        // Fails with NoSuchElementException when the site holds no draft.
        return (Draft) host.site.contents.values().stream().filter(c -> c instanceof Draft).findFirst().orElseThrow();
    }

    /** GET or POST as the user (null: anonymous); parameters are name, value pairs. */
    public static HttpResponse<String> call(Host host, String method, String user, String path, String... parameters) throws Exception {
        // Names go in as given and values are URL-encoded as UTF-8, so the pair ("restrictions",
        // "UserEdit=alice") becomes restrictions=UserEdit%3Dalice.
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < parameters.length; i += 2) {
            query.append(i == 0 ? "" : "&").append(parameters[i]).append('=')
                    .append(URLEncoder.encode(parameters[i + 1], StandardCharsets.UTF_8));
        }
        boolean post = method.equals("POST");
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + host.port + path
                + (post || query.length() == 0 ? "" : (path.contains("?") ? "&" : "?") + query)));
        if (user != null) {
            // Basic authentication with the user name and an empty password, so "bob" is sent as
            // the Base64 encoding of "bob:". A null user sends no header and calls anonymously.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":").getBytes(StandardCharsets.UTF_8)));
        }
        if (post) {
            // The form content type lets the servlet read the parameters from the body.
            request.header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(query.toString()));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> post(Host host, String user, String servlet, String... parameters) throws Exception {
        return call(host, "POST", user, "/plugins/servlet/blogtools/" + servlet, parameters);
    }

    public static HttpResponse<String> get(Host host, String user, String path, String... parameters) throws Exception {
        return call(host, "GET", user, path, parameters);
    }
}
