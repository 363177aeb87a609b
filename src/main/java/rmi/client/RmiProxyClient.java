/*
 * Client helpers for a remote ProxyAPI over RMI: look up the API on port 5858, register a callback
 * to get an id, then release that id. Failures are logged and reported as null or -1 rather than
 * thrown.
 */
package rmi.client;

import com.elviro.common.ClientCallback;
import com.elviro.common.ProxyAPI;

import java.rmi.Naming;
import java.rmi.server.UnicastRemoteObject;

import app.log.LogConfig;

import org.apache.log4j.Logger;

/**
 * RMI client for the remote proxy API
 */
public class RmiProxyClient {

    /**
     * Default logger
     */
    private static transient Logger log =
        LogConfig.getLogger("com.elviro.client.RmiReflectionClientTools");
    private static boolean active = true;
    /**
     * Result of the last lookupProxy call; set to null when that lookup fails.
     */
    private static ProxyAPI proxyApi = null;

    /**
     * Looks up the proxy api at the given address, or returns null on failure
     */
    public static ProxyAPI lookupProxy(String address) {

        try {
            if (log.isDebugEnabled()) {
                log.debug("Get proxy api");
            }
            proxyApi = (ProxyAPI) Naming.lookup("rmi://" + address +
                                                        ":5858/ProxyAPI");
        } catch (Exception ex) {
            log.error("Get proxy api error!", ex);
            proxyApi = null;
        }
        return proxyApi;
    }

    public static long registerCallback(ClientCallback callback,
                                        ProxyAPI theApi) {
        if (theApi == null) {
            return -1;
        }
        long id = -1;
        try {
            // Because callback is declared as ClientCallback, this branch runs only when callback
            // is null, and such a caller gets a bare id from allocateId.
            if (!(callback instanceof ClientCallback)) {
                id = theApi.allocateId();
            } else {
                //钩子应该可以unexport
                try {
                    // Unexporting first lets an already exported callback be exported again; the
                    // error for an unexported one is ignored.
                    UnicastRemoteObject.unexportObject(callback, true);
                } catch (Exception ignore) {
                }
                try {
                    UnicastRemoteObject.exportObject(callback, 0);
                } catch (Exception ex) {
                    log.error("Call back disabled");
                    ex.printStackTrace();
                }
                id = theApi.register(callback);
            }
        } catch (Exception ex) {
            log.error(ex);
            id = -1;
        }
        return id;

    }

    public static byte unregisterCallback(ProxyAPI theApi, long id) {

        // Negative ids, such as the -1 from a failed registration, are skipped; with a valid id, a
        // null theApi ends in the catch and returns -1.
        if (id < 0) {
            return -1;
        } else {
            try {
                theApi.destroy(id);
            } catch (Exception ex) {
                log.error(ex);
                return -1;
            }
        }
        return 0;
    }
}
