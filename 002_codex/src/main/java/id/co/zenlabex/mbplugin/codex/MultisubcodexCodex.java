/*
 * Decodes a buffer that holds a run of records, all read with one sub-codex, and flattens each
 * record's fields into the parent message under generated prefix and suffix keys. init reads the
 * sub-codex name, a subkey template and the prefix and suffix settings. decode loops while the
 * last record succeeded and bytes remain. For each record number it stores "!multicodex_prefix_N"
 * (only if non-empty) and always "!multicodex_suffix_N", and it writes the records' "!type"
 * values, joined by spaces, under this codex's name. encode reads those entries back from N = 1
 * until a suffix entry is missing, then picks the matching keys, strips the prefix and suffix, and
 * passes each group to the sub-codex.
 */
package id.co.zenlabex.mbplugin.codex;

import groovy.lang.Binding;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.GShell;
import id.co.zenlabex.config.Stopwatch;
import id.co.zenlabex.config.Util;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class MultisubcodexCodex extends BaseCodex {

    Logger log = Logger.getLogger(getClass());
    String subCodex;
    String subkey;
    String prefix;
    boolean prefixScripted;
    String suffix;
    boolean suffixScripted;

    @Override
    public void init(CodexFactory cf, Codex parent, Config config) throws Exception {
        super.init(cf, parent, config);
        subCodex = config.getStringValue("@codex");
        subkey = config.getStringValue("@subkey");

        prefix = config.getStringValue("@prefix");
        prefixScripted = prefix != null && prefix.indexOf("${") >= 0;

        suffix = config.getStringValue("@suffix");
        suffixScripted = suffix != null && suffix.indexOf("${") >= 0;

        // Tracing happens only when both this logger and the inherited logi logger have trace
        // enabled.
        if (log.isTraceEnabled() && logi.isTraceEnabled()) {
            log.trace(new StringBuilder("INIT [")
                    .append(getFullName())
                    .append("] subCodex = [")
                    .append(subCodex)
                    .append("]")
                    .toString());
            log.trace(new StringBuilder("INIT [")
                    .append(getFullName())
                    .append("] subkey = [")
                    .append(subkey)
                    .append("]")
                    .toString());

            log.trace(new StringBuilder("INIT [")
                    .append(getFullName())
                    .append("] prefix = [")
                    .append(prefix)
                    .append("]")
                    .toString());
            log.trace(new StringBuilder("INIT [")
                    .append(getFullName())
                    .append("] suffix = [")
                    .append(suffix)
                    .append("]")
                    .toString());
        }
    }

    @Override
    public boolean decode(CodexContext pctx, Map<String, Object> msg, ByteBuffer buf) throws Exception {
        // p marks the start of the next record. The finally block resets the buffer to p after
        // every pass, so a failed record leaves the buffer at its own start and only a successful
        // one moves it forward. An empty buffer skips the loop and returns true without writing
        // anything to msg.
        int p = buf.position();
        boolean res = true;
        // Counts how often each "@field" value has been seen, shared by prefix and suffix, so
        // repeated values get numbered keys. Scripted templates can also read it as midx.
        Map<String, Integer> midx = new HashMap<>();
        // Record number from 1; it is incremented after every pass, failed ones included.
        int mi = 1;

        StringBuffer multis = new StringBuffer();

        while (res && p < buf.limit()) {
            if (log.isDebugEnabled()) {
                log.debug(new StringBuilder("RES >>>> ").append(res).append("  ").append(p).append("  ").append(buf.position()).append("  ").append(buf.limit()).toString());
            }
            try {
                Stopwatch sw = Stopwatch.start("Codex.multisub.loadCodex.${1}", subCodex);

                // The sub-codex is looked up again for every record.
                Codex sc = cf.codex(subCodex);
                sw.stop();

                if (sc == null) {
                    throw new Exception(new StringBuilder().append("Subcodex not found '").append(subCodex).append("'").toString());
                }

                sw = Stopwatch.start("Codex.multisub.${1}", subCodex);
                Map<String, Object> smsg = pctx.createMessage();
                // Each record decodes into its own message under a child context.
                res = sc.decode(new CodexContext(pctx), smsg, buf);
                if (log.isTraceEnabled()) {
                    log.trace(new StringBuilder("DECODE [")
                            .append(getFullName())
                            .append("] SUBCODEX [")
                            .append(sc.getFullName())
                            .append("]  [")
                            .append(res)
                            .append("]  [")
                            .append(Util.dumpBean(smsg))
                            .append("]")
                            .toString());
                }

                sw.stop();

                if (res) {
                    String type = (String) smsg.get("!type");
                    if (type != null && type.length() > 0) {
                        if (multis.length() > 0) {
                            multis.append(' ');
                        }
                        multis.append(type);
                    }

                    sw = Stopwatch.start("Codex.multisub.keyfix.${1}", subCodex);

                    // Advances p only after a successful decode, so the finally block keeps the
                    // consumed bytes.
                    p = buf.position();
                    String pk;
                    String sk;
                    if (prefixScripted) {
                        // The prefix is evaluated as a triple-quoted template, with pmsg bound to
                        // the parent message, msg to the record and midx to the counters.
                        Binding binding = new Binding();
                        binding.setVariable("pmsg", msg);
                        binding.setVariable("msg", smsg);
                        binding.setVariable("midx", midx);
                        GShell gshell = new GShell(binding);
                        pk = gshell.evaluate(new StringBuilder("def value = \"\"\"").append(prefix).append("\"\"\"; return value").toString()).toString();
                    } else if (prefix != null && prefix.length() > 0) {
                        if (prefix.startsWith("@")) {
                            Object o = smsg.get(prefix.substring(1));
                            pk = o != null ? o.toString() : "";

                            // With prefix "@tag" and records tagged A, A, B, the prefixes are
                            // "A_", "A.1_" and "B_".
                            Integer idx = midx.get(pk);
                            if (idx == null) {
                                midx.put(pk, 1);
                                pk = new StringBuilder().append(pk).append("_").toString();
                            } else {
                                midx.put(pk, idx + 1);
                                pk = new StringBuilder().append(pk).append(".").append(idx).append("_").toString();
                            }
                        } else {
                            // Plain text gets an underscore, so "hdr" becomes "hdr_".
                            pk = new StringBuilder().append(prefix).append("_").toString();
                        }
                    } else {
                        pk = "";
                    }
                    // Mirrors the prefix rules with the underscore in front, for example "_A",
                    // "_A.1" or "_tail".
                    if (suffixScripted) {
                        Binding binding = new Binding();
                        binding.setVariable("pmsg", msg);
                        binding.setVariable("msg", smsg);
                        binding.setVariable("midx", midx);
                        GShell gshell = new GShell(binding);

                        sk = gshell.evaluate(new StringBuilder("def value = \"\"\"").append(suffix).append("\"\"\"; return value").toString()).toString();
                    } else if (suffix != null && suffix.length() > 0) {
                        if (suffix.startsWith("@")) {
                            Object o = smsg.get(suffix.substring(1));
                            sk = o != null ? o.toString() : "";

                            Integer idx = midx.get(sk);
                            if (idx == null) {
                                midx.put(sk, 1);
                                sk = new StringBuilder("_").append(sk).toString();
                            } else {
                                midx.put(sk, idx + 1);
                                sk = new StringBuilder("_").append(sk).append(".").append(idx).toString();
                            }
                        } else {
                            sk = new StringBuilder("_").append(suffix).toString();
                        }
                    } else {
                        sk = "";
                    }

                    // The suffix entry is written even when empty, because encode stops at the
                    // first record number without one.
                    if (pk.length() > 0) {
                        msg.put(new StringBuilder().append("!multicodex_prefix_").append(mi).toString(), pk);
                    }
                    if (sk.length() > 0) {
                        msg.put(new StringBuilder().append("!multicodex_suffix_").append(mi).toString(), sk);
                    } else {
                        msg.put(new StringBuilder().append("!multicodex_suffix_").append(mi).toString(), "");
                    }

                    sw.stop();

                    sw = Stopwatch.start("Codex.multisub.copymap.${1}", subCodex);
                    // Copies every key except "!raw" and "!codex". With a subkey template, the key
                    // is replaced by that template evaluated with id and val bound. Then prefix
                    // and suffix are added, so pk "A_", key "amount" and an empty suffix give
                    // "A_amount".
                    Iterator<String> ik = smsg.keySet().iterator();
                    while (ik.hasNext()) {
                        String k = ik.next();
                        Object v = smsg.get(k);

                        if (k != null && !k.equals("!raw") && !k.equals("!codex")) {
                            if (subkey != null && subkey.length() > 0) {
                                Binding binding = new Binding();
                                binding.setVariable("pmsg", msg);
                                binding.setVariable("msg", smsg);
                                binding.setVariable("id", k);
                                binding.setVariable("val", v);
                                GShell gshell = new GShell(binding);

                                k = gshell.evaluate(new StringBuilder("def value = \"\"\"").append(subkey).append("\"\"\"; return value").toString()).toString();
                            }
                            msg.put(new StringBuilder(pk).append(k).append(sk).toString(), v);
                        }
                    }
                    sw.stop();
                }

                // Rewritten on every pass, so it always holds the types gathered so far.
                msg.put(getName(), multis.toString());

            } catch (Exception ex) {
                // An exception counts as a failed record, which ends the loop and makes decode
                // return false.
                res = false;
                log.warn(ex.getMessage(), ex);
            } finally {
                buf.position(p);
            }

            mi++;
        }

        return res;
    }

    @Override
    public void encode(CodexContext pctx, boolean masked, Map<String, Object> msg) throws Exception {
        // Groups are encoded in record order starting from 1.
        int i = 1;
        while (true) {
            String suffix = (String) msg.get(new StringBuilder().append("!multicodex_suffix_").append(i).toString());
            if (suffix == null) {
                return;
            }

            if (log.isTraceEnabled()) {
                log.trace(new StringBuilder("ENCODE [")
                        .append(getFullName())
                        .append("] SUBCODEX [")
                        .append(getName())
                        .append("] [")
                        .append(i)
                        .append("] [")
                        .append(subCodex)
                        .append("]")
                        .toString());
            }
            Codex sc = cf.codex(subCodex);
            if (sc == null) {
                throw new Exception(new StringBuilder().append("Subcodex not found '").append(subCodex).append("'").toString());
            }

            // A missing prefix entry means the record had no prefix and matches from the start of
            // every key.
            String prefix = (String) msg.get(new StringBuilder().append("!multicodex_prefix_").append(i).toString());
            if (prefix == null) {
                prefix = "";
            }
            if (suffix == null) {
                suffix = "";
            }
            int pl = prefix.length();
            int sl = suffix.length();
            Map<String, Object> nmsg = pctx.createMessage();
            Iterator<Map.Entry<String, Object>> itr = msg.entrySet().iterator();

            // Every parent key that starts with the prefix and ends with the suffix is copied with
            // both removed. For example, prefix "A_", suffix "" and key "A_amount" give "amount".
            // When both are empty, every parent key matches, including the "!multicodex_" entries.
            while (itr.hasNext()) {
                Map.Entry<String, Object> me = itr.next();
                String k = me.getKey();
                if (k.startsWith(prefix) && k.endsWith(suffix)) {
                    nmsg.put(k.substring(pl, k.length() - sl), me.getValue());
                }
            }

            if (log.isTraceEnabled()) {
                log.trace(new StringBuilder("ENCODE [")
                        .append(getFullName())
                        .append("] SUBCODEX [")
                        .append(getName())
                        .append("] [")
                        .append(i)
                        .append("]  [")
                        .append(Util.dumpBean(nmsg))
                        .append("]")
                        .toString());
            }

            // Every group is encoded with the same context, not a child context as in decode.
            sc.encode(pctx, masked, nmsg);

            i++;
        }
    }
}
