/*
 * Carries one user record between cluster nodes under the type "dbuser". ClusterService hands
 * decoded messages to UserSyncer.syncUser. writeTo writes the include flag and the user fields.
 * When the flag is set, it then looks up that user's USB key binding in the local store and
 * appends the binding's fields. readFrom reads in the same order. When the flag is set, it fills
 * in the locally stored binding for that user name, or a new one if there is none.
 */
package app.cluster.sync;

import app.cluster.probe.ProbeRequest;

import vpn.usbkey.UsbKeyStore;
import vpn.usbkey.UsbBinding;

import com.elviro.vpn.common.type.User;

import java.io.DataInput;
import java.io.DataOutput;

public class DbUserMessage extends ProbeRequest {

    private User user = null;
    private boolean includeAuth = false;
    /**
     * On the sending side this is replaced during writeTo by the store's current binding, so a
     * value passed to setAuthInfo is not what gets sent.
     */
    private UsbBinding authInfo = null;

    public DbUserMessage() {
        type = "dbuser";
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public void writeTo(DataOutput out) throws Exception {
        super.writeTo(out);
        // The flag goes first so the reader knows whether binding fields follow the user fields.
        out.writeBoolean(includeAuth);
        // The user must be set, and each of its string fields must be non-null, because writeUTF
        // cannot encode null.
        out.writeInt(user.getUid());
        out.writeInt(user.getGroupid());
        out.writeUTF(user.getUsername());
        out.writeUTF(user.getPassword());
        out.writeUTF(user.getIp());
        out.writeInt(user.getIptype());
        out.writeUTF(user.getEmail());
        out.writeUTF(user.getFullname());
        out.writeUTF(user.getAddress());
        out.writeUTF(user.getDetail());

        if (includeAuth) {
            // The binding is looked up by user name at send time. Its string fields are then
            // written with writeUTF as well.
            authInfo = UsbKeyStore.getKeyInfo(user.getUsername());
            out.writeUTF(authInfo.getHardwareId());
            out.writeUTF(authInfo.getPid());
            out.writeUTF(authInfo.getUserPin());
            out.writeUTF(authInfo.getEncodedId());
            out.writeBoolean(authInfo.isBound());
        }
    }

    @Override
    public void readFrom(DataInput in) throws Exception {
        super.readFrom(in);
        user = new User();
        includeAuth = in.readBoolean();
        user.setUid(in.readInt());
        user.setGroupid(in.readInt());
        user.setUsername(in.readUTF());
        user.setPassword(in.readUTF());
        user.setIp(in.readUTF());
        user.setIptype(in.readInt());
        user.setEmail(in.readUTF());
        user.setFullname(in.readUTF());
        user.setAddress(in.readUTF());
        user.setDetail(in.readUTF());

        if (includeAuth) {
            // Starts from the binding already stored for that user name when there is one, then
            // overwrites its fields with the received values.
            authInfo = UsbKeyStore.getKeyInfo(user.getUsername());
            if (authInfo == null) {
                authInfo = new UsbBinding();
            }
            authInfo.setUserName(user.getUsername());
            authInfo.setHardwareId(in.readUTF());
            authInfo.setPid(in.readUTF());
            authInfo.setUserPin(in.readUTF());
            authInfo.setEncodedId(in.readUTF());
            authInfo.setBound(in.readBoolean());
        }
    }

    public boolean isIncludeAuth() {
        return includeAuth;
    }

    public void setIncludeAuth(boolean includeAuth) {
        this.includeAuth = includeAuth;
    }

    public UsbBinding getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(UsbBinding authInfo) {
        this.authInfo = authInfo;
    }

}
