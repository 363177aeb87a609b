/*
 * Sends an HTML e-mail over SMTP with JavaMail. send turns the host, port, SSL and authentication
 * flags into session properties, builds a MimeMessage addressed to every recipient, and hands it
 * to Transport. A single eagerly created instance is exposed through getInstance, while
 * sendTestMail creates its own instance and sends a fixed test message.
 */
package app.mail;

import com.sun.net.ssl.internal.ssl.Provider;

import java.security.Security;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailSender {
    private static MailSender instance = new MailSender();

    public static MailSender getInstance() {
        return instance;
    }

    private MailSender() {
    }

    public static void sendTestMail(String[] recipients) throws Exception {

        // Security.addProvider returns -1 and changes nothing when a provider with the same name
        // is already installed, so repeated calls add it only once.
        Security.addProvider(new Provider());
        String[] test_users = {"support@vendor.example"};

        new MailSender().send(test_users, "A test from smtp", "Test Message Contents",
                "sender@mailuser.example", "sender@mailuser.example", "PASSWORD_PLACEHOLDER","smtp.mail.yahoo.com.cn", "25", false,true, true);

        System.out.println("Sucessfully Sent mail to All Users");

    }
    public void send(final String[] recipients, final String subject, final String content,final  String from, final  String username, final  String password, String host, String port, boolean isUseSSL, boolean needAuthentication, final boolean debug) throws MessagingException {

        Properties props = new Properties();

        props.put("mail.smtp.host", host);
        props.put("mail.smtp.auth", needAuthentication ? "true" : "false");
        // Stored as a Boolean object through autoboxing, while the other entries are Strings.
        props.put("mail.debug", debug);
        props.put("mail.smtp.port", port);
        // The socket factory uses the same port as SMTP. With fallback set to false, JavaMail will
        // not retry over a plain socket when the configured SSL factory fails.
        props.put("mail.smtp.socketFactory.port", port);
        if (isUseSSL) {
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        }
        props.put("mail.smtp.socketFactory.fallback", "false");
        Session session = null;
        // With authentication on, the session gets an Authenticator that answers every credential
        // request with the given username and password, which the anonymous class can capture
        // because they are final.
        if (needAuthentication) {
            session = Session.getInstance(props,
                    new Authenticator() {
                        protected PasswordAuthentication getPasswordAuthentication() {

                            return new PasswordAuthentication(username,
                                    password);
                        }
                    });
        } else {
            session = Session.getInstance(props);
        }


        session.setDebug(debug);

        Message msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(from));
        // Each recipient string is parsed into an InternetAddress, so a malformed one throws
        // AddressException, a MessagingException, before anything is sent.
        InternetAddress[] address = new InternetAddress[recipients.length];
        for (int i = 0; i < recipients.length; i++) {
            address[i] = new InternetAddress(recipients[i]);
        }

        msg.setRecipients(Message.RecipientType.TO, address);

        msg.setSubject(subject);
        // Marks the body as HTML in UTF-8, so markup inside content is rendered by the mail client
        // rather than shown as text.
        msg.setContent(content, "text/html;charset=utf-8");

        Transport.send(msg);
    }
}
