// Stand-in for the host's API: a configured SMTP mail server.
package com.atlassian.mail.server;

import com.atlassian.mail.Email;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Sends nothing over the network: every sent mail is kept in a list and logged. */
public class SMTPMailServer {

    private static final Logger LOG = LoggerFactory.getLogger(SMTPMailServer.class);

    private final String name;
    private final String host;
    private final int port;
    private final List<Email> sentMails = new ArrayList<>();

    public SMTPMailServer(String name, String host, int port) {
        this.name = name;
        this.host = host;
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public void send(Email email) {
        if (email == null || email.getTo() == null || email.getTo().isBlank()) {
            throw new IllegalArgumentException("A mail needs a recipient");
        }
        synchronized (sentMails) {
            sentMails.add(email);
        }
        LOG.info("Mail server {} ({}:{}) sent {}", name, host, port, email);
    }

    /** Every mail sent so far, oldest first. */
    public List<Email> getSentMails() {
        synchronized (sentMails) {
            return new ArrayList<>(sentMails);
        }
    }

    @Override
    public String toString() {
        return "SMTPMailServer[" + name + " " + host + ":" + port + "]";
    }
}
