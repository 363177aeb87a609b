package app.config2;

/**
 * Plain holder of server connection settings. Every field starts non-null: host defaults to the
 * loopback address and the other fields start empty.
 */
public class ServerSettings  {

    private String username = "";
    private String host = "127.0.0.1";
    private String password = "";
    private String domain="";

    public ServerSettings() {

    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }



    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
