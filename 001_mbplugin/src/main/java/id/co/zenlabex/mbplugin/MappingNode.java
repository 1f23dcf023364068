/*
 * Turns each incoming broker message into a new output tree by running configured mapping scripts,
 * then sends the result to "out", or hands errors to UtilMQ.propagateFailure. initConfig runs
 * under a static lock on start-up and again for every message, and it reloads only when timestamps
 * show a change. Each load checks a license file first, then compiles two kinds of data. The first
 * is mapping groups and lines, kept in a static map keyed by config root URL so that nodes sharing
 * a config share them. The second is "dtree" tables, held statically for every instance. evaluate
 * picks a MappingData per message, either a dtree walk or a mapping looked up by id, and every
 * value written goes through setValue.
 */
package id.co.zenlabex.mbplugin;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbInputTerminal;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbNode;
import com.ibm.broker.plugin.MbNodeInterface;

import groovy.lang.GString;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.ConfigFactory;
import id.co.zenlabex.config.LicenseException;
import id.co.zenlabex.config.MaskedString;
import id.co.zenlabex.config.Stopwatch;
import id.co.zenlabex.config.Util;
import id.co.zenlabex.config.UtilMQ;
import id.co.zenlabex.config.db.DBPool;
import id.co.zenlabex.mbplugin.codex.MappingScript;
import id.co.zenlabex.mbplugin.codex.UtilCodex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class MappingNode extends MbNode implements MbNodeInterface {

  /**
   * Replaced in onInitialize and at the start of each evaluate by the per-node, per-message logger
   * from LoggerNode.
   */
  Logger log = Logger.getLogger(this.getClass());
  
  /**
   * Becomes false once a license check fails. Because the reload condition in initConfig requires
   * it, no later reload happens for this instance.
   */
  boolean validLicense = true;
    
  
  /**
   * Static, so one load at a time runs across every instance of this class in the JVM. initConfig
   * waits up to configLockDelay ms for it, and if the wait times out it silently keeps the
   * previous configuration.
   */
  static final Lock configLock = new ReentrantLock();
  
  /**
   * Built from the part of configStr before "##". It stays null until a load succeeds, and
   * evaluate's failure path is then taken.
   */
  protected Config config;
  
  /**
   * Set to each mapping element as the load iterates, so it ends as the last one read. Its
   * timestamp against the timestamp field decides whether the next initConfig reloads. While it is
   * null, every call reloads.
   */
  protected Config configTS;
  
  /**
   * Raw node property of the form "configName##mappingIdExpression". The part after "##" is
   * optional.
   */
  String configStr;
  
  /**
   * Text after "##" in configStr. mappingIDScript is compiled from it on each load and evaluated
   * per message to name the mapping to run.
   */
  String mappingID;
  MappingScript mappingIDScript;
  
  /**
   * After a load this is the map held in cfgMappings for the config's root URL, so instances using
   * the same config build and read the same entries.
   */
  Map<String, MappingDataImpl> mappings = new HashMap<String, MappingDataImpl>();
  
  /**
   * Used by evaluate when mappingIDScript is null, with dtreeParent as its parameter.
   */
  MappingData mapping;
  
  /**
   * Recreated on every reload. Its evaluate reads the static dtrees table.
   */
  MappingData dtree;
  
  String dtreeParent;
  
  /**
   * Timestamp of configTS when the last load finished. onInitialize resets it to 0.
   */
  long timestamp;
  
  /**
   * Set after a load so that the next evaluate calls MappingScript.cleanCache once with the new
   * config timestamp.
   */
  boolean cleanCache = true;
 
  int systemDelay = 2000;
  
  /**
   * Milliseconds initConfig waits for configLock. It is refreshed from the configLockDelay
   * property on each attempt that gets the lock.
   */
  int configLockDelay = 300000;

  /**
   * Config root URL mapped to that config's compiled mappings by id. Lookups and inserts are
   * synchronized on this map.
   */
  static Map<String, Map<String, MappingDataImpl>> cfgMappings = new HashMap<String, Map<String, MappingDataImpl>>();
  
  /**
   * Constructor
   * 
   * @throws MbException
   */
  public MappingNode() throws MbException {

    // create terminals
    createInputTerminal("in");
    // evaluate propagates results through "out".
    createOutputTerminal("out");
    createOutputTerminal("failure");
  }

  /**
   * Only used in the reload debug log of initConfig.
   */
  public static String getNodeName() {
    return "ZenlabexMappingNode";
  }

  /**
   * Get the node configuration.
   * 
   * @return node configuration.
   */
  public String getConfig() {
    return configStr;
  }

  /**
   * Set the node configuration.
   * 
   * @param config node configuration to set.
   */
  public void setConfig(String config) {
    // Only stores the string. After the first load, a later change is parsed only once configTS is
    // null, the config timestamp is -1, or a mapping element's timestamp is newer.
    this.configStr = config;
  }

  
  /**
   * Two implementations: DTreeMapImpl walks the static dtree tables, and MappingDataImpl runs
   * groups of lines. Both write into nmb, the output message body.
   */
  public abstract class MappingData {
    public abstract String getId();
    public abstract void evaluate(MbElement nmb, MbMessage message, MbElement head, MbElement local, String dtreeParent)
        throws Exception;
  }

  /**
   * Group name mapped to a table of path key to DTreeMap, insertion-ordered so groups are walked
   * in config order. It is rebuilt whenever a loaded config is newer than dtreesTimestamp.
   */
  static Map<String, Map<String, DTreeMap>> dtrees = new LinkedHashMap<String, Map<String, DTreeMap>>();
  
  static long dtreesTimestamp;
  
  /**
   * One step of a dtree walk. value computes the next path key, and map holds the output names and
   * value scripts written at this step.
   */
  class DTreeMap {
    MappingScript value;
    Map<String, MappingScript> map = new LinkedHashMap<String, MappingScript>();
    DTreeMap(MappingScript value) {
      this.value = value;
    }
  }
  
  public class DTreeMapImpl extends MappingData {
    
    final String id;
    public DTreeMapImpl(String id) {
      this.id = id;
    }
    
    @Override
    public String getId() {
      return id;
    }

    @Override
    public void evaluate(MbElement nmb, MbMessage mbmsg, MbElement head, MbElement local, String dtreeParent)
        throws Exception {
  
      // Scripts in the walk see the message as a plain Map built by UtilMQ.convertMb2Map.
      Map<String, Object> msg = new HashMap<String, Object>();
      UtilMQ.convertMb2Map(mbmsg, msg);
      
      // Path keys already visited in the current group, used to stop cycles.
      Set<String> tvs = new HashSet<String>();
      
      // Entries whose name starts with "!" land in data. All others go in data/body, and both
      // folders are created when missing.
      MbElement data = UtilMQ.getMbFolder(nmb, "data", true);
      MbElement tar = UtilMQ.getMbFolder(data, "body", true);
      
      Iterator<Map.Entry<String, Map<String, DTreeMap>>> itr;
      synchronized (dtrees) {
        // Walks a copy taken under the lock, so a reload that clears dtrees meanwhile does not
        // disturb this loop. The old group tables stay reachable through the copied entries.
        itr = new LinkedList<Map.Entry<String, Map<String, DTreeMap>>>(dtrees.entrySet()).iterator();
      }
      while (itr.hasNext()) {
        Map.Entry<String, Map<String, DTreeMap>> me = itr.next();
        
        String group = me.getKey();
        Map<String, DTreeMap> mkv = me.getValue();
        try {
          // The walk starts at the parameter from evaluate ("!dtree#X"), or else at the message's
          // "!source" value.
          String tval = dtreeParent != null ? dtreeParent : (String) msg.get("!source");
          int recurse = 100;
          
          DTreeMap dt;
          tvs.clear();
          tvs.add(tval);
          // Example: if key "A" has a value script returning "B", the entries of "A" are written
          // and the walk continues at "B". It stops at a null key, at a key absent from the group,
          // or after 101 steps.
          while (tval != null && (dt = mkv.get(tval)) != null && recurse-- >= 0) {
            tval = dt.value.evalString(msg, null, null, null, 0, 0);
            // Raised before the current step's entries are written, so a cycle leaves only the
            // earlier steps' values in the output.
            if (tvs.contains(tval)) {
              throw new Exception("RECURSIVE VALUE");
            }
            tvs.add(tval);
            
            Iterator<Map.Entry<String, MappingScript>> itrx = dt.map.entrySet().iterator();
            while (itrx.hasNext()) {
              String vk = null;
              try {
                Map.Entry<String, MappingScript> v = itrx.next();
                vk = v.getKey();
                // A name prefixed with "!" is written under the output's data element without the
                // prefix. Other names go under its "body" child.
                if (vk.startsWith("!")) {
                  setValue(data, vk.substring(1), v.getValue().eval(msg, null, null, null, 0, 0));
                }
                else {
                  setValue(tar, vk, v.getValue().eval(msg, null, null, null, 0, 0));
                }
              }
              catch (Exception ex) {
                // A failing entry is logged and skipped. The other entries of the same step are
                // still written.
                log.warn("Warning calculate dtree-map value for '" + group + "' '" + tval + "' '" + vk + "' " + ex.getMessage(), ex);
              }
            }
          }
          // recurse ends as 100 minus the steps taken, so this error is raised whenever 100 or
          // more steps ran, even if the walk had ended on its own.
          if (recurse <= 0) {
            throw new Exception("RECURSE TOO DEEP");
          }
        }
        catch (Exception ex) {
          // An error ends only this group's walk. Values it already wrote stay, and the next group
          // is processed.
          log.warn("Warning calculate dtrere-map for '" + group + "' " + ex.getMessage(), ex);
        }
      }
    }
    
  }
  
  public class MappingDataImpl extends MappingData {
    String id;
    /**
     * Timestamp of the mapping element this was built from. initConfig rebuilds the mapping when
     * the element becomes newer.
     */
    long ts;

    List<MappingGroup> groups;

    public MappingDataImpl(String id, long ts) {
      this.id = id;
      this.ts = ts;
      groups = new LinkedList<MappingGroup>();
    }

    @Override
    public String toString() {
      return "{ id:[" + id + "]" + "  ts:[" + ts + "]\nGROUPS: " + Util.dumpBean(groups, "   ") + "\n}";
    }
    
    @Override
    public String getId() {
      return id;
    }

    @Override
    public void evaluate(MbElement nmb, MbMessage msg, MbElement head, MbElement local, String dtreeParent) throws Exception {
      Iterator<MappingGroup> img = groups.iterator();
      while (img.hasNext()) {
        MappingGroup mg = img.next();
        
        boolean flatten;
        MbElement tar;
        String px;
        
        // "flatten:a/b" writes every item's lines straight into folder a/b. With no item element,
        // evalName appends the item index to each plain name, so line "x" becomes "x2" for the
        // second item.
        if (mg.target.startsWith("flatten:")) {
          flatten = true;
          tar = UtilMQ.getMbFolder(nmb, mg.target.substring(8), true);
          px = null;
        }
        else {
          flatten = false;
          // "a/b/item" splits into folder "a/b" and per-item element "item". A target without an
          // inner slash uses the body itself as the folder, with the whole target as the element
          // name.
          int ix = mg.target.lastIndexOf('/');
          if (ix > 0) {
            tar = UtilMQ.getMbFolder(nmb, mg.target.substring(0, ix), true);
            px = mg.target.substring(ix + 1);
          }
          else {
            tar = nmb;
            px = mg.target;
            if (px.startsWith("/")) px = px.substring(1);
          }
        }

        // A "loop:" script must yield "count|xpath". The xpath nodes are processed count times,
        // and idx is the pass number, not the node position. Example: "3|/a/b" matching 2 nodes
        // gives 6 calls with idx 1,1,2,2,3,3 and size 3, and only the very first call has first
        // set.
        if (mg.source.startsWith("loop:")) {
          String str = mg.sourceScript.evalString(msg.getRootElement().getLastChild(), 
              msg.getRootElement(), local, null, 0, 0);
          int ix = str.indexOf("|");
          List lst = (List) msg.getRootElement().getLastChild().evaluateXPath(str.substring(ix + 1));
          
          int size;
          try {
            size = Integer.parseInt(str.substring(0, ix));
          }
          catch (Exception ex) {
            throw new RuntimeException("Invalid loop [" + mg.source + "] [" + str + "]", ex);
          }
          
          boolean first = true;
          for (int i = 1; i <= size; i++) {
            Iterator itx = lst.iterator();
            while (itx.hasNext()) {
              MbElement mb = (MbElement) itx.next();
              evaluateLine(mg, head, mb, nmb, tar, local, px, i, size, flatten, first);
              first = false;
            }
          }
        }
        else if (mg.source.startsWith("script:")) {
          // A "script:" result is spread into items. A Collection or an array gives one item per
          // element, idx counts from 1 and size is the length. Any other non-null value is a
          // single item with idx 1 and size 1, and null produces nothing.
          Object v = mg.sourceScript.eval(msg.getRootElement().getLastChild(), 
              msg.getRootElement(), local, null, 0, 0);
          if (v instanceof Collection) {
            Collection col = (Collection) v;
            int size = col.size();
            Iterator itr = col.iterator();
            int idx = 1;
            while (itr.hasNext()) {
              Object mb = itr.next();
              evaluateLine(mg, head, mb, nmb, tar, local, px, idx, size, flatten, idx == 1);
              ++idx;
            }
          }
          else if (v instanceof Object[]) {
            Object[] varr = (Object[]) v;
            int size = varr.length;
            for (int idx = 0; idx < size; ++idx) {
              Object mb = varr[idx];
              evaluateLine(mg, head, mb, nmb, tar, local, px, idx + 1, size, flatten, idx == 0);
            }
          }
          else if (v != null) {
            Object mb = v;
            evaluateLine(mg, head, mb, nmb, tar, local, px, 1, 1, flatten, true);
          }
        }
        else {
          // Without a prefix, the script's result is used as an XPath on the input body, and each
          // matched element becomes one item.
          String v = mg.sourceScript.eval(msg.getRootElement().getLastChild(), 
              msg.getRootElement(), local, null, 0, 0).toString();
          List lst = (List) msg.getRootElement().getLastChild().evaluateXPath(v);
          int idx = 1;
          int size = lst.size();
          Iterator itx = lst.iterator();
          while (itx.hasNext()) {
            MbElement mb = (MbElement) itx.next();
            evaluateLine(mg, head, mb, nmb, tar, local, px, idx, size, flatten, idx == 1);
            ++ idx;
          }
        }
      }
    }
  }

  public class MappingGroup {

    final String mapping;
    final String name;
    final String source;
    final String mappingScript;
    final MappingScript sourceScript;
    final String target;
    
    /**
     * Together with includeID, names a group in another mapping whose lines getLines merges ahead
     * of this group's own lines.
     */
    final String includeMappingID;
    final String includeID;

    /**
     * This group's own lines, in config order.
     */
    List<MappingLine> lines = new LinkedList<MappingLine>();

    /**
     * Built on first use by evaluateLine from the included and own lines, then reused for the life
     * of this group.
     */
    List<MappingLine> allLines;

    public MappingGroup(String mapping, String name, String source, String target, String includeMappingID, String includeID, 
        String mappingScript) throws Exception {
      this.mapping = mapping;
      this.name = name;
      this.source = source;
      
      this.includeMappingID = includeMappingID;
      this.includeID = includeID;
      
      this.mappingScript = mappingScript;
      // The source prefix is dropped before compiling but kept in source, because evaluate checks
      // it again to choose how to expand items.
      if (source.startsWith("loop:")) {
        sourceScript = MappingScript.initValue(config, MappingNode.this, mappingScript, source.substring(5));
      }
      else if (source.startsWith("script:")) {
        sourceScript = MappingScript.initValue(config, MappingNode.this, mappingScript, source.substring(7));
      }
      else {
        sourceScript = MappingScript.initValue(config, MappingNode.this, mappingScript, source);
      }
      // Only one leading slash is removed. evaluate strips a second one when the target has no
      // inner slash.
      if (target.startsWith("/")) {
        this.target = target.substring(1);
      }
      else {
        this.target = target;
      }
    }

    @Override
    public String toString() {
      return "{ source:[" + source + "]" + "  target:[" + target + "] " + "lines: "
          + Util.dumpBean(lines, "      ") + "\n" + "}";
    }

  }

  /**
   * From initConfig, config is the Config of the line's own element.
   */
  public class MappingLine {
    final String name;
    final String text;
    final String mappingScript;
    final MappingScript nameScript;
    final MappingScript textScript;
    
    final boolean isscript;

    public MappingLine(Config config, String name, String text, String mappingScript) throws Exception {
      this.name = name;
      this.text = text;
      this.mappingScript = mappingScript;
      
      
      // A line named "@" is compiled with MappingScript.init instead of initValue. evaluateLine
      // runs it and discards its result.
      if (name.equals("@")) {
        textScript = MappingScript.init(config, MappingNode.this, mappingScript, text);
      }
      else {
        textScript = MappingScript.initValue(config, MappingNode.this, mappingScript, text);
      }

      // Names containing "${" are compiled as scripts, so the output name can depend on the item.
      if (name.indexOf("${") >= 0) {
        nameScript = MappingScript.initValue(config, MappingNode.this, mappingScript, name);
      }
      else {
        nameScript = null;
      }
      
      isscript = textScript.isScript();
    }

    /**
     * A name script takes precedence and is never index-suffixed. Otherwise flatten appends idx,
     * so "amt" for item 3 becomes "amt3".
     */
    public String evalName(boolean flatten, Object msg, Object head, Object local, Object tar, int idx, int size) {
      if (nameScript != null) {
        return nameScript.evalString(msg, head, local, tar, idx, size);
      }
      
      if (flatten) {
        return name + idx;
      }
      
      return name;
    }

    public String evalString(Object msg, Object head, Object local, Object tar, int idx, int size) {
      return textScript.evalString(msg, head, local, tar, idx, size);
    }

    public Object eval(Object msg, Object head, Object local, Object tar, int idx, int size) {
      return textScript.eval(msg, head, local, tar, idx, size);
    }

    @Override
    public String toString() {
      return "{ name:[" + name + "]  TEXT:[" + text + "] }";
    }

  }

  public void initConfig() {
    try {
      // An InterruptedException here, like every other error in the load, reaches the outer catch
      // and is only logged.
      if (configLock.tryLock(configLockDelay, TimeUnit.MILLISECONDS)) {
        try {
          systemDelay = Util.getPropertyInt("systemDelay", Util.getPropertyInt("systemDelay", 2000));
          configLockDelay = Util.getPropertyInt("configLockDelay", Util.getPropertyInt("configLockDelay", 300000));
          
          // The first call always loads because configTS is null. Later calls load only when the
          // config reports timestamp -1 or the last mapping element is newer than the recorded
          // timestamp.
          if (validLicense && this.configStr != null && 
              (configTS == null || this.config.getTimestamp() == -1 || timestamp < configTS.getTimestamp())) {
            if (log.isDebugEnabled()) {
              log.debug("RELOAD CONFIG [" + getBroker().getName() + ":" + getMessageFlow().getName() + ":"
                    + getNodeName() + "] " + (configTS != null ? configTS.getTimestamp() : "NULL"));
            }
 
            try {
              File f = Util.path;
              // Exactly one file in Util.path matching id.co.zenlabex.*.license is accepted. None,
              // several, or an unreadable directory throws LicenseException.
              File[] fs = f.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                  return name.startsWith("id.co.zenlabex.") && name.endsWith(".license");
                }
                
              });
  
              if (fs == null || fs.length != 1) {
                throw new LicenseException();
              }
              // 20 rounds of 16 bytes each, the size of the MD5 digest that ends each round.
              byte[] expected = new byte[20 * 16];
              String licenseTitle = null;
              
              byte[] license;
              
              try {
                // The signed text is a fixed header line, then the license file name, then every
                // raw line up to the signature marker.
                StringBuffer sb = new StringBuffer();
                sb.append("licensing@vendor.example\n");
                sb.append(fs[0].getName()).append('\n');
                BufferedReader fin = null;
                try {
                  fin = new BufferedReader(new InputStreamReader(new FileInputStream(fs[0])));
                  String ln;
                  boolean reading = true;
                  Date validLicenseDate = null;
                  while (reading && (ln = fin.readLine()) != null) {
                    String lnt = ln.trim();
                    // The first trimmed line becomes the title logged on success.
                    if (licenseTitle == null) {
                      licenseTitle = lnt;
                    }
                    
                    // The expiry is parsed as dd/MM/yyyy. An unparsable date is ignored, which
                    // leaves the license without an expiry.
                    if (lnt.startsWith("LICENSE VALID UNTIL ")) {
                      try {
                        validLicenseDate = 
                            new SimpleDateFormat("dd/MM/yyyy").parse(lnt.substring("LICENSE VALID UNTIL ".length()).trim());
                      }
                      catch (Exception ex) {
                      }
                    }
                    // At least one of the whitespace-separated addresses must appear in the
                    // network interface text as "[HOST-ADDR:addr]". The check runs while the line
                    // is read, so a mismatch aborts before the signature is compared.
                    if (lnt.startsWith("LICENSE VALID IP ")) {
                      String[] ip = lnt.substring("LICENSE VALID IP ".length()).trim().split("\\s+");
                      boolean notFound = true;
                      
                      String netIf = Util.getNetworkInterface();
                      for (int i = 0, n = ip.length; i < n && notFound; ++i) {
                        if (netIf.indexOf("[HOST-ADDR:" + ip[i] + "]") >= 0) {
                          notFound = false;
                        }
                      }
                      
                      if (notFound) {
                        throw new LicenseException("Invalid [" + lnt + "]");
                      }
                    }
                      
                    // Same rule as the IP line, but matched as "[HW-ADDR:addr]".
                    if (lnt.startsWith("LICENSE VALID MAC ")) {
                      String[] ip = lnt.substring("LICENSE VALID MAC ".length()).trim().split("\\s+");
                      boolean notFound = true;
                      
                      String netIf = Util.getNetworkInterface();
                      for (int i = 0, n = ip.length; i < n && notFound; ++i) {
                        if (netIf.indexOf("[HW-ADDR:" + ip[i] + "]") >= 0) {
                          notFound = false;
                        }
                      }
                      
                      if (notFound) {
                        throw new LicenseException("Invalid [" + lnt + "]");
                      }
                    }
                      
                    // A line bounded by long runs of '=' and containing " BEGIN SIGN " ends the
                    // signed text. That line is not signed, and every later line is signature.
                    if (lnt.startsWith("==============") && lnt.endsWith("==============")) {
                      if (lnt.indexOf(" BEGIN SIGN ") > 0) {
                        reading = false;
                        continue;
                      }
                    }
                    sb.append(ln).append('\n');
                  }
                  // Checked only after all signed lines are read, so the IP and MAC lines are
                  // validated first.
                  if (validLicenseDate != null && validLicenseDate.before(new Date())) {
                    throw new LicenseException("Obsolete");
                  }
                  
                  byte[] licenseText = sb.toString().getBytes("UTF-8");
                  sb.setLength(0);
                  
                  // The remaining lines are joined and base64-decoded into the signature bytes
                  // compared below.
                  while ((ln = fin.readLine()) != null) {
                    sb.append(ln).append('\n');
                  }
                  license = Util.base64Decode(sb.toString());
  
                  MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                  MessageDigest md5 = MessageDigest.getInstance("MD5");
                  
                  // Each round feeds Util.crix into SHA-1 ahead of the rotated text, then applies
                  // SHA-1 followed by MD5 five times. The final 16 bytes fill expected at h*16.
                  for (int h = 0; h < 20; ++h) {
                    sha1.update(Util.crix);
  
                    // rotate the license text by an offset depending on the round
                    byte[] b1 = new byte[licenseText.length];
                    // Example: with 100 bytes of text, round 3 has offset 15, so b1 is bytes
                    // 15..99 followed by bytes 0..14.
                    int offset = (h * 5) % (licenseText.length / 2);
                    
                    for (int i = offset, j = 0, n = licenseText.length; i < n; ++i, ++j) {
                      b1[j] = licenseText[i];
                    }
                    
                    for (int i = 0, j = b1.length - offset, n = licenseText.length; j < n; ++i, ++j) {
                      b1[j] = licenseText[i];
                    }
                    
                    for (int i = 0; i < 5; ++i) {
                      b1 = sha1.digest(b1);
                      sha1.reset();
                      b1 = md5.digest(b1);
                      md5.reset();
                    }
                    
                    int pos = h * 16;
                    
                    // pos < nn keeps the copy inside expected, though each digest is 16 bytes and
                    // 20 rounds fill it exactly.
                    for (int i = 0, n = b1.length, nn = expected.length; i < n && pos < nn; ++i, ++pos) {
                      expected[pos] = b1[i];
                    }
                    
                  }
                }
                finally {
                  try {
                    fin.close();
                  }
                  catch (Exception ex) {
                  }
                }
              }
              catch (LicenseException ex) {
                // License errors keep their message. Any other failure in reading, decoding or
                // hashing becomes a plain LicenseException.
                throw ex;
              }
              catch (Throwable ex) {
                throw new LicenseException();
              }
  
              // Every one of the 320 bytes must match, and a different length fails at once.
              if (license.length != expected.length) {
                throw new LicenseException();
              }
              
              for (int i = 0, n = license.length; i < n; ++i) {
                if (license[i] != expected[i]) throw new LicenseException();
              }
              
              if (LoggerNode.liclog.isTraceEnabled()) {
                LoggerNode.liclog.trace("LICENSE " + licenseTitle + "\n" + Util.getLocationTrace());
              }
              else {
                LoggerNode.liclog.info(licenseTitle);
              }
            }
            catch (Exception ex) {
              // The config is left as it was. On a first load that means null, so each message
              // then ends in evaluate's failure path.
              validLicense = false;
              throw ex;
            }
              
            log.info("Parse config [" + this.configStr + "]");
            
            String cs = this.configStr;
            // Splits on the first "##". Example: "cfgA##expr" gives config name "cfgA" and mapping
            // id expression "expr".
            int ix = cs.indexOf("##");
            if (ix >= 0) {
              this.mappingID = cs.substring(ix + 2);
              cs = cs.substring(0, ix);
            }
            else {
              this.mappingID = null;
            }
            
            // When this returns null nothing is built, but the timestamp is still recorded below.
            this.config = ConfigFactory.getConfig(MappingNode.this, cs);
            if (this.config != null) {
              
              synchronized (cfgMappings) {
                mappings = cfgMappings.get(config.getRoot().getUrl());
                if (mappings == null) {
                  cfgMappings.put(config.getRoot().getUrl(), mappings = new HashMap<String, MappingDataImpl>());
                }
              }
              
              // Cached on the loader as a parameter so later loads skip the lookup. An absent
              // attribute becomes "". The value is passed to every MappingScript compile as its
              // script context.
              String mappingScript = (String) config.getLoader().getParam("/*/attribute[@id = 'mapping-script']");
              if (mappingScript == null) {
                config.getLoader().setParam("/*/attribute[@id = 'mapping-script']", mappingScript = 
                    config.getStringValue("/*/attribute[@id = 'mapping-script']", ""));
              }
              
              // read dtree
              synchronized (dtrees) {
                // The table is shared by every instance, so a node whose config is older than the
                // last build reuses the tables built from the newer config.
                if (dtreesTimestamp < config.getTimestamp()) {
                  dtrees.clear();
                  
                  List<Config> lc = new LinkedList<Config>();

                  Iterator<Config> itr = config.getList("/*").iterator();
                  while (itr.hasNext()) {
                    lc.addAll(itr.next().getList("dtree-map"));
                  }
                  
                  log.debug("TODO DONE dtress " + lc.size());
                  for (int i = 0, n = lc.size(); i < n; ++i) {
                    Config cn = lc.get(i);
                    String group = cn.getStringValue("param[@id = 'group']");
                    String path = cn.getStringValue("param[@id = 'path']");
                    String value = cn.getStringValue("param[@id = 'value']");
                    
                    Map<String, DTreeMap> mdt = dtrees.get(group);
                    if (mdt == null) {
                      // A repeated group and path pair replaces the earlier entry.
                      dtrees.put(group, mdt = new LinkedHashMap<String, DTreeMap>());
                    }
                    
                    log.debug("TODO INIT dtres initValue.1 " + i);
                    DTreeMap dt = new DTreeMap(MappingScript.initValue(config, MappingNode.this, mappingScript, value));
                    log.debug("TODO DONE dtres initValue.1 " + i);
                    List<Config> dtvlc = cn.getList("map");
                    for (int j = 0, nj = dtvlc.size(); j < nj; ++j) {
                      Config cm = dtvlc.get(j);
                      
                      String cmn = cm.getStringValue("param[@id = 'name']");
                      String cmv = cm.getStringValue("param[@id = 'value']");
                      // Entries missing a name or a value are skipped.
                      if (cmn != null && cmv != null) {
                        log.debug("TODO INIT dtres initValue.2 " + i);
                        dt.map.put(cmn, MappingScript.initValue(config, MappingNode.this, mappingScript, cmv));
                        log.debug("TODO DONE dtres initValue.2 " + i);
                      }
                    }
                    
                    mdt.put(path, dt);
                  }
                  
                  dtreesTimestamp = config.getTimestamp();
                }
                dtree = new DTreeMapImpl("");
              }
              log.debug("TODO DONE dtress");
              
              UtilCodex.getDTrees(config, this);
            
              // Locking the shared map keeps instances with the same config from building or
              // replacing mappings concurrently.
              synchronized(mappings) {
                List<Config> lmap = new LinkedList<Config>();

                Iterator<Config> itr = config.getList("/*").iterator();
                while (itr.hasNext()) {
                  lmap.addAll(itr.next().getList("mapping"));
                }
                log.debug("TODO DONE config.getList(/*/mapping) " + lmap.size());
               
                Iterator<Config> itr1 = lmap.iterator();
                while (itr1.hasNext()) {
                  // If there are no mapping elements, configTS keeps its previous value. On a
                  // first load it stays null, so every call reloads.
                  Config mc = configTS = itr1.next();
                  String mcid = mc.getStringValue("@id");
                  
                  MappingDataImpl mapping = mappings.get(mcid);
                  if (mapping != null) {
                    // A stale mapping's groups are emptied before removal, so a holder of the old
                    // object sees no groups. A current one is reused unchanged.
                    if (mapping.ts < mc.getTimestamp()) {
                      mapping.groups = new LinkedList<MappingGroup>();
                      mappings.remove(mcid);
                      mapping = null;
                    }
                  }
                  
                  if (mapping == null) {
                    mapping = new MappingDataImpl(mcid, mc.getTimestamp());
                    List<Config> lst = mc.getList("group");
                    log.debug("TODO DONE mc.getList(group)");
                    Iterator<Config> itr2 = lst.iterator();
                    while (itr2.hasNext()) {
                      Config c = itr2.next();
                      MappingGroup mg = new MappingGroup(mapping.id, c.getStringValue("@id"), c.getStringValue("param[@id = 'source']"),
                          c.getStringValue("param[@id = 'target']"), c.getStringValue("@include_mapping_id"),
                          c.getStringValue("@include_id"), mappingScript);
                      mapping.groups.add(mg);
                      
                      List<Config> lines = c.getList("line");
                      log.debug("TODO DONE c.getList(line)");
                      Iterator<Config> itr3 = lines.iterator();
                      while (itr3.hasNext()) {
                        Config c2 = itr3.next();
                        try {
                          // A line that fails to compile aborts the whole load with its mapping,
                          // group and line ids. Mappings already stored remain.
                          mg.lines.add(new MappingLine(c2, c2.getStringValue("@name"), c2.getStringValue("text()", ""),
                              mappingScript));
                        }
                        catch (Exception ex) {
                          throw new Exception("Error at [" + mcid + "] [" + c.getStringValue("@id") + "] ["
                              + c2.getStringValue("@name") + "] " + ex.getMessage(), ex);
                        }
                      }
                    }
                    
                    // Shared only once every group and line has compiled, so a failed build is
                    // tried again on the next load.
                    mappings.put(mcid, mapping);
                    if (log.isDebugEnabled()) {
                      log.debug("MAPPING [" + mcid + "] ==> " + Util.dumpBean(mapping));
                    }
                    
                  }
                }
                
                // Compiled with an empty script context, unlike the mapping lines.
                this.mappingIDScript = MappingScript.initValue(config, MappingNode.this, "", this.mappingID);
              }
              
              cleanCache = true;
            }
            // Without any mapping element this records 0.
            timestamp = configTS != null ? configTS.getTimestamp() : 0;
            
            log.info("Done init config [" + this.configStr + "]");
          }            
        }
        finally {
          configLock.unlock();
        }
      }
    }
    catch (Exception ex) {
      log.warn(ex.getMessage(), ex);
    }
  }
  
  @Override
  public void onInitialize() throws MbException {
    LoggerNode.initLog(this);
    // Switches to the node's own logger after LoggerNode has set it up.
    log = LoggerNode.getLogger(this, null);
    
    this.timestamp = 0;
    
    LoggerNode.initNode(this);

    // The first load. A failure is only logged, and the node still starts.
    initConfig();
    
    if (LoggerNode.sslog.isInfoEnabled()) {
      LoggerNode.sslog.info("Node " + getBroker().getName() + " " + getExecutionGroup().getName() + " " + getMessageFlow()
          + " started.");
    }
  }

  @Override
  public void onDelete() {
    // Clears the shared database pool and unregisters this node from LoggerNode.
    DBPool.clean();

    LoggerNode.deleteNode(this);
  }

  @Override
  public void evaluate(MbMessageAssembly assembly, MbInputTerminal in) throws MbException {
    log = LoggerNode.getLogger(this, assembly);

    MbMessage msg = assembly.getMessage();//Get input message
    // The output is built on a copy. The input message stays unchanged and is what the scripts
    // read.
    MbMessage nmsg = new MbMessage(msg);//Copy of input message
    MbMessageAssembly nassembly = null;

    Stopwatch sw = null;
    String param = null;
    
    try {
      // Runs for every message and takes the static lock each time, so messages wait while any
      // instance is loading.
      initConfig();

      if (cleanCache) {
        MappingScript.cleanCache(config.getTimestamp());
        cleanCache = false;
      }
      
      sw = Stopwatch.isDisabled() ? Stopwatch.disabled() : Stopwatch.start("MappingNode.${1}.${2}", new Object[] {getMessageFlow().getName(), getName() } );
      
      LoggerNode.tlog(this, "evaluate");
      
      // The body of the copy, the root's last child. Mappings write into it.
      MbElement nmb = nmsg.getRootElement().getLastChild();
      
      if (LoggerNode.imlog.isInfoEnabled()) {
        String value = (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date())) + " "
            + getBroker().getName() + "." + getExecutionGroup().getName() + "." + getMessageFlow().getName()
            + "." + getName();

        // Adds an arrival stamp under the "log" folder of the body's last child.
        UtilMQ.getMbFolder(nmb.getLastChild(), "log", true)
            .createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "MappingNode_IN", value);
      }
            
      // Removes the first element of the copied body, so the output starts without it and mappings
      // build its content from the original input.
      nmb.getFirstChild().detach();
            
      nassembly = new MbMessageAssembly(assembly, nmsg);
      
      MbElement head = msg.getRootElement().getLastChild().getLastChild();
      MbElement local = assembly.getLocalEnvironment().getRootElement();
      
      MappingData md;
      if (mappingIDScript != null) {
        // The id script is evaluated against the input body and local environment. "!dtree" walks
        // from the message's "!source", and "!dtree#X" walks from key X.
        String mid = mappingIDScript.evalString(msg.getRootElement().getLastChild(), null, local, null, 0, 0);
        if ("!dtree".equals(mid)) {
          md = dtree;
          param = null;
        }
        else if (mid != null && mid.startsWith("!dtree#")) {
          md = dtree;
          param = mid.substring("!dtree#".length());
        }
        else {
          md = mappings.get(mid);
          if (md == null) {
            // An unknown or null id sends the message to the failure path.
            throw new Exception("Mapping '" + mid + "' not found");
          }
          if (log.isDebugEnabled()) {
            log.debug("Mapping use [" + mid + "]");
          }
        }
      }
      else {
        md = mapping;
        param = dtreeParent;
      }
  
      md.evaluate(nmb, msg, head, local, param);
      
      if (LoggerNode.imlog.isInfoEnabled()) {
        // Map Info log
        MbElement pmdl = UtilMQ.getMbFolder(nmb.getLastChild(), "log", true);
        // Collects the log values already in the output, so entries copied from the input log are
        // not duplicated.
        Set<String> logs = new HashSet<String>();
        MbElement mdl = pmdl.getFirstChild();
        while (mdl != null) {
          logs.add(mdl.getValueAsString());
          mdl = mdl.getNextSibling();
        }
        
        // Copies the input body's last-child "log" entries whose value is not already present,
        // keeping their names.
        mdl = msg.getRootElement().getLastChild().getLastChild().getFirstElementByPath("log");
        if (mdl != null) {
          mdl = mdl.getFirstChild();
          while (mdl != null) {
            String str = mdl.getValueAsString();
            if (!logs.contains(str)) {
              pmdl.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, mdl.getName(), str);
            }
            mdl = mdl.getNextSibling();
          }
        }
        
        String value = (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date())) + " "
            + getBroker().getName() + "." + getExecutionGroup().getName() + "." + getMessageFlow().getName()
            + "." + getName();

        pmdl.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "MappingNode_OUT", value);
      }

      nmsg.finalizeMessage(1);

      getOutputTerminal("out").propagate(nassembly);
    }
    catch (Exception ex) {
      log.warn(ex.getMessage(), ex);
      // The failure path receives the original assembly, not the partly built output.
      UtilMQ.propagateFailure(this, ex.getMessage(), ex, assembly, null);
    }
    finally {
      if (sw != null) sw.stop();
      // Runs after either path, so the copied message is cleared whether or not it was propagated.
      nmsg.clearMessage();

      log.debug("MEMORY USAGE " + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024.) + " of "
          + (Runtime.getRuntime().totalMemory() / 1024.));
    }
  }

  /**
   * Converts a script result to text, then writes it as the named child of e, or removes that
   * child when the text is null or "null". Any value containing a character outside printable
   * ASCII is escaped and flagged with an "escape" child.
   */
  protected void setValue(MbElement e, String name, Object value) throws Exception {
    String str;
    
    boolean masked = false;

    if (value instanceof String) {
      str = (String) value;
    }
    else if (value instanceof GString) {
      str = value.toString();
    }
    else if (value instanceof MaskedString) {
      str = ((MaskedString) value).encrypt();
      masked = true;
    }
    else if (value instanceof Number) {
      str = ((Number) value).toString();
    }
    else if (value instanceof UtilMQ.MbElementWrap) {
      MbElement mb = ((UtilMQ.MbElementWrap) value).mb();
      // An element already flagged as escaped is unescaped first, so the raw text is checked and
      // escaped again only when needed.
      if (mb.getFirstElementByPath("escape") != null) {
        str = Util.unescape(mb.getValueAsString());
      }
      else {
        str = mb.getValueAsString();
      }
      masked = mb.getFirstElementByPath("masked") != null;
    }
    else if (value instanceof MbElement) {
      MbElement mb = (MbElement) value;
      if (mb.getFirstElementByPath("escape") != null) {
        str = Util.unescape(mb.getValueAsString());
      }
      else {
        str = mb.getValueAsString();
      }
      masked = mb.getFirstElementByPath("masked") != null;
    }
    else if (value != null) {
      // Other types are rejected. evaluateLine adds the line text to the error.
      throw new RuntimeException("VALUE [" + Util.dumpBean(value) + "] not suported.");
    }
    else {
      str = null;
    }
    
    boolean safe = true;
    // The literal text "null" is treated like a null value and removes the child.
    if ("null".equals(str)) {
      str = null;
    }

    if (str != null) {
      for (int i = 0, n = str.length(); safe && i < n; ++i) {
        char ch = str.charAt(i);
        if ((int) ch < 32 || (int) ch >= 127) {
          safe = false;
        }
      }
    }
    
    if (!safe && str != null) {
      // escape non printable characters as \\uXXXX
      StringBuffer sb = new StringBuffer();
      for (int i = 0, n = str.length(); i < n; ++i) {
        char ch = str.charAt(i);
        if ((int) ch >= 32 && (int) ch < 127 && ch != '\\') {
          sb.append(ch);
        }
        else {
          sb.append("\\u");
          for (int shift = 12; shift >= 0; shift -= 4) {
            int d = (int) ch >> shift & 0xf;
            sb.append((char) (d < 10 ? d + '0' : d + 'A' - 10));
          }
        }
      }
      MbElement mbv = UtilMQ.getMbFolder(e, name, true);
      mbv.setValue(sb.toString());
      UtilMQ.getMbFolder(mbv, "escape", true, 50331904).setValue("true");
      if (masked) {
        UtilMQ.getMbFolder(mbv, "masked", true, 50331904).setValue("true");
      }
    }
    else if (str == null) {
      // A null value removes the existing child instead of writing an empty one.
      MbElement mbf = UtilMQ.getMbFolder(e, name, false);
      if (mbf != null) mbf.detach();
    }
    else {
      MbElement mbv = UtilMQ.getMbFolder(e, name, true);
      mbv.setValue(str);
      if (masked) {
        UtilMQ.getMbFolder(mbv, "masked", 50331904).setValue("true");
      }
    }
  }
    
    
  /**
   * Builds the effective line list for mg into lines and returns the next "@" counter. Included
   * group lines come first, then mg's own lines. A same-named line is removed and re-added, so it
   * both overrides and moves to the end.
   */
  public int getLines(Map<String, MappingLine> lines, MappingGroup mg, int idx) {
    MappingDataImpl md = mappings.get(mg.includeMappingID);
    String gid = mg.includeID;
    // An include naming an unknown mapping or group adds nothing.
    if (md != null && gid != null) {
      Iterator<MappingGroup> itr = md.groups.iterator();
      while (itr.hasNext()) {
        MappingGroup mgx = itr.next();
        if (gid.equals(mgx.name)) {
          idx = getLines(lines, mgx, idx);
        }
      }
    }
    
    Iterator<MappingLine> itr = mg.lines.iterator();
    while (itr.hasNext()) {
      MappingLine ml = itr.next();
      if ("@".equals(ml.name)) {
        // "@" lines all keep their place under numbered keys. Example: included x, y, @ followed
        // by own x gives y, @system:0, x.
        lines.put("@system:" + idx, ml);
        ++idx;
      }
      else {
        lines.remove(ml.name);
        lines.put(ml.name, ml);
      }
    }
    
    return idx;
  }
  
  public void evaluateLine(MappingGroup mg, MbElement head, Object src, MbElement nmb, MbElement tar, MbElement local, String px, int idx, int size, boolean flatten, boolean first) throws Exception {
    
    MbElement mbt;
    if (flatten) {
      mbt = tar;
    }
    else if (px == null || px.length() == 0) {
      mbt = tar;
    }
    else {
      // The first item fills the px element (getMbFolder with creation enabled), and each later
      // item appends a new px sibling. Example: three matches for "item" give three "item"
      // elements.
      if (first) {
        mbt = UtilMQ.getMbFolder(tar, px, true);
      }
      else {
        mbt = tar.createElementAsLastChild(MbElement.TYPE_NAME, px, null);
      }
    }

    List<MappingLine> lines = mg.allLines;
    // The merged list is built once and reused for every later item and message.
    if (lines == null) {
      Map<String, MappingLine> mlines = new LinkedHashMap<String, MappingLine>();
      getLines(mlines, mg, 0);
      
      mg.allLines = lines = new LinkedList<MappingLine>();
      for (MappingLine ml : mlines.values()) {
        lines.add(ml);
      }
    }
    
    if (log.isTraceEnabled()) {
      log.trace("MappingLine " + Util.dumpBean(lines));
      log.trace("MappingLine start");
    }
    Iterator<MappingLine> itr = lines.iterator();
    while (itr.hasNext()) {
      MappingLine line = itr.next();
      
      if (log.isTraceEnabled()) {
        log.trace("MappingLine " + line);
      }
      
      try {
        String name = line.evalName(flatten, src, head, local, tar, idx, size);
        // Dispatch uses the evaluated name. "!" writes onto the group folder instead of the item
        // element, "ns:" sets a namespace, "LocalEnv:" writes under the local environment root,
        // and any other name becomes a child of the item element.
        if (name.startsWith("!")) {
          setValue(tar, name.substring(1), line.eval(src, head, local, mbt, idx, size));
        }
        else if (name.equals("@")) {
          line.eval(src, head, local, mbt, idx, size);
        }
        else if (name.startsWith("ns:")) {
          UtilMQ.setMbNamespace(mbt, name.substring(3), line.evalString(src, head, local, mbt, idx, size));
        }
        else if (name.startsWith("LocalEnv:")) {
          setValue(local, name.substring("LocalEnv:".length()), line.eval(src, head, local, mbt, idx, size));
        }
        else {
          setValue(mbt, name, line.eval(src, head, local, mbt, idx, size));
        }
      }
      catch (Exception ex) {
        // Any failure aborts the rest of this item and the message, and the error carries the
        // line's source text.
        throw new Exception("Error in script [" + line.text + "] " + ex.getMessage(), ex);
      }
    }
    
    if (log.isTraceEnabled()) {
      log.trace("MappingLine end");
    }
  }
}
