/*
 * Sends mail through the host's configured mail servers in two ways. One queues a prepared mail
 * item on the task manager's mail queue to be sent later; the other builds an email and sends it
 * at once through an SMTP server picked by name. Both throw a RuntimeException to the caller when
 * the server configuration they need is absent.
 */
package net.syrolix.common;

import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.mail.Email;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MailService {

  private final MultiQueueTaskManager multiQueueTaskManager_m;
  private final MailServerManager mailServerManager_m;
  private final Logger logger_m = LoggerFactory.getLogger(getClass().getName());
  private final String MAIL_m = "mail";
  @Autowired
  public MailService(
    @ComponentImport MailServerManager mailServerManager,
    @ComponentImport MultiQueueTaskManager taskManager) {
    multiQueueTaskManager_m = taskManager;
    mailServerManager_m = mailServerManager;
  }

  public void sendSMTPEmail( MailQueueItem mailQueueItem ) throws Exception {
    List<String> mailServers = mailServerManager_m.getServerNames();
    // Only checks that some server name exists; the send itself runs later on the queue, so its
    // failures do not reach this caller.
    if( mailServers.isEmpty() ) {
      logger_m.error("No Mail servers configured");
      throw new RuntimeException("No Mail servers configured");
    }
    // The intersection cast makes the lambda implement Serializable as well as Task.
    multiQueueTaskManager_m.addTask(MAIL_m,(Task & Serializable) () -> mailQueueItem.send());
  }

  public void sendSMTPEmail( String to, String subject, String message, String mimeType, String smtpServerName ) throws Exception {
    List<SMTPMailServer> servers = mailServerManager_m.getSmtpMailServers();
    // The first server whose name matches case-insensitively is used, and the method returns right
    // after sending.
    for( SMTPMailServer server : servers ) {
      if( server.getName().equalsIgnoreCase(smtpServerName)) {
        Email mail = new Email(to);
        mail.setBody(message);
        mail.setSubject(subject);
        mail.setMimeType(mimeType); // "text/html" or plain

        // Use the mail server's class loader while sending
        ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(SMTPMailServer.class.getClassLoader());
        try {
          server.send(mail);
        } finally {
          // Restore the original class loader
          Thread.currentThread().setContextClassLoader(threadClassLoader);
        }
        return;
      }
    }
    // Reached only when no configured SMTP server has the requested name, including when none are
    // configured.
    logger_m.error("SMTP Mail server missing: "+smtpServerName);
    throw new RuntimeException("Missing requested SMTP Mail server: "+smtpServerName);
  }
}
