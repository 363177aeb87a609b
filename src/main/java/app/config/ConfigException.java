/*
 * Carries a configuration error message as a ChannelException; ServerConfig.init throws it.
 */
package app.config;

import ixsano.ChannelException;

public class ConfigException extends ChannelException {
    public ConfigException(String str) {
        super(str);
    }
}
