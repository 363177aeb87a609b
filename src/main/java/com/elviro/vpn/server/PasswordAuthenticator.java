/*
 * Checks the settings against a stored user: it finds the user whose name equals the settings'
 * domain value, decrypts the stored password if it carries the "ENC:" prefix, and accepts only if
 * that password equals the settings' username value.
 */
package com.elviro.vpn.server;

import com.elviro.common.encrypt.DesEncrypter;
import com.elviro.vpn.common.type.User;

import app.config2.ServerSettings;
import app.config2.SettingsValidator;

public class PasswordAuthenticator implements SettingsValidator {

    @Override
    public boolean validate(ServerSettings settings) {
        User user = UserDao.findUserByName(settings.getDomain());
        if (user != null) {
            String pass = user.getPassword();
            // Passwords that UserCreator saves carry the prefix, and the four-character prefix is
            // cut off before decrypting; stored values without it are compared as they are.
            if (pass.startsWith("ENC:"))
            pass = DesEncrypter.getInstance().decrypt(

                    pass.substring(4));
            return pass.equals(settings.getUsername());
        } else {
            return false;
        }
    }

}
