// Stand-in for the host's API: the site's configured mail servers.
package com.atlassian.mail.server;

import java.util.ArrayList;
import java.util.List;

public class MailServerManager {

    private final List<SMTPMailServer> smtpMailServers;

    /**
     * The list is fixed here, while the real manager loads stored server settings.
     */
    public MailServerManager(List<SMTPMailServer> smtpMailServers) {
        this.smtpMailServers = List.copyOf(smtpMailServers);
    }

    public List<String> getServerNames() {
        List<String> names = new ArrayList<>();
        for (SMTPMailServer server : smtpMailServers) {
            names.add(server.getName());
        }
        return names;
    }

    public List<SMTPMailServer> getSmtpMailServers() {
        return smtpMailServers;
    }
}
