/*
 * Turns each mapping in the loaded configuration into compiled Groovy classes, and can load them
 * back. compile() walks mapping, group and line entries and builds one MappingScript subclass per
 * line from the shared mapping-script text plus that line's script. It compiles each mapping into
 * its own folder under mapx, zips the folder into an .hmx archive and then deletes the folder.
 * load() rebuilds the same package and class names from the same config, puts every archive on one
 * class loader and instantiates each class into mappingScripts, so it relies on compile() having
 * run against that config. The config is cached in a field by the first successful getConfig call.
 */
package id.co.zenlabex.mbplugin;

import groovy.lang.GroovyClassLoader;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.ConfigFactory;
import id.co.zenlabex.config.Util;
import id.co.zenlabex.mbplugin.codex.MappingScript;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;

public class MappingCompiler {

    Logger log = Logger.getLogger(getClass());

    Config config;

    /**
     * Escapes a string into an identifier fragment: letters and digits pass through, '_' doubles
     * to "__", and any other char becomes '_' plus its code's last two hex digits. For example
     * "req-core" gives "req_2dcore". Doubling '_' keeps a literal "_2d" (written "__2d") apart
     * from an escaped '-'. For a non-letter above 0xFF only the low two hex digits survive, so '€'
     * (0x20AC) gives "_ac".
     */
    public String normid(String v) {
        StringBuffer sb = new StringBuffer();
        int il = v.length();
        for (int i = 0; i < il; i++) {
            char ch = v.charAt(i);
            if (ch == '_') {
                sb.append("__");
            } else if (Character.isLetterOrDigit(ch)) {
                sb.append(ch);
            } else {
                sb.append("_");
                String hex = "00" + Integer.toHexString((int) ch);
                sb.append(hex.substring(hex.length() - 2));
            }
        }
        return sb.toString();
    }

    /**
     * File-name form: letters, digits and the chars "+-=_., " are kept, and anything else becomes
     * '$' plus two hex digits. For example "a/b" gives "a$2fb".
     */
    public String normname(String v) {
        StringBuffer sb = new StringBuffer();
        int il = v.length();
        for (int i = 0; i < il; i++) {
            char ch = v.charAt(i);
            if (!Character.isLetterOrDigit(ch) && "+-=_., ".indexOf(ch) < 0) {
                sb.append("$");
                String hex = "00" + Integer.toHexString((int) ch);
                sb.append(hex.substring(hex.length() - 2));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }


    /**
     * Depth-first delete: children go before their directory, because a directory is only removed
     * once it is empty. A path that doesn't exist is left alone, and failed deletes are ignored
     * here; compile() checks whether the folder still exists afterwards.
     */
    public void deleteTree(File f) {
        if (f.isDirectory()) {
            for (File cf : f.listFiles()) {
                deleteTree(cf);
            }
            f.delete();
        } else if (f.isFile()) {
            f.delete();
        }
    }

    /**
     * Puts the folder's contents, not the folder itself, at the archive root, so class files sit
     * at paths that match their packages, as the URL class loader in load() expects. If folder is
     * not a directory the archive is written empty.
     */
    public void zipFolder(File folder, File zip) throws IOException {
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(zip));
            if (folder.isDirectory()) {
                for (File f : folder.listFiles()) {
                    zipFolder(zos, "", f);
                }
            }
        } finally {
            if (zos != null) zos.close();
        }
    }

    /**
     * Directories add no entry of their own and only extend the prefix. For example, path "id/"
     * and a directory "co" give "id/co/", and a file beneath it becomes the entry "id/co/X.class".
     */
    public void zipFolder(ZipOutputStream zos, String path, File f) throws IOException {
        if (f.isFile()) {
            zos.putNextEntry(new ZipEntry(path + f.getName()));
            byte buf[] = new byte[1024];
            InputStream fis = null;
            try {
                fis = new FileInputStream(f);
                int len;
                // read returns -1 at end of stream, and a zero-length read just writes nothing.
                while ((len = fis.read(buf)) >= 0) {
                    zos.write(buf, 0, len);
                }
            } finally {
                fis.close();
            }
        } else if (f.isDirectory()) {
            String npath = path.length() == 0 ? f.getName() + "/" : path + f.getName() + "/";
            for (File cf : f.listFiles()) {
                zipFolder(zos, npath, cf);
            }
        }
    }

    public Config getConfig() {
        if (config != null) {
            return config;
        }
        String cfgStr = null;
        cfgStr = "db://../CodexTester/db-config-41.xml";
        return getConfig(cfgStr);
    }


    /**
     * The first successful load wins: later calls with a different string still return that first
     * config. Checked failures are rethrown unchecked with the same message.
     */
    public Config getConfig(String cfgStr) {

        try {
            if (config != null) {
                return config;
            }
            log.info("loading config...");
            return config = ConfigFactory.getConfig(null, cfgStr);

        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public void compile() {
        try {
            log.info("start compiling...");
            Config config = getConfig();

            long tz = System.currentTimeMillis();

            // The output folder is relative to the working directory and is rebuilt from scratch
            // on each compile.
            File dest = new File("mapx");
            deleteTree(dest);

            // If deleteTree could not remove the old output, compile stops here rather than mixing
            // old and new classes.
            if (dest.exists()) {
                throw new Exception("DEST EXIST.");
            }
            dest.mkdirs();

            // This text is pasted into every generated class body ahead of evalScript, so members
            // defined there are visible to every line's script.
            String mappingScript = config.getStringValue("/*/attribute[@id = 'mapping-script']", "");
            List<Config> lmap = config.getList("/*/mapping");

            Iterator<Config> litr = lmap.iterator();
            while (litr.hasNext()) {
                Config mc = litr.next();
                String mcid = mc.getStringValue("@id");
                String nmcid = normid(mcid);

                // Temporary per-mapping class folder. It is zipped to "_" + normname + ".hmx" once
                // all of the mapping's lines are compiled.
                File destFolder = new File(dest, "M" + normname(mcid));
                // A fresh compiler setup and class loader per mapping; every line of one mapping
                // compiles into the same target folder.
                CompilerConfiguration conf = new CompilerConfiguration();
                conf.setTargetDirectory(destFolder);
                GroovyClassLoader gcl = new GroovyClassLoader();

                log.info("MAPPING [" + mcid + "]");
                List<Config> lst = mc.getList("group");

                Iterator<Config> itr = lst.iterator();
                while (itr.hasNext()) {
                    Config c = itr.next();
                    String gid = c.getStringValue("@id");

                    String ngid = normid(gid);

                    log.info("   GROUP [" + gid + "]");

                    Iterator<Config> itr2 = c.getList("line").iterator();
                    while (itr2.hasNext()) {
                        Config c2 = itr2.next();

                        String name = c2.getStringValue("@name");
                        String fn = "C" + normid(name);
                        // Package is "id.co.zenlabex.mapx.m" + normid(mapping) + ".g" +
                        // normid(group), and the class is "C" + normid(line name). For example
                        // mapping "req-core", group "1", line "X" gives
                        // id.co.zenlabex.mapx.mreq_2dcore.g1.CX; load() recomputes the same name.
                        String fp = "id.co.zenlabex.mapx.m" + nmcid + ".g" + ngid;
                        String script = c2.getStringValue("text()", "");

                        // Logs the element names of the line, its parent and its grandparent
                        // alongside the generated class name.
                        log.info("      LINE [" + fp + "." + fn + "] = [" + c2.getStringValue("name()") + "|" + c2.getConfig("..").getStringValue("name()") + "|" + c2.getConfig("../..").getStringValue("name()") + "]");

                        String code;

                        // A line named "@" supplies the whole method body verbatim, so its script
                        // must contain its own return.
                        if (name.equals("@")) {
                            code = "package " + fp + ";\n" +
                                    "public class " + fn + " extends id.co.zenlabex.mbplugin.codex.MappingScript { // [" + mcid + "] [" + gid + "] [" + name + "]\n" +
                                    mappingScript + "\n" +
                                    "\tpublic Object evalScript(Object msg, Object head, Object local, Object tar, int idx, int size) {\n" +
                                    script + "\n" +
                                    "\t}\n" +
                                    "}";
                        } else if (script.startsWith("${") && script.indexOf("}") + 1 == script.length()) {
                            // A script that is exactly "${expr}" (starts with "${" and its first
                            // '}' is the last char) becomes "return expr;", so the value keeps its
                            // own type. For example "${msg.a}" gives "return msg.a;". If expr
                            // itself holds a '}', the earlier brace fails this test and the line
                            // falls through to the string form.
                            code = "package " + fp + ";\n" +
                                    "public class " + fn + " extends id.co.zenlabex.mbplugin.codex.MappingScript { // [" + mcid + "] [" + gid + "] [" + name + "]\n" +
                                    mappingScript + "\n" +
                                    "\tpublic Object evalScript(Object msg, Object head, Object local, Object tar, int idx, int size) {\n" +
                                    "\treturn " + script.substring(2, script.length() - 1) + ";\n" +
                                    "\t}\n" +
                                    "}";

                        } else {
                            // Any other script is wrapped in a triple-quoted Groovy string, so
                            // ${...} placeholders inside it are interpolated and the result is
                            // string-like.
                            code = "package " + fp + ";\n" +
                                    "public class " + fn + " extends id.co.zenlabex.mbplugin.codex.MappingScript { // [" + mcid + "] [" + gid + "] [" + name + "]\n" +
                                    mappingScript + "\n" +
                                    "\tpublic Object evalScript(Object msg, Object head, Object local, Object tar, int idx, int size) {\n" +
                                    "\t\tdef value = \"\"\"" + script + "\"\"\";\n" +
                                    "\t\treturn value\n" +
                                    "\t}\n" +
                                    "}";

                        }

                        // One compilation unit per line. The first failure logs the numbered
                        // source and aborts the whole compile through the outer catch, leaving
                        // mapx only partly built.
                        try {
                            CompilationUnit cu = new CompilationUnit(gcl);
                            cu.configure(conf);
                            cu.addSource(fn, new ByteArrayInputStream(code.getBytes()));
                            cu.compile();

                        } catch (Throwable e) {
                            log.warn("CODE ERROR [" + mcid + "] [" + gid + "] [" + name + "] " + e.getMessage() + "\n" + Util.addLineNumber(code));
                            throw new Exception("ERROR");
                        }
                    }

                }

                // Zipping and then deleting the folder leaves only .hmx archives in mapx.
                zipFolder(destFolder, new File(dest, "_" + normname(mcid) + ".hmx"));
                deleteTree(destFolder);
            }

            log.info("DONE IN " + (System.currentTimeMillis() - tz));

        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        } finally {
            log.info("done.");
        }

    }


    /**
     * Filled by load() and read by test(); keyed by fully qualified generated class name.
     */
    Map<String, MappingScript> mappingScripts = new HashMap<String, MappingScript>();

    public void load() {
        try {
            log.info("load all class...");
            Config config = getConfig();

            long tz = System.currentTimeMillis();

            // compile() leaves each mapping's classes zipped in mapx/_<mapping>.hmx
            List<URL> hmx = new ArrayList<URL>();
            // One archive URL per mapping, named the same way compile() names them.
            for (Config mc : config.getList("/*/mapping")) {
                hmx.add(new File("mapx", "_" + normname(mc.getStringValue("@id")) + ".hmx").toURI().toURL());
            }
            // The parent is the context loader so that MappingScript resolves to the same class
            // this code casts to.
            URLClassLoader ucl = new URLClassLoader(hmx.toArray(new URL[0]), Thread.currentThread().getContextClassLoader());

            GroovyClassLoader gcl = new GroovyClassLoader(ucl);

            List<Config> lmap = config.getList("/*/mapping");
            Iterator<Config> litr = lmap.iterator();
            while (litr.hasNext()) {
                Config mc = litr.next();
                String mcid = mc.getStringValue("@id");
                String nmcid = normid(mcid);

                List<Config> lst = mc.getList("group");

                Iterator<Config> itr = lst.iterator();
                while (itr.hasNext()) {
                    Config c = itr.next();
                    String gid = c.getStringValue("@id");

                    String ngid = normid(gid);

                    Iterator<Config> itr2 = c.getList("line").iterator();
                    while (itr2.hasNext()) {
                        Config c2 = itr2.next();

                        String name = c2.getStringValue("@name");
                        String fn = "C" + normid(name);
                        String fp = "id.co.zenlabex.mapx.m" + nmcid + ".g" + ngid;

                        String fc = fp + "." + fn;

                        // A class that fails to load or instantiate is logged and skipped, and the
                        // remaining lines still load.
                        try {
                            MappingScript ms = (MappingScript) gcl.loadClass(fc).newInstance();
                            mappingScripts.put(fc, ms);

                        } catch (Exception e) {
                            log.warn(e.getMessage(),e);
                        }


                    }

                }
            }
            log.info("DONE IN " + (System.currentTimeMillis() - tz));

        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        } finally {
            log.info("done.");
        }


    }

    /**
     * Needs load() to have run first; otherwise the lookup returns null and the resulting
     * exception is only logged.
     */
    public void test() {
        try {
            log.info("start test...");

            MappingScript ms = mappingScripts.get("id.co.zenlabex.mapx.mreq_2dcore_2eitm_2dprima_2ereversal_2dmaster.g1.CTLBWC2");
            log.info(">>> " + ms.getClass().getName());

            Map<String, Object> msg = new HashMap<String, Object>();
            msg.put("dspTransactionCode", "1234");

            // Evaluates with a one-field message map and null or zero for every other argument.
            log.info("EXEC >>> " + ms.evalString(msg, null, null, null, 0, 0));


        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        } finally {
            log.info("done.");
        }
    }

    public void testMap() {
        try {
            log.info("start test...");

            Map<String,String> map = new HashMap<String,String>();
            map.put("1","satu");
            map.put("2","dua");
            map.put("3","tiga");

            log.info(">>> "+Util.dumpBean(map));

            // Removing through the values() iterator drops the whole entry from the map, so the
            // second dump shows two entries.
            Iterator<String> itr = map.values().iterator();
            while (itr.hasNext()) {
                String s = itr.next();
                if ("dua".equals(s)) {
                    itr.remove();
                }
            }

            log.info(">>> "+Util.dumpBean(map));

        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        } finally {
            log.info("done.");
        }
    }


    public static void main(String[] args) {
        try {

            Util.initLog4J();
            MappingCompiler mc = new MappingCompiler();

            // A single argument is the config location; loading it before compile() means
            // compile's no-argument getConfig finds it cached.
            if (args.length == 1) {
                mc.getConfig(args[0]);
            }


            mc.compile();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
