/*
 * Cuts records out of a byte buffer at a configured terminator and splits each one into fields at
 * a separator, naming the values by the order of the configured field ids. encode writes the same
 * fields joined by the separator and ends them with the terminator. init must run first, because
 * it fills terminator, separator and fields.
 */
package id.co.zenlabex.mbplugin.codex;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Records that end at @terminator (a line feed by default), with fields split at @separator ('|'
 * by default) and named in order by the field children: &lt;field id="!type"/&gt;. decode also
 * sets !raw (base64 of the record, terminator included) and !codex.
 */
public class DelimitedCodex extends BaseCodex {

    protected byte[] terminator;
    protected String separator;
    protected List<String> fields = new ArrayList<String>();

    @Override
    public void init(CodexFactory cf, Codex parent, Config config) throws Exception {
        super.init(cf, parent, config);
        terminator = Util.getBytes(config.getStringValue("@terminator", "\n"));
        separator = config.getStringValue("@separator", "|");
        for (Config f : config.getList("field")) {
            fields.add(f.getStringValue("@id"));
        }
    }

    public boolean decode(CodexContext ctx, Map<String, Object> msg, ByteBuffer buf) throws Exception {
        int start = buf.position();
        int end = -1;
        // The absolute get leaves the position at start until a whole record is found; for "A|B\n"
        // read from 0, the terminator matches at i = 3.
        for (int i = start; end < 0 && i + terminator.length <= buf.limit(); i++) {
            boolean match = true;
            for (int j = 0; match && j < terminator.length; j++) {
                match = buf.get(i + j) == terminator[j];
            }
            if (match) {
                end = i;
            }
        }
        if (end < 0) {
            return false;
        }
        // The record includes the terminator, so here it is 3 + 1 - 0 = 4 bytes, and the relative
        // get moves the position past it.
        byte[] record = new byte[end + terminator.length - start];
        buf.get(record);
        // Pattern.quote is needed because '|' is a regex metacharacter; the limit of -1 keeps
        // trailing empty fields, so "A|" gives "A" and "".
        String[] values = Util.getString(record, 0, end - start).split(Pattern.quote(separator), -1);
        // Values beyond the configured fields are dropped, and fields left without a value are not
        // put into msg.
        for (int i = 0; i < fields.size() && i < values.length; i++) {
            msg.put(fields.get(i), values[i]);
        }
        msg.put("!raw", Util.base64Encode(record));
        msg.put("!codex", getFullName());
        return true;
    }

    public void encode(CodexContext ctx, boolean masked, Map<String, Object> msg) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.size(); i++) {
            Object v = msg.get(fields.get(i));
            // A missing value writes an empty field, so the number of separators stays fixed.
            sb.append(i > 0 ? separator : "").append(v != null ? v : "");
        }
        ctx.put(Util.getBytes(sb.toString()));
        ctx.put(terminator);
    }
}
