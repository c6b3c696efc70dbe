/*
 * Writes the flow-articulation flag to properties and reads it back; a missing key means enabled,
 * and any text other than a case-insensitive "true" means disabled.
 */
package SOUND;

import java.util.Properties;

/** Stores the flow-articulation switch in the settings properties. */
final class FlowSettings {
    static void save(VscoConfig config, Properties properties) {
        properties.setProperty("vsco.flowArticulations", Boolean.toString(config.flowArticulations));
    }

    static VscoConfig load(VscoConfig config, Properties properties) {
        config.flowArticulations = Boolean.parseBoolean(properties.getProperty("vsco.flowArticulations", "true"));
        return config;
    }
}
