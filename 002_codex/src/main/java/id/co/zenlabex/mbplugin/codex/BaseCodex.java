package id.co.zenlabex.mbplugin.codex;

import id.co.zenlabex.config.Config;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * What every codex shares: its factory, its name (@id) and full name (the parent's full name, a
 * dot, the name), and a logger named after it.
 */
public abstract class BaseCodex implements Codex {

    protected CodexFactory cf;
    protected Codex parent;
    protected Config config;
    protected String name;
    protected Logger logi = Logger.getLogger(BaseCodex.class);

    public BaseCodex() {
    }

    public void init(CodexFactory cf, Codex parent, Config config) throws Exception {
        this.cf = cf;
        this.parent = parent;
        this.config = config;
        this.name = config.getStringValue("@id");
        this.logi = Logger.getLogger("id.co.zenlabex.codex." + getFullName());
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return parent != null ? parent.getFullName() + "." + name : name;
    }

    public void encode(CodexContext ctx, Map<String, Object> msg) throws Exception {
        encode(ctx, false, msg);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getFullName() + "]";
    }
}
