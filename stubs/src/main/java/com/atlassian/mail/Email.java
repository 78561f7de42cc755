// Stand-in for the host's API: an e-mail message to one recipient.
package com.atlassian.mail;

/**
 * Unlike the real class, this one keeps no sender, cc or bcc, only these four fields.
 */
public class Email {

    private final String to;
    private String subject;
    private String body;
    private String mimeType = "text/plain";

    public Email(String to) {
        this.to = to;
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String toString() {
        return "Email[to=" + to + ", subject=" + subject + ", mimeType=" + mimeType + "]";
    }
}
