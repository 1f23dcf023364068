package id.co.zenlabex.mbplugin.codex;

import id.co.zenlabex.config.Config;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Turns bytes into a message map and back. Keys starting with '!' are message fields (such as
 * !type, !raw); the others are body fields.
 */
public interface Codex {

    /**
     * Decodes one message from buf into msg. True with the position after it; false, position
     * unchanged, when buf holds no complete message.
     */
    boolean decode(CodexContext ctx, Map<String, Object> msg, ByteBuffer buf) throws Exception;

    /** Appends msg, encoded, to ctx.buffer(). */
    void encode(CodexContext ctx, Map<String, Object> msg) throws Exception;

    void encode(CodexContext ctx, boolean masked, Map<String, Object> msg) throws Exception;

    String getName();

    String getFullName();

    void init(CodexFactory cf, Codex parent, Config config) throws Exception;
}
