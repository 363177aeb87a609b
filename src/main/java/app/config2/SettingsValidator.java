/*
 * Contract for a yes-or-no check that accepts or rejects a ServerSettings instance.
 */
package app.config2;

public interface SettingsValidator {
    public boolean validate(ServerSettings s);
}
