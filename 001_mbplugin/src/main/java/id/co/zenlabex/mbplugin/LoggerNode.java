/*
 * A broker message-flow node that writes each passing message to log4j and then forwards it
 * unchanged to its "out" terminal. The static initLog finds the most specific log4j XML file under
 * Util.path for the node's broker, execution group and flow, substitutes ${broker} and
 * ${executionGroup}, and reconfigures log4j when the chosen file changes; on its first run it also
 * logs build changelog details. getLogger pushes NDC context (a transaction or socket id plus a
 * BROKER path) worked out from its argument and returns the node class's logger. evaluate builds
 * the log text from a Groovy script and optional tree dumps, then propagates. The static fields
 * logCfg, fls, logCheck, init, changeLog, lchangeLog and logCounter are shared by every node in
 * the JVM.
 */
package id.co.zenlabex.mbplugin;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbInputTerminal;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbNode;
import com.ibm.broker.plugin.MbNodeInterface;
import com.ibm.jvm.Dump;

import groovy.lang.GroovyClassLoader;

import id.co.zenlabex.config.GroovyValue;
import id.co.zenlabex.config.Stopwatch;
import id.co.zenlabex.config.Util;
import id.co.zenlabex.config.UtilMQ;
import id.co.zenlabex.config.db.DBPool;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Logger node
 <p>Special loggers
 <pre>
 tlog  id.co.zenlabex.Trace
 imlog id.co.zenlabex.InMessageLog
 </pre>
 <p>NDC (NDC context)
 <p>TX:ID  //will be included in any logger within transaction context
 <p>BROKER:parts

 <p>Logging configuration is looked up in the configuration path, e.g.:
 <pre>
 log4j-BROKER-EXECGROUP.xml
 </pre> 

 <p>${broker} and ${executionGroup} are replaced with current broker and exec group.
 */
public class LoggerNode extends MbNode  implements MbNodeInterface {

    /**
     * Replaced in evaluate by the logger getLogger returns, after the NDC for the current message
     * has been pushed.
     */
    protected Logger log = Logger.getLogger(getClass());
    
    /**
     * Named categories whose configured levels steer behaviour: tlog gates the trace lines from
     * tlog(), imlog gates the copy-and-tag path in evaluate, and sslog receives the startup build
     * summary.
     */
    public static Logger liclog = Logger.getLogger("id.co.zenlabex.License");
    public static Logger tlog = Logger.getLogger("id.co.zenlabex.Trace");
    public static Logger imlog = Logger.getLogger("id.co.zenlabex.InMessageLog");
    public static Logger sslog = Logger.getLogger("id.co.zenlabex.StartStopLog");
    public static Logger memlog = Logger.getLogger("id.co.zenlabex.DebugMemory");

    /**
     * Empty until the first evaluate, which sets it to broker.group.flow.node (each part passed
     * through Util.normid); blog is then the logger of that name, and its level decides whether
     * this node logs at all.
     */
    protected String blogid = "";
    protected Logger blog = tlog;

    protected String level;
    /**
     * Set by setLevel; messages are written at this level when blog is enabled for it.
     */
    protected Level ilevel = Level.INFO;
    protected String text;
    protected GroovyValue textScript;
    protected String type;
    /**
     * Set by setType: 0 all, 1 root, 2 body, 3 none. It picks what getLogMessage dumps and the
     * default for the full-dump property.
     */
    protected int itype = 0;
    
    /**
     * True until initLog has logged the build summary; onDelete sets it back so the summary is
     * logged again after a reload.
     */
    protected static boolean init = true;
    
    /**
     * fls is the lastModified of the loaded config file, logCheck the earliest time of the next
     * file check, and logCfg the file currently loaded (null when none is loaded).
     */
    protected static long fls=0;
    protected static long logCheck=0;
    protected static File logCfg;

    protected GroovyClassLoader gcl;
    
    static String changeLog;
    /**
     * lchangeLog is the earliest time changeLog may be logged again; logCounter counts evaluate
     * calls since it was last logged.
     */
    static long lchangeLog;
    static int logCounter;

    /**
     * One hour in milliseconds: 60*60*1000 = 3,600,000.
     */
    static long CHANGELOG_TX=60*60*1000l;
    static boolean initListener = true;
    /**
     * Set by onInitialize so that onDelete takes at most one heap dump for each time it is set.
     */
    static boolean dump = false;
    
    
    public LoggerNode() throws MbException {
        // Configures logging before the terminals are created, so the node can log from the start.
        initLog(this);
        createInputTerminal("in");
        createOutputTerminal("out");
    }

    /**
     * The message string is built only when trace is enabled; if the broker or flow lookups throw,
     * a shorter line with the error is traced instead.
     */
    public static void tlog(MbNode mbn, String msg) {
        if(tlog.isTraceEnabled()) {
            try {
                tlog.trace(mbn.getClass().getName()+"  "+mbn.getBroker().getName()+" - "+mbn.getMessageFlow().getName()+" - "+mbn.getName()+" - "+msg);
            } catch(Exception ex) {
                tlog.trace(mbn.getClass().getName()+" -ERR- "+ex.getMessage(), ex);
            }
        }
    }
    
    @Override
    public void onInitialize() {
        dump = true;
        LoggerNode.initLog(this);
        LoggerNode.initNode(this);
        // The loader used by setText to compile the text script, created here with the thread's
        // context class loader as parent.
        gcl = new GroovyClassLoader(Thread.currentThread().getContextClassLoader());
    }
    
    /* (non-Javadoc)
     * @see com.ibm.broker.plugin.MbNode#onDelete()
     */
    @Override
    public void onDelete() {
        // Releases the shared DB pool and the Groovy class cache built up by this node's scripts.
        DBPool.clean();
        if(gcl != null) gcl.clearCache();        

        // Class lock so that when several nodes are deleted together, only the first one that sees
        // dump set takes the dump, and only while the SYSDUMP category is at debug.
        synchronized(LoggerNode.class) {
            if(Logger.getLogger("SYSDUMP").isDebugEnabled() && dump) {
                dump = false;
                log.warn("HEAP DUMP!!!");
                Dump.HeapDump();
                log.warn("HEAP DUMP DONE");
            }
        }
        
        LoggerNode.deleteNode(this);
        // purge all appenders
        Logger.getRootLogger().removeAllAppenders();
        // With logCfg null and init true, the next initLog reloads the config file at once and
        // logs the build summary again.
        logCfg = null;
        init = true;

        // id stays null if the broker or execution-group lookup throws, and is passed to
        // Stopwatch.dump as it is.
        String id = null;
        try {
            id = this.getBroker().getName()+"-"+this.getExecutionGroup().getName();
        } catch(Exception ex) {
        }
        Stopwatch.dump(id);
    }

    
    /**
     * Empty hooks called from onInitialize and onDelete.
     */
    public static void initNode(MbNode n) {
    }
    public static void deleteNode(MbNode n) {
    }
    
    /**
     * Scan in XML DOM all strings, replace the ${broker} and ${executionGroup} with
     * supplied broker and execution group name
     * @param n
     * @param broker
     * @param execGroup 
     */
    protected static void fixLogConfig(Node n, String broker, String execGroup) {        
        // Recursive walk: an Element visits its attributes and then its children, attribute and
        // text nodes get the substitution, and any other node (such as the Document) just recurses
        // into its children.
        if(n instanceof Element) {
            Element e = (Element) n;
            NamedNodeMap attrs = e.getAttributes();
            int attrCount = attrs.getLength();
            for(int i=0; i<attrCount; i++) {
                fixLogConfig(attrs.item(i), broker, execGroup);
            }
            
            NodeList nl = e.getChildNodes();
            int childCount = nl.getLength();
            for(int i=0;i<childCount;i++) {
                fixLogConfig(nl.item(i), broker, execGroup);
            }
        } else if(n instanceof Attr) {
            Attr attr = (Attr) n;
            String txt = attr.getTextContent();
            // Example: with broker "BRK1" and group "EG2", the value
            // "logs/${broker}-${executionGroup}.log" becomes "logs/BRK1-EG2.log".
            txt = txt.replaceAll("\\$\\{broker\\}", broker).replaceAll("\\$\\{executionGroup\\}", execGroup);
            attr.setTextContent(txt);
        } else if(n instanceof Text) {
            Text textNode = (Text) n;
            String txt = textNode.getTextContent();
            txt = txt.replaceAll("\\$\\{broker\\}", broker).replaceAll("\\$\\{executionGroup\\}", execGroup);
            textNode.setTextContent(txt);
        } else {
            NodeList nl = n.getChildNodes();
            int childCount = nl.getLength();
            for(int i=0;i<childCount;i++) {
                fixLogConfig(nl.item(i), broker, execGroup);
            }
        }
    }
    
    
    
    
    protected static void initLogger(File f, String broker, String execGroup) throws SAXException, IOException, ParserConfigurationException  {
        // Parse, parser-setup and IO errors reach the caller; initLog catches them as Throwable.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
        fixLogConfig(doc, broker, execGroup);
        // Configuring from the already-patched DOM element means the placeholders never reach
        // log4j.
        DOMConfigurator.configure(doc.getDocumentElement());
    }
    
    /**
     * Standalone run that loads a config file from a relative path, with fixed broker and group
     * names.
     */
    public static void main(String[] args) {
        try {
            System.out.println("START...");
            initLogger(new File(("../tester/log4j.xml")), "broker", "execGroup");
            System.out.println("END.");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public synchronized static void initLog(MbNode n) {
        // Pushes the BROKER NDC for this node; with a null object getLogger takes its default
        // branch.
        getLogger(n, null);
        if(tlog.isTraceEnabled()) {
            try {
                tlog.trace("INIT NODE ["+n.getClass().getName()+"] -- ["+n.getBroker().getName()+"] ["+n.getMessageFlow().getName()+"]");
            } catch(Exception ex) {
                tlog.trace("INIT NODE ["+n.getClass().getName()+"] -- ("+ex.getMessage()+")");
            }
        }
        
        // Checks for config files at most once every 2 seconds across all nodes, or at once when
        // nothing is loaded; logCheck moves forward before the work, so a failed load is retried
        // only after that delay.
        if(logCfg ==null || logCheck < System.currentTimeMillis()) {
            logCheck = System.currentTimeMillis()+2000;
            try {
                id.co.zenlabex.config.Util.loadProperty();
                // Lookup order, first existing file wins. For broker B, group G and flow F:
                // log4j-B-G-F.xml, log4j-B-G.xml, log4j-G.xml, log4j-B-F.xml, log4j-F.xml,
                // log4j-B.xml, log4j.xml.
                File f = new File(id.co.zenlabex.config.Util.path, "log4j-"+n.getBroker().getName()+"-"+n.getExecutionGroup().getName()+"-"+n.getMessageFlow().getName()+".xml");
                if(!f.exists()) f = new File(id.co.zenlabex.config.Util.path, "log4j-"+n.getBroker().getName()+"-"+n.getExecutionGroup().getName()+".xml");
                if(!f.exists()) f = new File(id.co.zenlabex.config.Util.path, "log4j-"+n.getExecutionGroup().getName()+".xml");
                if(!f.exists()) f = new File(id.co.zenlabex.config.Util.path, "log4j-"+n.getBroker().getName()+"-"+n.getMessageFlow().getName()+".xml");
                if(!f.exists()) f = new File(id.co.zenlabex.config.Util.path, "log4j-"+n.getMessageFlow().getName()+".xml");
                if(!f.exists()) f = new File(id.co.zenlabex.config.Util.path, "log4j-"+n.getBroker().getName()+".xml");
                if(!f.exists()) f = new File(id.co.zenlabex.config.Util.path, "log4j.xml");

                // If no candidate exists, the current configuration is left as it is.
                if(f.exists()) {
                    // Reloads in three cases: nothing loaded or the loaded file is gone, a
                    // different file now wins the lookup, or the same file has a newer
                    // lastModified. Appenders are removed first so the new configuration does not
                    // add to the old ones.
                    if(logCfg == null || !logCfg.exists()) {
                        Logger.getRootLogger().removeAllAppenders();
                        initLogger(f, n.getBroker().getName(), n.getExecutionGroup().getName());
                        logCfg = f;
                        fls = f.lastModified();
                    } else if( ! logCfg.getCanonicalPath().equals(f.getCanonicalPath())) {
                        Logger.getRootLogger().removeAllAppenders();
                        initLogger(f, n.getBroker().getName(), n.getExecutionGroup().getName());
                        logCfg = f;
                        fls = f.lastModified();
                    } else if(fls < f.lastModified()) {
                        Logger.getRootLogger().removeAllAppenders();
                        initLogger(f, n.getBroker().getName(), n.getExecutionGroup().getName());
                        logCfg = f;
                        fls = f.lastModified();
                    }
                }

            } catch(Throwable ex) {
                // Throwable is caught so a bad config cannot stop node construction or message
                // processing.
                id.co.zenlabex.config.Util.slog("error loading logger", ex);
                ex.printStackTrace();
            }

        }
        // Runs once per init cycle and gathers the build info for the three changelog resources
        // into one sslog entry.
        if(init) {
            StringWriter swcl = new StringWriter();
            PrintWriter pwcl = new PrintWriter(swcl);
            for(String fid : new String[]{"htcp","hcx","config"}) {
                InputStream in = LoggerNode.class.getResourceAsStream("/change-"+fid+".log");
                if(in != null) {
                    BufferedReader lin = null;
                    try {
                        lin = new BufferedReader(new InputStreamReader(in));
                        // At debug each changelog is copied in full; at trace the process
                        // environment is added after it.
                        if(sslog.isDebugEnabled()) {
                            pwcl.println("BUILD ["+fid+"]");
                            for(String ln=null; (ln=lin.readLine()) !=null; ) {
                                pwcl.println("    "+ln);
                            }
                            if(sslog.isTraceEnabled()) {
                                pwcl.println("ENV: "+id.co.zenlabex.config.Util.dumpBean(System.getenv()));
                            }
                        } else {
                            String cs=null;
                            String user=null;
                            String date=null;
                            // Otherwise only the first 10 lines are read, keeping the first
                            // changeset, user and date header found, with "--" for any that are
                            // missing. Example: "changeset:   42:ab12" gives substring(10).trim()
                            // = "42:ab12".
                            for(int i=0; i<10; ++i) {
                                String ln = lin.readLine();
                                if(ln == null) {
                                    break;
                                }
                                if(ln.startsWith("changeset:") && cs == null) {
                                    cs = ln.substring(10).trim();
                                } else if(ln.startsWith("user:") && user == null) {
                                    user = ln.substring(5).trim();
                                } else if(ln.startsWith("date:") && date == null) {
                                    date = ln.substring(5).trim();
                                }
                            }
                            if(cs==null) cs = "--";
                            if(user==null) user = "--";
                            if(date==null) date = "--";
                            pwcl.println("BUILD ["+fid+"] : "+cs+"  "+date+"  by "+user);
                        }
                    } catch(Exception ex) {
                        sslog.warn(ex.getMessage(), ex);
                    } finally {
                        try {
                            // Errors from closing are ignored, including lin still being null if
                            // the reader was never created.
                            lin.close();
                        } catch(Exception ex) {
                        }
                        try {
                            in.close();
                        } catch(Exception ex) {
                        }
                    }
                } else {
                    // Written for each of the three resources that is not on the classpath.
                    pwcl.println("No changelog");
                }
            }
            pwcl.println("Java version "+System.getProperty("java.vendor")+"  "+System.getProperty("java.version"));
            sslog.info(swcl.toString());
            init = false;
        }
    }    
    
    public static String getNodeName() {
        return "ZenlabexLoggerNode";
    }

    public String getLevel() {
        return level;
    }

    /**
     * Names are matched ignoring case, and "warning" (not "warn") selects WARN; anything else,
     * null included, falls back to INFO.
     */
    public void setLevel(String level) {
        this.level = level;
        if("info".equalsIgnoreCase(level)) {
            ilevel = Level.INFO;
        } else if("warning".equalsIgnoreCase(level)) {
            ilevel = Level.WARN;
        } else if("error".equalsIgnoreCase(level)) {
            ilevel = Level.ERROR;
        } else if("debug".equalsIgnoreCase(level)) {
            ilevel = Level.DEBUG;
        } else if("fatal".equalsIgnoreCase(level)) {
            ilevel = Level.FATAL;
        } else if("trace".equalsIgnoreCase(level)) {
            ilevel = Level.TRACE;
        } else {
            ilevel = Level.INFO;
        }
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        try {
            // Compiles the text into a script that receives the message and local environment as
            // "msg" and "local"; on failure the error is logged and textScript keeps its previous
            // value.
            textScript = GroovyValue.init(gcl, this, "", text, new String[]{"msg","local"});
        } catch(Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    public String getType() {
        return type;
    }

    /**
     * Unknown values and null fall back to 0 (all).
     */
    public void setType(String type) {
        this.type = type;
        if("all".equalsIgnoreCase(type)) {
            itype = 0;
        } else if("root".equalsIgnoreCase(type)) {
            itype = 1;
        } else if("body".equalsIgnoreCase(type)) {
            itype = 2;
        } else if("none".equalsIgnoreCase(type)) {
            itype = 3;
        } else {
            itype = 0;
        }
    }

    //unused
    public String getXpath1() {
        return null;
    }

    /**
     * The xpath setters discard their argument and the getters return null, so these properties
     * can be set with no effect.
     */
    public void setXpath1(String xpath1) {

    }

    //unused
    public String getXpath2() {
        return null;
    }

    public void setXpath2(String xpath2) {

    }

    //unused
    public String getXpath3() {
        return null;
    }

    public void setXpath3(String xpath3) {

    }
    //unused
    public String getXpath4() {
        return null;
    }

    public void setXpath4(String xpath4) {

    }
    
    /**
     * The text always starts with "[nodeName] " and the script result, or an empty string with no
     * script. With fullLog, itype 0 adds the local environment and the whole message, 1 adds the
     * whole message, and 2 or 3 add only the last child of the message root.
     */
    private String getLogMessage(MbMessageAssembly msgAssembly, boolean fullLog) throws Exception {
        if(fullLog) {
            StringWriter sw = new StringWriter();
            PrintWriter out = new PrintWriter(sw);
            out.print("["+getName()+"] "+(textScript != null ? textScript.evalString(new Object[]{Util.proxyMe(msgAssembly.getMessage()), Util.proxyMe(msgAssembly.getLocalEnvironment())}) : ""));
            if(itype == 0) {
                out.print("\nLOCAL-ENV ==============================");
                UtilMQ.dump(out, msgAssembly.getLocalEnvironment());
            }
            if(itype == 0 || itype == 1) {
                out.print("\nMESSAGE ==============================");
                UtilMQ.dump(out, msgAssembly.getMessage());
            } else {
                out.print("\nMESSAGE ==============================");
                // Under the message root the last child is the body folder, so this dumps only the
                // payload without the headers.
                UtilMQ.dump(out, msgAssembly.getMessage().getRootElement().getLastChild());
            }
            out.close();
            return sw.toString();
        } else {
            return "["+getName()+"] "+(textScript != null ? textScript.evalString(new Object[]{Util.proxyMe(msgAssembly.getMessage()), Util.proxyMe(msgAssembly.getLocalEnvironment())}) : "");
        }
    }
    
    /**
     * Chooses the NDC id by the object's type: a String or a channel's non-empty id goes out as
     * TX, a message assembly goes through the correlation lookup, and a socket or socket address
     * becomes a TCP key. Anything else, or a failed branch, ends at the BROKER-only push.
     */
    public static Logger getLogger(MbNode node, Object obj) {
        try {
            if(obj instanceof String) {
                return getLoggerx(node, (String) obj);
            } else if(obj instanceof MbMessageAssembly) {
                return getLoggerx(node, (MbMessageAssembly) obj);
            } else if( obj instanceof TCPIPClientInputNode.ChannelData) {
                TCPIPClientInputNode.ChannelData cd = (TCPIPClientInputNode.ChannelData) obj;
                // An empty or null id drops through to the BROKER-only push below.
                if(cd.reqsid != null && cd.reqsid.length() > 0) {
                    return getLoggerx(node, cd.reqsid);
                }
            } else if( obj instanceof TCPIPServerInputNode.ChannelData) {
                TCPIPServerInputNode.ChannelData cd = (TCPIPServerInputNode.ChannelData) obj;
                if(cd.sid != null && cd.sid.length() > 0) {
                    return getLoggerx(node, cd.sid);
                }
            } else if(obj instanceof Socket) {
                Socket sock = (Socket) obj;
                String value = id.co.zenlabex.config.Util.getSocketID(sock);
                // An "INVALID SOCKET" result drops through to the BROKER-only push.
                if(!"INVALID SOCKET".equals(value)) {
                    String key;
                    // The key is picked from the node's class name: CTCP for names containing
                    // "Client", STCP for "Server", otherwise TCP.
                    if(node.getClass().getName().indexOf("Client") >= 0) {
                        key="CTCP:";
                    } else if(node.getClass().getName().indexOf("Server") >= 0) {
                        key = "STCP:";
                    } else {
                        key = "TCP:";
                    }
                        
                    id.co.zenlabex.config.Util.ndcPush(key, value, 
                            "BROKER:", node.getBroker().getName()+":"+node.getExecutionGroup().getName()+":"+node.getMessageFlow().getName()+":"+node.getName());
                    return Logger.getLogger(node.getClass());
                }
            } else if(obj instanceof InetSocketAddress) {
                InetSocketAddress sa = (InetSocketAddress) obj;
                try {
                    String value = id.co.zenlabex.config.Util.getSocketID(sa);
                    String key;
                    if(node.getClass().getName().indexOf("Client") >= 0) {
                        key="CTCP:";
                    } else if(node.getClass().getName().indexOf("Server") >= 0) {
                        key = "STCP:";
                    } else {
                        key = "TCP:";
                    }
                        
                    id.co.zenlabex.config.Util.ndcPush(key, value, 
                            "BROKER:", node.getBroker().getName()+":"+node.getExecutionGroup().getName()+":"+node.getMessageFlow().getName()+":"+node.getName());
                    return Logger.getLogger(node.getClass());
                } catch(Exception ex) {
                }
            }

            // Context is broker:group:flow:node, for example "B:G:F:Log1".
            id.co.zenlabex.config.Util.ndcPush("BROKER:", node.getBroker().getName()+":"+node.getExecutionGroup().getName()+":"+node.getMessageFlow().getName()+":"+node.getName());
            return Logger.getLogger(node.getClass());            
        } catch(Exception ex) {
            // If the broker lookups throw, the class logger is still returned, just without the
            // new NDC.
            return Logger.getLogger(node.getClass());            
        }
    }

    private static Logger getLoggerx(MbNode node, String correlID) {
        try {
            // Errors while pushing are ignored; the caller always gets the class logger.
            id.co.zenlabex.config.Util.ndcPush("TX:", correlID, 
                    "BROKER:", node.getBroker().getName()+":"+node.getExecutionGroup().getName()+":"+node.getMessageFlow().getName()+":"+node.getName());
        } catch(Exception ex) {
        }
        return Logger.getLogger(node.getClass());            
    }

    private static Logger getLoggerx(MbNode node, MbMessageAssembly assembly) throws MbException {
        // Each message goes through the rate-limited config check, so edits to the config file
        // take effect while flows run.
        initLog(node);
        MbElement mbe = assembly.getMessage().getRootElement();
        Object ocid = null;
        try {
            // Candidates in order: XMLNSC/data/LogId, MQMD/CorrelId, the local environment's
            // CorrelId, then XMLNSC/data CorrelId, mid and sid. The first non-null value wins, and
            // a path that throws counts as missing.
            MbElement mb = mbe.getFirstElementByPath("XMLNSC/data/LogId");
            if(mb != null) ocid = mb.getValue(); else ocid = null; 
        } catch(Exception ex) {
        }
        if(ocid == null) {
            try {
                MbElement mb = mbe.getFirstElementByPath("MQMD/CorrelId");
                if(mb != null) ocid = mb.getValue(); else ocid = null; 
            } catch(Exception ex) {
            }
        }
        if(ocid == null) {
            try {
                MbElement mb = assembly.getLocalEnvironment().getRootElement().getFirstElementByPath("CorrelId");
                if(mb != null) ocid = mb.getValue(); else ocid = null; 
            } catch(Exception ex) {
            }
        }
        if(ocid == null) {
            try {
                MbElement mb = mbe.getFirstElementByPath("XMLNSC/data/CorrelId");
                if(mb != null) ocid = mb.getValue(); else ocid = null; 
            } catch(Exception ex) {
            }
        }
        if(ocid == null) {
            try {
                MbElement mb = mbe.getFirstElementByPath("XMLNSC/data/mid");
                if(mb != null) ocid = mb.getValue(); else ocid = null; 
            } catch(Exception ex) {
            }
        }
        if(ocid == null) {
            try {
                MbElement mb = mbe.getFirstElementByPath("XMLNSC/data/sid");
                if(mb != null) ocid = mb.getValue(); else ocid = null; 
            } catch(Exception ex) {
            }
        }

        String correlID;
        // A byte value whose hex form holds only zeros counts as no id; other bytes are turned
        // into a string, trimmed and normalized. Other values are normalized from their toString.
        if(ocid instanceof byte[]) {
            correlID = id.co.zenlabex.config.Util.toHex((byte[]) ocid);
            if(correlID.replaceAll("0","").length() == 0) {
                correlID = null;
            } else {
                correlID = id.co.zenlabex.config.Util.normid(id.co.zenlabex.config.Util.getString((byte[]) ocid).trim());
            }
        } else if(ocid != null) {
            correlID = id.co.zenlabex.config.Util.normid(ocid.toString().trim());
        } else {
            correlID = null;
        }

        return getLoggerx(node, correlID);
    }
    
    public void evaluate(MbMessageAssembly assembly, MbInputTerminal in) throws MbException {
        // Reference comparison with the initial literal is true only until the first assignment,
        // so the per-node logger is resolved once per node instance.
        if(blogid == "") {
            blogid = id.co.zenlabex.config.Util.normid(getBroker().getName())+"."+id.co.zenlabex.config.Util.normid(getExecutionGroup().getName())+"."+id.co.zenlabex.config.Util.normid(getMessageFlow().getName())+"."+id.co.zenlabex.config.Util.normid(getName());
            blog = Logger.getLogger(blogid);
        }
        log = getLogger(this, assembly);
        try {
            // changeLog is logged at most once an hour, and only if more than 10000 messages were
            // counted by then. Example: 12000 at the check logs it and resets the counter; 500
            // only moves the window on and leaves the count.
            logCounter++;
            if(lchangeLog < System.currentTimeMillis()) {
                if(logCounter > 10000) {
                    log.info(changeLog);
                    logCounter = 0;
                }
                lchangeLog = System.currentTimeMillis() + CHANGELOG_TX;
            }
            tlog(this, "evaluate");
            // The level is checked on the per-node category, but the text is written to the class
            // logger with the message's NDC.
            if(blog.isEnabledFor(ilevel)) {
                try {
                    // The full dump is controlled by the property "LOG:broker:group:flow:node",
                    // which defaults to true unless the type is none.
                    log.log(ilevel, getLogMessage(assembly, id.co.zenlabex.config.Util.getPropertyBoolean("LOG:"+getBroker().getName()+":"+getExecutionGroup().getName()+":"+getMessageFlow().getName()+":"+getName(), itype != 3)));
                } catch(Throwable ex) {
                    // Errors while building the text are logged at the same level so the message
                    // still goes on.
                    log.log(ilevel, "ERROR getLogMessage "+ex.getMessage(), ex);
                }
            }
            if(imlog.isInfoEnabled()) {
                // With imlog at info the message is copied, so the entry is added to the copy and
                // the incoming assembly is left as it is.
                MbMessage mb = new MbMessage(assembly.getMessage());
                try {
                    // Entry value, for example "2024/01/31 13:05:07.123 B.G.F.Log1": a millisecond
                    // timestamp followed by the node path.
                    String value = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date())+" "+
                        getBroker().getName()+"."+getExecutionGroup().getName()+"."+getMessageFlow().getName()+"."+getName();
                    MbElement p = mb.getRootElement().getLastChild().getLastChild();
                    // The entry goes under a "log" folder only when the body's last child is named
                    // "data" (any case); otherwise the copy is passed on unchanged.
                    if(p != null && "data".equalsIgnoreCase(p.getName())) {
                        UtilMQ.getMbFolder(p, "log", true).createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "LoggerNode", value);
                    }
                
                    getOutputTerminal("out").propagate(new MbMessageAssembly(assembly, mb));
                } finally {
                    // Clears the copy after propagation, whether or not it succeeded.
                    mb.clearMessage();
                }
            } else {
                getOutputTerminal("out").propagate(assembly);
            }
                
        } catch(MbException ex) {
            // Broker exceptions go back to the broker; any other error is logged and handed to
            // UtilMQ.propagateFailure with the original assembly.
            throw ex;
        } catch(Throwable ex) {
            log.warn(ex.getMessage(), ex);
            UtilMQ.propagateFailure(this, ex.getMessage(), ex, assembly, null);
        }
    }

}
