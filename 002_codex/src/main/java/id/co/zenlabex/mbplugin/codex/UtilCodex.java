package id.co.zenlabex.mbplugin.codex;

import id.co.zenlabex.config.Config;

import java.util.List;

/**
 * Helpers over codex configuration.
 */
public class UtilCodex {

    /** The document's dtree-map entries. */
    public static List<Config> getDTrees(Config config, Object owner) {
        return config.getList("/*/dtree-map");
    }
}
