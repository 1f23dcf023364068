package id.co.zenlabex.mbplugin.codex;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The state of one decode or encode: the message maps it makes and the output buffer, which grows
 * as codexes write to it. After encode, the buffer's position is the number of bytes written.
 */
public class CodexContext {

    protected final CodexContext parent;
    private ByteBuffer buffer = ByteBuffer.allocate(1024);

    public CodexContext() {
        this(null);
    }

    public CodexContext(CodexContext parent) {
        this.parent = parent;
    }

    public Map<String, Object> createMessage() {
        return new LinkedHashMap<String, Object>();
    }

    public ByteBuffer buffer() {
        return buffer;
    }

    /** Appends the bytes, growing the buffer as needed. */
    public void put(byte[] b) {
        if (buffer.remaining() < b.length) {
            ByteBuffer nb = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + b.length));
            buffer.flip();
            nb.put(buffer);
            buffer = nb;
        }
        buffer.put(b);
    }

    /** The bytes written so far. */
    public byte[] toByteArray() {
        byte[] b = new byte[buffer.position()];
        System.arraycopy(buffer.array(), 0, b, 0, b.length);
        return b;
    }
}
