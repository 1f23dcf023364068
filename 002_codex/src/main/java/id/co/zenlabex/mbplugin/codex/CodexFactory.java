package id.co.zenlabex.mbplugin.codex;

import id.co.zenlabex.config.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * The codexes defined as &lt;codex id="name" type="t" .../&gt; children of a scope element. Type t
 * names class T + "Codex" in this package ("delimited" is DelimitedCodex). Each is made on first
 * use and kept.
 */
public class CodexFactory {

    protected final Object owner;
    protected final Config scope;
    private final Map<String, Codex> codexes = new HashMap<String, Codex>();

    public CodexFactory(Object owner, Config scope) {
        this.owner = owner;
        this.scope = scope;
    }

    /** The codex, or null when it is not defined. */
    public synchronized Codex codex(String name) throws CodexException {
        Codex c = codexes.get(name);
        if (c != null || scope == null || name == null) {
            return c;
        }
        Config cc = null;
        for (Config x : scope.getList("codex")) {
            if (name.equals(x.getStringValue("@id"))) {
                cc = x;
            }
        }
        if (cc == null) {
            return null;
        }
        String type = cc.getStringValue("@type", "");
        String cn = CodexFactory.class.getPackage().getName() + "." + (type.isEmpty() ? "" : Character.toUpperCase(type.charAt(0)) + type.substring(1))
                + "Codex";
        try {
            c = (Codex) Class.forName(cn).getDeclaredConstructor().newInstance();
            c.init(this, null, cc);
        } catch (Exception ex) {
            throw new CodexException("Unable to make codex '" + name + "' of type '" + type + "': " + ex.getMessage(), ex);
        }
        codexes.put(name, c);
        return c;
    }

    public Codex getCodex(String name) throws CodexException {
        Codex c = codex(name);
        if (c == null) {
            throw new CodexException("Codex '" + name + "' not found");
        }
        return c;
    }

    /** The codex name, or else fallback. */
    public Codex getCodex(String name, String fallback) throws CodexException {
        Codex c = codex(name);
        return c != null ? c : getCodex(fallback);
    }
}
