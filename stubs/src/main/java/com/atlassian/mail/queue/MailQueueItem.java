// Stand-in for the host's API: a mail waiting in the queue, sent when its turn comes.
package com.atlassian.mail.queue;

public interface MailQueueItem {

    void send() throws Exception;
}
