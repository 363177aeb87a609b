/*
 * Looks up person accounts in a directory over LDAP and mails password expiry reminders.
 * sendExpiryReminders reads every setting from the HistoryConfig given to setConfigHelper. It
 * binds with a domain account, searches a subtree and reads each entry's attributes through
 * getAttributeValue, hasFlag and convertAdTimeToMillis. Entries inside the warning window add a
 * line to a report and, if enabled, get their own mail, and the report goes to the admin address
 * once after the loop. The single shared instance keeps the config helper, so setConfigHelper must
 * run before sendExpiryReminders, as main does.
 */
package briravo;

import app.log.LogConfig;
import app.mail.MailSender;
import app.settings.HistoryConfig;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

public class LdapPasswordReminder {
    private static Logger logger = LogConfig.getLogger(LdapPasswordReminder.class);
    /**
     * Bits tested against the userAccountControl value through hasFlag; an entry with either bit
     * set is skipped.
     */
    public static final long DONT_EXPIRE_PASSWORD_FLAG = 0x10000;
    public static final long ACCOUNT_DISABLED_FLAG = 0x0002;
    /**
     * Evaluated in int arithmetic; 86,400,000 fits, so nothing overflows.
     */
    public static final long MILLIS_PER_DAY = 1000 * 60 * 60 * 24;
    private HistoryConfig configHelper = null;

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static LdapPasswordReminder instance = new LdapPasswordReminder();

    public static LdapPasswordReminder getInstance() {
        return instance;
    }

    private LdapPasswordReminder() {
    }

    public void setConfigHelper(HistoryConfig configHelper) {
        this.configHelper = configHelper;
    }

    public void sendExpiryReminders() {
        if (configHelper == null) {
            logger.error("Please set ConfigHelper for LdapPasswordReminder first!");
        }
        // Grows by one formatted line per entry in the warning window and is mailed to the admin
        // after the search, even when empty.
        String infoMsg = "";// information of all users that about to expire

        Properties env = new Properties();
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, configHelper.getString("domain") + "\\" + configHelper.getString("domainUser"));// user
        env.put(Context.SECURITY_CREDENTIALS, configHelper.getSecret("domainPwd", ""));// user
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // The port falls back to 389 when ldapPort is not set.
        env.put(Context.PROVIDER_URL, "ldap://" + configHelper.getString("domainControler") + ":"
                + configHelper.getStringOrDefault("ldapPort","389"));
        // A non-numeric value throws NumberFormatException here, outside the try, so the method
        // ends before any directory call.
        long iMaxPwdAgeDays = Long.parseLong(configHelper.getString("maxPasswordAge").toString());// how
                                                                                                 // many
                                                                                                 // days
                                                                                                 // password
                                                                                                 // expire
                                                                                                 // in
        long iExpireDaysWarn = Long.parseLong(configHelper.getString("daysBeforeExpire").toString());// send
                                                                                                     // mails
                                                                                                     // to
                                                                                                     // remind

        String strFilter = "(&(objectClass=person)(!(objectclass=computer))(sAMAccountType=805306368))";// only
                                                                                                        // find
                                                                                                        // person
                                                                                                        // account,
                                                                                                        // exclude
                                                                                                        // machine
                                                                                                        // account
        try {
            // Binding happens here; a bad URL or bad credentials raise NamingException, caught at
            // the end, so no mail at all is sent.
            DirContext ctx = new InitialDirContext(env);
            SearchControls searchControls = new SearchControls();
            // Only attributes are needed, so the entries are not turned into Java objects.
            searchControls.setReturningObjFlag(false);
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            NamingEnumeration<SearchResult> results = ctx.search(configHelper.getString("ldapContextName"), strFilter,
                    searchControls);
            while ((results != null) && (results.hasMoreElements())) {
                SearchResult sr = results.nextElement();
                Attributes attributes = sr.getAttributes();
                // A RuntimeException from one entry, such as a missing pwdLastSet arriving as the
                // text "null" and failing parseLong, skips only that entry.
                try {
                    String strUserAccountControlValue = getAttributeValue(attributes, "userAccountControl");
                    // Example: a value of 66048 is 0x10200; masking with 0x10000 gives 0x10000, so
                    // the account is skipped, while masking with 0x0002 alone gives 0.
                    if (hasFlag(strUserAccountControlValue, DONT_EXPIRE_PASSWORD_FLAG)
                            || hasFlag(strUserAccountControlValue, ACCOUNT_DISABLED_FLAG)) {
                        continue;// do not send mail to this user
                    }

                    String strEmail = getAttributeValue(attributes, "mail");

                    String strUser = getAttributeValue(attributes, "sAMAccountName");

                    String strPwdLastSetValue = getAttributeValue(attributes, "pwdLastSet");
                    long iPwdLastSetMills = convertAdTimeToMillis(strPwdLastSetValue);
                    // Integer division drops partial days, so a password set 10.9 days ago counts
                    // as 10.
                    long iPwdAgeDays = (System.currentTimeMillis() - iPwdLastSetMills) / MILLIS_PER_DAY;
                    long iPwdExpireDays = iMaxPwdAgeDays - iPwdAgeDays;

                    // Example: maxPasswordAge 90 and daysBeforeExpire 14 give a threshold of 76;
                    // an age of 80 reports 10 days left, an age of 95 reports -5, and an age of 70
                    // is left out.
                    if (iPwdAgeDays >= (iMaxPwdAgeDays - iExpireDaysWarn)) {
                        String tempStr = configHelper.getStringOrDefault("adminContent",
                                "The user(%username%) password will be expired in %days% day(s).\n");
                        infoMsg += buildMessage(tempStr, Long.toString(iPwdExpireDays), strUser);
                        // getAttributeValue returns the literal text "null" for a missing
                        // attribute, which is why the mail address is compared with that string.
                        if (configHelper.getBoolean("sendToUser", false) && !strEmail.equals("null")) {
                            String[] toAddressEmailsUser = new String[] { strEmail };
                            // Zero or more days left uses userMailContent; an already expired
                            // password uses userMailContent1 with the same subject.
                            if (iPwdExpireDays >= 0) {
                                String strMsgUser = configHelper.getString("userMailContent");
                                sendMail(configHelper.getString("userMailSubject"),
                                        buildMessage(strMsgUser, Long.toString(iPwdExpireDays), strUser),
                                        toAddressEmailsUser);
                            } else {
                                String strMsgUser = configHelper.getString("userMailContent1");
                                sendMail(configHelper.getString("userMailSubject"),
                                        buildMessage(strMsgUser, Long.toString(iPwdExpireDays), strUser),
                                        toAddressEmailsUser);
                            }

                        }

                    }

                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

            } // while
            // Reached only when the search finished without NamingException; one mail carries the
            // whole report.
            String[] toAddressEmails = new String[] { configHelper.getString("adminEmail") };
            sendMail(configHelper.getStringOrDefault("adminSubject",
                    "Domain Password Status Report"), infoMsg, toAddressEmails);
        } catch (NamingException nex) {
            logger.error(nex,nex);
        }
    }

    /**
     * Fills %domain%, %days% and %username% in turn; replaceAll reads the values as replacement
     * strings, so a $ or backslash in them is interpreted rather than copied.
     */
    private String buildMessage(String msg, String days, String user)
    {
        return msg.replaceAll("%domain%",
                configHelper.getString("domain"))
                .replaceAll("%days%", days)
                .replaceAll("%username%", user);
    }
    
    /**
     * Settings are read from the config helper on every call; a MessagingException is logged and
     * not rethrown, so one failed mail does not stop the loop or the admin report.
     */
    public void sendMail(String subject, String content, String[] toAddressEmails){
        try {
            MailSender.getInstance().send(
            toAddressEmails, subject,
            content,
            configHelper.getString("from"),
            configHelper.getString("smtpUser"),
            configHelper.getSecret("smtpPassword", ""),
            configHelper.getString("smtpHost"),
            configHelper.getString("smtpPort"),
            configHelper.getBoolean("useSSL", false),
            configHelper.getBoolean("needToDoSmtpAuth", true),
            configHelper.getBoolean("smtpDebug", false));
        } catch (MessagingException e) {
            logger.error(e,e);
        }
    }

    /**
     * In Windows, the time is recorded as the number of 100 nanosecond intervals
     * that have elapsed since the Windows NT Epoch of 1 Jan 1601. In Unix
     * terms, that's 116444736000000000 such intervals before 1 Jan 1970. Thus, to
     * get the time as milliseconds since the Epoch (to use it with
     * System.currentTimeMillis()), we subtract that offset and divide by 10000.
     * 
     */
    public long convertAdTimeToMillis(String input) {
        // An input equal to the offset gives 0, and each further 10,000 adds one millisecond; a
        // non-numeric input throws NumberFormatException.
        return (Long.parseLong(input) - 116444736000000000L) / 10000L;
    }

    public String getAttributeValue(Attributes attributes, String attributeName) {
        Attribute attribute = attributes.get(attributeName);
        if (attribute == null)
            return "null";
        // Convert to string and skip over the "<name>: " part of the output

        String strAttribute = attribute.toString();
        return strAttribute.substring(attributeName.length() + 2, strAttribute.length());
    }

    public static boolean hasFlag(String sFlags, long iFlagTocheck) {
        // True only when every bit of the mask is set; a non-numeric string throws
        // NumberFormatException.
        return (Long.parseLong(sFlags) & iFlagTocheck) == iFlagTocheck;
    }

    public static void main(String[] args) {
        // The config helper is set before the run, as sendExpiryReminders needs.
        getInstance().setConfigHelper(new HistoryConfig("ldap.properties"));
        getInstance().sendExpiryReminders();
    }
}
