/*
 * A broker input node that periodically runs Groovy monitor scripts taken from configuration. Each
 * run() first calls initConfig(), which, under a lock shared by every instance, verifies a license
 * file and then parses the config and rebuilds the Service list from its monitor elements whenever
 * a reload is due. run() then walks the services, runs each one whose nextRun has passed, stores
 * the script result as its status and schedules its next run. A license failure blocks every later
 * reload for that instance, and initErrCount makes run() return early after failed initialisation.
 */
package id.co.zenlabex.mbplugin;

import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbInputNode;
import com.ibm.broker.plugin.MbInputNodeInterface;
import com.ibm.broker.plugin.MbMessageAssembly;

import groovy.lang.Binding;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.ConfigFactory;
import id.co.zenlabex.config.GScript;
import id.co.zenlabex.config.LicenseException;
import id.co.zenlabex.config.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public class MonitorNode extends MbInputNode implements MbInputNodeInterface {
    /**
     * Once cleared by a license failure, the reload condition in initConfig can no longer hold for
     * this instance.
     */
    boolean validLicense = true;
    /**
     * Consecutive initConfig failures; reset to 0 after any pass that throws nothing.
     */
    int initErrCount = 0;
    Logger log = Logger.getLogger(getClass());


    /**
     * Static, so config loading is serialised across all MonitorNode instances in the JVM.
     */
    protected static final Lock configLock = new ReentrantLock();
    protected Config config;
    protected String configStr;
    /**
     * Timestamp of the config last loaded; onInitialize sets it to 0 so a newer config triggers a
     * reload.
     */
    protected long timestamp;

    /**
     * Guarded by synchronising on the list itself, both here when it is rebuilt and in run() when
     * it is read.
     */
    protected List<Service> services = new LinkedList<Service>();

    int systemDelay = 2000;
    int configLockDelay = 300000;


    public MonitorNode() throws MbException {
        LoggerNode.initLog(this);
        createOutputTerminal("out");
        createOutputTerminal("failure");
        setAttribute("firstParserClassName", "XMLNSC");
    }

    public static String getNodeName() {
        return "ZenlabexMonitorNode";
    }


    public String getConfig() {
        return configStr;
    }

    public void setConfig(String config) {
        this.configStr = config;
    }

    /**
     * Resets the stored timestamp and loads config right away instead of waiting for the first
     * run().
     */
    public void onInitialize() {
        LoggerNode.initLog(this);
        log = LoggerNode.getLogger(this, null);
        timestamp = 0;
        initConfig();
    }

    public void onDelete() {
        if (log.isDebugEnabled()) {
            log.debug("delete MonitorNode");
        }
    }


    /**
     * Waits up to configLockDelay ms for the shared lock. If the lock isn't obtained nothing is
     * loaded, yet the call still counts as a success.
     */
    public void initConfig() {
        try {
            if (configLock.tryLock(configLockDelay, TimeUnit.MILLISECONDS)) {
                try {
                    systemDelay = Util.getPropertyInt("systemDelay", Util.getPropertyInt("systemDelay", 2000));
                    configLockDelay = Util.getPropertyInt("configLockDelay", Util.getPropertyInt("configLockDelay", 300000));

                    // Reload when the license hasn't failed, a location is set, and there is no
                    // config yet, or the config reports -1, or its timestamp is newer than the
                    // last one loaded. Each reload repeats the license check.
                    if (validLicense && configStr != null && (config == null || config.getTimestamp() == -1 || timestamp < config.getTimestamp())) {
                        if (log.isDebugEnabled()) {
                            log.debug("RELOAD CONFIG " + "[" + getBroker().getName() + ":" + getMessageFlow().getName() + ":" + getNodeName() + "] " + (config != null ? config.getTimestamp() : "NULL"));
                        }

                        try {
                            File f = Util.path;
                            File[] fs = f.listFiles(new FilenameFilter() {
                                public boolean accept(File dir, String name) {
                                    return name.startsWith("id.co.zenlabex.") && name.endsWith(".license");
                                }
                            });

                            // Exactly one file named id.co.zenlabex.*.license must exist in
                            // Util.path; none or several raise LicenseException.
                            if (fs != null && fs.length == 1) {


                                // The expected signature is 320 bytes: 20 rounds of one 16-byte
                                // MD5 output each.
                                byte[] lbx = new byte[320];
                                String licenseTitle = null;
                                byte[] license;

                                try {

                                    // The signed text starts with a fixed line and the license
                                    // file's name, so renaming the file changes what is signed.
                                    StringBuffer sb = new StringBuffer();
                                    sb.append("licensing@vendor.example\n");
                                    sb.append(fs[0].getName()).append('\n');

                                    String ln;

                                    BufferedReader fin = null;
                                    try {
                                        fin = new BufferedReader(new InputStreamReader(new FileInputStream(fs[0])));

                                        boolean ndone = true;
                                        Date validLicenseDate = null;
                                        while (ndone && (ln = fin.readLine()) != null) {
                                            String lnt = ln.trim();
                                            // The first trimmed line becomes the title that is
                                            // logged on success.
                                            if (licenseTitle == null) {
                                                licenseTitle = lnt;
                                            }
                                            // An expiry date that fails to parse is ignored, which
                                            // leaves no expiry check.
                                            if (lnt.startsWith("LICENSE VALID UNTIL ")) {
                                                try {
                                                    validLicenseDate = new SimpleDateFormat("dd/MM/yyyy").parse(lnt.substring(20).trim());
                                                } catch (Exception e) {}
                                            }
                                            // At least one listed IP must appear as
                                            // "[HOST-ADDR:ip]" in the interface description, or
                                            // the license is rejected; MAC lines below work the
                                            // same way with "[HW-ADDR:...]".
                                            if (lnt.startsWith("LICENSE VALID IP ")) {
                                                String[] ip = lnt.substring(17).trim().split("\\s+");
                                                boolean nf = true;

                                                String nif = Util.getNetworkInterface();

                                                for (int i = 0, il = ip.length; i < il && nf; i++) {
                                                    if (nif.indexOf("[HOST-ADDR:" + ip[i] + "]") >= 0) {
                                                        nf = false;
                                                    }
                                                }

                                                if (nf) {
                                                    throw new LicenseException("Invalid [" + lnt + "]");
                                                }
                                            }
                                            if (lnt.startsWith("LICENSE VALID MAC ")) {
                                                String[] ip = lnt.substring(18).trim().split("\\s+");
                                                boolean nf = true;
                                                String nif = Util.getNetworkInterface();
                                                for (int i = 0, il = ip.length; i < il && nf; i++) {
                                                    if (nif.indexOf("[HW-ADDR:" + ip[i] + "]") >= 0) {
                                                        nf = false;
                                                    }
                                                }
                                                if (nf) {
                                                    throw new LicenseException("Invalid [" + lnt + "]");
                                                }
                                            }
                                            // The BEGIN SIGN separator ends the header and is not
                                            // itself signed. Every other header line is appended
                                            // untrimmed, as read.
                                            if (lnt.startsWith("==============") && lnt.endsWith("==============") && lnt.indexOf(" BEGIN SIGN ") > 0) {
                                                ndone = false;
                                            } else {
                                                sb.append(ln).append('\n');
                                            }
                                        }

                                        if (validLicenseDate != null) {
                                            // The date parses to midnight, so the license stops
                                            // being valid once that day begins.
                                            if (validLicenseDate.before(new Date())) {
                                                throw new LicenseException("Obsolete");
                                            }
                                        }

                                        byte[] lrt = sb.toString().getBytes("UTF-8");
                                        sb.setLength(0);

                                        // Everything after the separator is base64 text holding
                                        // the stored signature.
                                        while ((ln = fin.readLine()) != null) {
                                            sb.append(ln).append('\n');
                                        }
                                        license = Util.base64Decode(sb.toString());


                                        // Each of the 20 rounds h rotates the header bytes left by
                                        // ix = (h*5) % (length/2), for example 15 bytes when the
                                        // length is 100 and h is 3. It then hashes them five
                                        // times, alternating SHA-1 and MD5, and stores the final
                                        // 16 bytes at offset h*16.
                                        MessageDigest md1 = MessageDigest.getInstance("SHA-1");
                                        MessageDigest md2 = MessageDigest.getInstance("MD5");
                                        for (int h = 0; h < 20; h++) {
                                            md1.update(Util.crix);
                                            byte[] lru = new byte[lrt.length];
                                            int ix = (h * 5) % (lrt.length / 2);
                                            for (int i = ix, j = 0, il = lrt.length; i < il; i++, j++) {
                                                lru[j] = lrt[i];
                                            }
                                            for (int i = 0, j = lru.length - ix, il = lrt.length; j < il; i++, j++) {
                                                lru[j] = lrt[i];
                                            }

                                            for (int i = 0; i < 5; i++) {
                                                lru = md1.digest(lru);
                                                md1.reset();
                                                lru = md2.digest(lru);
                                                md2.reset();
                                            }
                                            for (int i = 0, j = h * 16, il = lru.length, jl = lbx.length; i < il && j < jl; i++, j++) {
                                                lbx[j] = lru[i];
                                            }
                                        }

                                    } finally {
                                        try { fin.close(); } catch (Exception e) {}
                                    }

                                } catch (LicenseException ex) {
                                    throw ex;
                                } catch (Throwable ex) {
                                    throw new LicenseException();
                                }

                                // The stored and derived signatures must match in length and in
                                // every byte.
                                if (license.length != lbx.length) throw new LicenseException();
                                for (int i = 0, il = license.length; i < il; i++) {
                                    if (license[i] != lbx[i]) throw new LicenseException();
                                }

                                // Trace level adds the caller's location to the logged title.
                                if (LoggerNode.liclog.isTraceEnabled()) {
                                    LoggerNode.liclog.trace("LICENSE " + licenseTitle+"\n"+Util.getLocationTrace());
                                } else {
                                    LoggerNode.liclog.info(licenseTitle);
                                }

                            } else {
                                throw new LicenseException();
                            }
                        } catch (Exception ex) {
                            // Any license failure blocks later reloads for this instance and
                            // rethrows, so initErrCount goes up.
                            validLicense = false;
                            throw ex;
                        }


                        log.info("Parse config [" + configStr + "]");
                        config = ConfigFactory.getConfig(this, configStr);
                        if (config != null) {
                            // Rebuilt under the list's lock so run() never reads a half-filled
                            // list; statuses start over because every Service object is new.
                            synchronized (services) {
                                services.clear();

                                Iterator<Config> itr = config.getList("/*/monitor").iterator();
                                while (itr.hasNext()) {
                                    Config c = itr.next();

                                    services.add(new Service(c));
                                }
                            }
                        }
                        timestamp = config.getTimestamp();
                    }
                } finally {
                    configLock.unlock();
                }
            }

            initErrCount = 0;
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
            initErrCount++;
        }

    }


    /**
     * Returns 104 after an initialisation failure and 102 otherwise, pacing itself with sleeps.
     */
    public int run(MbMessageAssembly msgAssembly) throws MbException {
        Service svc;

        try {

            initConfig();

            // Two or more consecutive failures return at once; exactly one failure waits 3 s
            // first.
            if (initErrCount > 1) {
                return 104;
            }
            if (initErrCount > 0) {
                try {
                    Thread.sleep(3000);
                } catch (Throwable x) {}
                return 104;
            }


            // Walks the list by index and takes the lock for each element only, so a concurrent
            // rebuild can shift entries. The walk ends at the first index past the end.
            int ix = 0;
            // now is fixed once per pass, so every service that runs in this pass is rescheduled
            // from the same base time.
            long now = System.currentTimeMillis();
            do {
                synchronized (services) {
                    if (ix < services.size()) {
                        svc = services.get(ix);
                    } else {
                        svc = null;
                    }
                    ix++;
                }
                if (svc != null) {
                    if (svc.nextRun < now) {
                        Binding b = svc.script.getBinding();
                        b.setVariable("service", svc);
                        b.setVariable("log", log);

                        if (log.isTraceEnabled()) {
                            log.trace("RUN SCRIPT [" + svc.scriptText + "\n]---------------------------------");
                        }
                        Object or;
                        try {
                            or = svc.script.run();
                        } catch (Throwable ex) {
                            StringWriter sw = new StringWriter();
                            PrintWriter pw = new PrintWriter(sw);
                            ex.printStackTrace(pw);
                            pw.close();

                            or = "ERROR " + sw.toString();
                            if (log.isTraceEnabled()) {
                                log.trace("SCRIPT ERROR: " + ex.getMessage(), ex);
                            }
                        }

                        String res = or != null ? or.toString() : null;

                        // statusChange records only switches between null and non-null; a change
                        // from one non-null text to another doesn't move it.
                        if (res == null) {
                            if (svc.status != null) {
                                svc.statusChange = System.currentTimeMillis();
                            }
                        } else {
                            if (svc.status == null) {
                                svc.statusChange = System.currentTimeMillis();
                            }
                        }
                        svc.status = res;
                        svc.nextRun = now + svc.delay;
                    }
                }

            } while (svc != null);
            // A 5 s pause after every pass limits how often scripts are checked.
            try {
                Thread.sleep(5000);
            } catch (Throwable x) {}


        } catch (Throwable ex) {
            log.warn(ex.getMessage(), ex);
            try {
                Thread.sleep(3000);
            } catch (Throwable x) {}
            return 102;
        } finally {

            // Clears this thread's log4j nested diagnostic context on every exit path.
            NDC.remove();
        }
        return 102;
    }


    class Service {
        String id;
        String scriptText;
        GScript script;
        long nextRun, statusChange, delay;
        String status;

        public Service(Config c) {
            id = c.getStringValue("@id");
            script = new GScript(scriptText = c.getStringValue("."));
            delay = Math.max(15000, c.getIntegerValue("@delay", 0));
            statusChange = System.currentTimeMillis();
        }
    }
}
