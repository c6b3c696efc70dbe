/*
 * Stores a per-configuration bow phrase flag and decides when bow phrases take effect: only for
 * string settings with the natural character and the flag set. Flags live in a synchronized weak
 * map, so an entry disappears once its configuration is otherwise unreferenced, and a null
 * configuration always reads as off.
 */
package SOUND;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

final class BowSettings {
    static final String PROPERTY = "vsco.bowPhrases";
    private static final Map<VscoConfig, Boolean> SETTINGS
            = Collections.synchronizedMap(new WeakHashMap<VscoConfig, Boolean>());

    static boolean on(VscoConfig c) {
        return c != null && Boolean.TRUE.equals(SETTINGS.get(c));
    }

    static void set(VscoConfig c, boolean on) {
        if (c != null) SETTINGS.put(c, on);
    }

    static boolean enabled(SwamSettings s) {
        return HeldDynamics.strings(s) && s.vsco.character == VscoConfig.Character.NATURAL && on(s.vsco);
    }

    // The old legato switch only applies while bow phrases are not enabled.
    static boolean legacyLegato(SwamSettings s) {
        return s.legato && !enabled(s);
    }

    static void save(VscoConfig c, Properties p) {
        p.setProperty(PROPERTY, Boolean.toString(on(c)));
    }

    /**
     * A missing property loads as off.
     */
    static VscoConfig load(VscoConfig c, Properties p) {
        set(c, Boolean.parseBoolean(p.getProperty(PROPERTY, "false")));
        return c;
    }
}
