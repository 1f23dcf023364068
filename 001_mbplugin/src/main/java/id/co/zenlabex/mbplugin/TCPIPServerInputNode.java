/*
 * Listens on configured TCP ports, decodes the bytes each connection sends into messages, and
 * hands every accept, decoded message and close to the broker through the "accept",
 * "out"/"failure" and "close" terminals. A SelectorWorker thread accepts, reads and writes sockets
 * and turns each event into a NodeTask appended to tasks under taskLock. The broker's repeated
 * calls to run() take one task at a time and execute it. A ConnWorker thread binds, rebinds and
 * closes listening sockets and sweeps stale connections. initConfig verifies a license file, then
 * reconciles servers with the port list, and servers and channelDataMap are shared by all these
 * threads behind read/write locks with timeouts. Replies are queued per connection by reply() and
 * flushed by channelWrite when the selector reports the socket writable.
 */
package id.co.zenlabex.mbplugin;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbInputNode;
import com.ibm.broker.plugin.MbInputNodeInterface;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.jvm.Dump;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.ConfigFactory;
import id.co.zenlabex.config.LicenseException;
import id.co.zenlabex.config.Util;
import id.co.zenlabex.config.UtilMQ;
import id.co.zenlabex.mbplugin.codex.Codex;
import id.co.zenlabex.mbplugin.codex.CodexContext;
import id.co.zenlabex.mbplugin.codex.CodexFactory;
import id.co.zenlabex.mbplugin.codex.MappingScript;
import id.co.zenlabex.mbplugin.codex.UtilCodex;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public class TCPIPServerInputNode extends MbInputNode implements MbInputNodeInterface {
	
	/**
	 * Initial size in bytes of every connection's read and write buffers; the write buffer grows
	 * in whole multiples of this and drops back to it once it is drained.
	 */
	static int channelDataSize = 8192;
	
	/**
	 * Once false, initConfig never reloads configuration for this instance again, because its
	 * reload guard requires this flag.
	 */
	boolean validLicense = true;
	Date validLicenseDate;
	/**
	 * -1 means no processor limit; only a positive value read from the license is enforced.
	 */
	int validLicenseMaxProcessors = -1;

	/**
	 * Count of consecutive failed initConfig calls; run() returns early while it is above zero,
	 * and initConfig sleeps before retrying once it exceeds three.
	 */
	int initErrCount = 0;
	/**
	 * Set to one minute after the latest initConfig failure; the retry sleep only applies before
	 * this time.
	 */
	long nextInit;
	Logger log = Logger.getLogger(getClass());
	Logger netlog = Logger.getLogger("net." + getClass().getName());
	
	/**
	 * Shared by all instances and task types to build task ids, incremented when each task object
	 * is created.
	 */
	static int counter = 1;
	
	/**
	 * Static, so configuration reloads of every instance of this node in the process run one at a
	 * time.
	 */
	protected static final Lock configLock = new ReentrantLock();
	protected Config config;
	protected String configStr;
	/**
	 * Timestamp of the configuration last loaded; onInitialize resets it to 0 so the next
	 * initConfig reloads.
	 */
	protected long timestamp;

	protected final ReadWriteLock serverLock = new ReentrantReadWriteLock();   
	protected Map<String, ServerPort> servers = new HashMap<String, TCPIPServerInputNode.ServerPort>(); 
	protected long lastServerCheck;
	protected Selector selector;
	/**
	 * connidRnd and connidIdx build the numeric suffix of each connection id and are only changed
	 * under the class lock in ChannelData.
	 */
	public static Random connidRnd = new Random();
	public static int connidIdx = 0;
	
	/**
	 * FIFO queue of pending events; filled by the selector thread through addTask and drained one
	 * task per run() call.
	 */
	protected LinkedList<NodeTask> tasks = new LinkedList<NodeTask>();	
	protected final Lock taskLock = new ReentrantLock();
	protected final Condition taskCondition = taskLock.newCondition(); 	
	
	/**
	 * Number of run() calls currently executing a task; only reported in the status dump.
	 */
	protected int ntworkerCount = 0;
	protected int cleanupDelay = 5000;
	protected long reconnectNext;
	protected int systemDelay = 2000;
	/**
	 * Longest time in milliseconds a select call blocks before the selector thread re-applies
	 * queued interest changes and rechecks its stop flag.
	 */
	protected int selectorWait = 10000;
	protected int reconnectDelay = 2000;
	protected int serverCheckInterval = 10000;
	protected int offtimer = 60000;
	/**
	 * Wait used by all lock helper methods; initConfig replaces this default with the lockTimeout
	 * property, defaulting there to 300000.
	 */
	protected int lockTimeout = 60000;
	
	protected final ReadWriteLock channelDataLock = new ReentrantReadWriteLock();   
	/**
	 * Keyed by ckd: the connection's own sid on synchronous ports, but the port id on asynchronous
	 * ports, so an asynchronous port holds at most one entry and each new connection replaces the
	 * previous one.
	 */
	protected Map<String, ChannelData> channelDataMap = new HashMap<String, ChannelData>();
	/**
	 * Shared across instances: port id to the queue names listed in that port's closeQueue
	 * parameter, split on '|'; read through getCloseQueues.
	 */
	protected static Map<String, List<String>> closeQueues = new HashMap<String, List<String>>();
	
	protected long nextCleanChannelDataMap;
	protected SelectorWorker selectorWorker;
	protected ConnWorker connWorker;
	/**
	 * Registrations and interest changes handed to the selector thread, which applies them between
	 * select calls, since channel registration can block while another thread is inside select.
	 */
	protected LinkedList<InterestOps> interestOps = new LinkedList<InterestOps>();
	
	/**
	 * Maps each configuration string to the node that was given it, so other code can find the
	 * node by that string.
	 */
	private static Map<String, TCPIPServerInputNode> instances = new HashMap<String, TCPIPServerInputNode>();
	
	/**
	 * If opening the selector fails the error is only logged and selector stays null, so later
	 * socket operations fail.
	 */
	public TCPIPServerInputNode() throws MbException {
		LoggerNode.initLog(this);
		
		try {
			selector = SelectorProvider.provider().openSelector();
		}
		catch (Exception ex) {
			log.warn(ex.getMessage(), ex);
		}
		
		createOutputTerminal("out");
		createOutputTerminal("accept");
		createOutputTerminal("close");
		createOutputTerminal("failure");
		createOutputTerminal("catch");
		setAttribute("firstParserClassName", "XMLNSC");
	}

	public static String getNodeName() {
		return "ZenlabexTCPIPServerInputNode";
	}

	public String getConfig() {
		return configStr;
	}

	/**
	 * Re-keys the instances map under the class lock: the entry for the previous configuration
	 * string is dropped before this node is stored under the new one.
	 */
	public void setConfig(String config) {
		synchronized (TCPIPServerInputNode.class) {
			instances.remove(configStr);
			instances.put(config, this);
		}
		
		configStr = config;
	}

	public static TCPIPServerInputNode instance(String config) {
		synchronized (TCPIPServerInputNode.class) {
			return instances.get(config);
		}
	}
	
	/**
	 * Adds the close queue names recorded for port id to lst; an unknown id adds nothing.
	 */
	public static void getCloseQueues(String id, Set<String> lst) {
		synchronized (closeQueues) {
			List<String> list = closeQueues.get(id);
			if (list != null) lst.addAll(list);
		}
	}
	
	/**
	 * The net logger name joins broker, execution group, flow and node names, each passed through
	 * Util.normid; resetting timestamp forces the initConfig call below to reload the
	 * configuration.
	 */
	public void onInitialize() throws MbException {
		LoggerNode.initLog(this);
		log = LoggerNode.getLogger(this, null);
		netlog = Logger.getLogger("net." + Util.normid(getBroker().getName()) + "." + Util.normid(getExecutionGroup().getName()) + "." + Util.normid(getMessageFlow().getName()) + "." + Util.normid(getName()));
		
		timestamp = 0;
		LoggerNode.initNode(this);
		
		initConfig();
		if (LoggerNode.sslog.isInfoEnabled()) 
			LoggerNode.sslog.info("Node " + getBroker().getName() + " " + getExecutionGroup().getName() + " " + getMessageFlow() + " started.");
	}

	/**
	 * Shutdown order: flag both worker threads to stop (they exit at their next loop check),
	 * optionally dump status, close every listening channel, close the selector, then call destroy
	 * on every queued task.
	 */
	public void onDelete() {
		String sid = getName();
		
		if (selectorWorker != null) selectorWorker.destroy();
		selectorWorker = null;
		
		if (connWorker != null) connWorker.destroy();
		connWorker = null;
		
		try {
			sid = getMessageFlow().getName() + "|" + getName();
		}
		catch (Throwable e) {
		}
		
		if (log.isInfoEnabled()) log.debug("delete TCPIPServerInputNode [" + sid + "]"); 
		
		if (Logger.getLogger("SYSDUMP").isDebugEnabled()) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("timestamp", System.currentTimeMillis());
				getStatusInstance(map, sdf);
				Logger.getLogger("SYSDUMP").info("DUMP " + getClass().getName() + "\n" + Util.dumpBean(map));
			}
			catch (Exception ex) {
				log.warn(ex.getMessage(), ex);
			}
		}
		
		try {
			serverLockWriteLock();
			try {
				Iterator<ServerPort> itr = servers.values().iterator();
				while (itr.hasNext()) {
					ServerPort sp = itr.next();
					if (sp.serverChannel != null) {
						try {
							sp.serverChannel.close();
						}
						catch (Exception ex) {
							log.debug("delete TCPIPServerInputNode [" + sid + "] -- " + ex.getMessage(), ex);
						}
					}
				}
				
				servers.clear();
			}
			finally {
				serverLock.writeLock().unlock();
			}
		}
		catch (Throwable ex) {
			log.warn(ex.getMessage(), ex);
		}
		
		try {
			selector.close();
		}
		catch (Exception e) {
		}
		selector = null;
		
		try {
			// Clears any pending interrupt so the timed tryLock below is not aborted at once with
			// InterruptedException.
			Thread.interrupted();
			taskLockGetLock();
			try {
				// Works on a copy; the queued tasks stay in the list and only have destroy()
				// called on them.
				List<NodeTask> l = new LinkedList<NodeTask>(tasks);
				Iterator<NodeTask> i = l.iterator();
				
				while (i.hasNext()) {
					try {
						NodeTask nt = i.next();
						nt.destroy();
					}
					catch (Throwable ex) {
						log.debug("delete TCPIPServerInputNode [" + sid + "] -- " + ex.getMessage(), ex);
					}
				}
			}
			finally {
				taskLock.unlock();
			}
		}
		catch (Throwable ex) {
			log.warn(ex.getMessage(), ex);
		}
		
		LoggerNode.deleteNode(this);
		config = null;
	}
	
	/**
	 * Each helper waits up to lockTimeout milliseconds and turns a timeout into a
	 * RuntimeException, so a caller holds the lock only when the helper returns normally.
	 */
	protected void serverLockWriteLock() throws InterruptedException {
		if (!serverLock.writeLock().tryLock(lockTimeout, TimeUnit.MILLISECONDS))
			throw new RuntimeException("Unable to get serverLock");
	}
	
	protected void serverLockReadLock() throws InterruptedException {
		if (!serverLock.readLock().tryLock(lockTimeout, TimeUnit.MILLISECONDS))
			throw new RuntimeException("Unable to get serverLock");
	}
	
	protected void channelDataLockWriteLock() throws InterruptedException {
		if (!channelDataLock.writeLock().tryLock(lockTimeout, TimeUnit.MILLISECONDS))
			throw new RuntimeException("Unable to get channelDataLock");
	}
	
	protected void channelDataLockReadLock() throws InterruptedException {
		if (!channelDataLock.readLock().tryLock(lockTimeout, TimeUnit.MILLISECONDS))
			throw new RuntimeException("Unable to get channelDataLock");
	}
	
	protected void taskLockGetLock() throws InterruptedException {
		if (!taskLock.tryLock(lockTimeout, TimeUnit.MILLISECONDS)) 
			throw new RuntimeException("Unable to get taskLock");
	}
	
	/**
	 * Appends the task, wakes one run() call waiting on taskCondition, then calls the inherited
	 * dispatchThread so the broker can start another thread into run(); a null task is ignored.
	 */
	protected void addTask(NodeTask task) {
		if (task == null) return;
		
		try {
			taskLockGetLock();
			try {
				tasks.addLast(task);
				taskCondition.signal();
			}
			finally {
				taskLock.unlock();
			}
			
			dispatchThread();
		}
		catch (Throwable ex) {
			log.warn(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Refreshes timing properties and, when no configuration is loaded or the loaded one is stale,
	 * checks the license, parses configStr and reconciles servers with the configured ports. Any
	 * exception is logged and counted in initErrCount rather than thrown.
	 */
	public void initConfig() {
		try {
			// Backoff: after more than three consecutive failures, a call made within a minute of
			// the last failure first sleeps three seconds.
			if (initErrCount > 3 && nextInit > System.currentTimeMillis()) 
				Thread.sleep(3000);
			
			// If configLock is not obtained within lockTimeout, the reload is skipped and the call
			// still counts as a success below.
			if (configLock.tryLock(lockTimeout, TimeUnit.MILLISECONDS)) { 
				try {
					// The inner lookup is the default of the outer one; for the TCPIP.* properties
					// the older TCP.* name acts as the fallback key.
					systemDelay = Util.getPropertyInt("systemDelay", Util.getPropertyInt("systemDelay", 2000));
					lockTimeout = Util.getPropertyInt("lockTimeout", Util.getPropertyInt("lockTimeout", 300000));
					selectorWait = Util.getPropertyInt("TCPIP.selectorWait", Util.getPropertyInt("TCP.selectorWait", 10000));
					reconnectDelay = Util.getPropertyInt("TCPIP.reconnectDelay", Util.getPropertyInt("TCP.reconnectDelay", 2000));
					serverCheckInterval = Util.getPropertyInt("TCPIP.serverCheckInterval", Util.getPropertyInt("TCP.serverCheckInterval", 5000));
					offtimer = Util.getPropertyInt("TCPIP.offtimer", 60000);
					
					// Reloads only while the license is still valid and a configuration string is
					// set, and only when nothing is loaded, the loaded configuration reports
					// timestamp -1, or it is newer than the last one loaded.
					if (validLicense && configStr != null && (config == null || config.getTimestamp() == -1 || timestamp < config.getTimestamp())) {
						if (log.isDebugEnabled()) 
							log.debug(
								  "RELOAD CONFIG [" + getBroker().getName() + ":" + getMessageFlow().getName() + ":" + getNodeName() + "] " 
								+ (config != null ? config.getTimestamp() : "NULL")
							);
									
						try {
							// Exactly one file in Util.path whose name starts with
							// "id.co.zenlabex." and ends with ".license" must exist; none or
							// several throw LicenseException.
							File f = Util.path;
							File[] fs = f.listFiles(new FilenameFilter() {
								public boolean accept(File dir, String name) {
									return (name.startsWith("id.co.zenlabex.") && name.endsWith(".license"));
								}
							});
							
							if (fs == null || fs.length != 1) {
								throw new LicenseException();
							}
							
							byte[] lbx = new byte[320];
							byte[] lrt;
							byte[] license;
							String licenseTitle = null;
							
							try {
								// sb collects the signed text: a fixed first line, the license
								// file name, then each file line up to the signature marker.
								StringBuffer sb = new StringBuffer();
								sb.append("licensing@vendor.example\n");
								sb.append(fs[0].getName()).append('\n');
								
								BufferedReader fin = null;
								try {
									fin = new BufferedReader(new InputStreamReader(new FileInputStream(fs[0])));
									String ln;
									boolean ndone = true;
									// The first line read becomes the title; each recognised
									// "LICENSE VALID ..." line adds a restriction that is checked
									// while reading.
									while (ndone && (ln = fin.readLine()) != null) {
										String lnt = ln.trim();
										if (licenseTitle == null) licenseTitle = lnt;
										
										if (lnt.startsWith("LICENSE VALID UNTIL ")) {
											try {
												// substring(20) skips the 20 characters of "LICENSE
												// VALID UNTIL "; an unparseable date is ignored,
												// leaving no expiry.
												validLicenseDate = new SimpleDateFormat("dd/MM/yyyy").parse(lnt.substring(20).trim());
											}
											catch (Exception e) {}
										}
										
										if (lnt.startsWith("LICENSE VALID IP ")) {
											// substring(17) skips "LICENSE VALID IP "; the line
											// passes if any listed address appears as
											// "[HOST-ADDR:address]" in the
											// Util.getNetworkInterface() text.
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
										
										if (lnt.startsWith("LICENSE VALID MAX PROCESSORS ")) {
											try {
												// substring(29) skips "LICENSE VALID MAX PROCESSORS
												// "; a non-numeric value is ignored and leaves the
												// limit at -1.
												validLicenseMaxProcessors = Integer.parseInt(lnt.substring(29).trim());
											}
											catch (Exception e) {}
										}
										
										if (lnt.startsWith("LICENSE VALID MAC ")) {
											// Same check as the IP line, but against
											// "[HW-ADDR:address]" entries, after skipping the 18
											// characters of "LICENSE VALID MAC ".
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
										
										// The marker line starts and ends with fourteen '=' and
										// contains " BEGIN SIGN "; it ends the signed text and is
										// not part of it.
										if (lnt.startsWith("==============") && lnt.endsWith("==============") && lnt.indexOf(" BEGIN SIGN ") > 0) {
											ndone = false;
										}
										else {
											sb.append(ln).append('\n');
										}
									}
									
									// A dd/MM/yyyy date parses to midnight at the start of that
									// day, so the check fails from that moment on.
									if (validLicenseDate != null && validLicenseDate.before(new Date())) {
										throw new LicenseException("Obsolete");
									}
									
									// Compared with the processors the JVM reports through
									// Runtime.availableProcessors.
									if (validLicenseMaxProcessors > 0 && Runtime.getRuntime().availableProcessors() > validLicenseMaxProcessors) {
										throw new LicenseException("Too many processors");
									}
									
									// The signed text becomes UTF-8 bytes, and every line after
									// the marker is joined and base64-decoded as the signature.
									lrt = sb.toString().getBytes("UTF-8");
									sb.setLength(0);
									
									while ((ln = fin.readLine()) != null) {
										sb.append(ln).append('\n');
									}
									
									license = Util.base64Decode(sb.toString());
									
									MessageDigest md1 = MessageDigest.getInstance("SHA-1");
									MessageDigest md2 = MessageDigest.getInstance("MD5");
									byte[] lru;

									// Builds the 320-byte expected signature from 20 rounds of 16
									// bytes. Each round feeds Util.crix into the SHA-1 state, so
									// it prefixes that round's first SHA-1 input.
									for (int h = 0, ix = 0; h < 20; h++) {
										md1.update(Util.crix);
										
										// rotate the license text by a step derived from the round number
										lru = new byte[lrt.length];
										ix = (h * 5) % (lrt.length / 2);
										for (int i = ix, j = 0, il = lrt.length; i < il; i++, j++) {
											lru[j] = lrt[i];
										}
										
										// Wraps the first ix bytes to the end. Example: 100 bytes
										// of text in round 3 gives ix = 15 % 50 = 15, so lru is
										// bytes 15..99 followed by bytes 0..14.
										for (int i = 0, j = lru.length - ix, il = lrt.length; j < il; j++, i++) 
											lru[j] = lrt[i];
										
										// Five passes of SHA-1 followed by MD5; the last MD5
										// leaves lru at 16 bytes.
										for (int i = 0; i < 5; i++) {
											lru = md1.digest(lru);
											md1.reset();
											lru = md2.digest(lru);
											md2.reset();
										}
										
										// Round h fills lbx[h*16] to lbx[h*16+15], so round 19
										// ends exactly at byte 319.
										for (int i = 0, j = h * 16, il = lru.length, jl = lbx.length; i < il && j < jl; i++, j++) {
											lbx[j] = lru[i];
										}
									}
								}
								finally {
									// If opening the file failed, fin is null and the exception
									// from close is swallowed.
									try {	fin.close();	} catch (Exception e) {}
								}
							}
							catch (LicenseException ex) {
								// A LicenseException keeps its message; any other failure below,
								// such as I/O or bad base64, becomes a LicenseException without
								// one.
								throw ex;
							}
							catch (Throwable ex) {
								throw new LicenseException();
							}
							
							// The decoded signature must match the computed 320 bytes in length
							// and in every byte.
							if (license.length != lbx.length) throw new LicenseException();
							
							for (int i = 0, il = license.length; i < il; i++) {
								if (license[i] != lbx[i])
									throw new LicenseException();
							}
							
							// At trace level the title and a location trace go to the node log;
							// otherwise only the title goes to the license logger.
							Logger loglic = Logger.getLogger("id.co.zenlabex.License");
							if (loglic.isTraceEnabled()) 
								log.info("LICENSE " + licenseTitle + "\n" + Util.getLocationTrace());
							else
								loglic.info(licenseTitle);
						}
						catch (Exception ex) {
							// Any license failure marks this instance invalid for good and is
							// rethrown to the outer handler, which counts it as an init error.
							validLicense = false;
							throw ex;
						}
						
						log.debug("Parse config [" + configStr + "]");
						// configStr has the form "config##group": the part before "##" names the
						// configuration and the part after selects ports by their @server
						// attribute.
						String cs = configStr;
						int ix = cs.indexOf("##");
						if (ix < 0) throw new Exception("Client '" + configStr + "' format is invalid (config##adaptor).");
						String gid = cs.substring(ix + 2);
						// A trailing "-@" keeps the dash and puts the execution group name in
						// place of '@'. Example: "gw-@" in group "EG1" becomes "gw-EG1".
						if (gid.endsWith("-@")) gid = gid.substring(0, gid.length() - 1) + getExecutionGroup().getName();
						cs = cs.substring(0, ix);
						
						cleanupDelay = Util.getPropertyInt("TCP.cleanupDelay", Util.getPropertyInt("TCP.cleanupDelay", 5000));
						config = ConfigFactory.getConfig(this, cs).getConfig("ports");
						
						if (config != null) {
							UtilCodex.getDTrees(config, this);
							
							// gid is never null here, so the query always keeps only port elements
							// that have an @id and whose @server equals gid.
							List<Config> lc = config.getList("port[@id" + (gid != null ? " and @server = '" + gid + "'" : "") +"]");
							
							serverLockWriteLock();
							try {
								// temp starts as a copy of the current ports; each port still
								// configured is removed from it, so afterwards it holds only ports
								// dropped from the configuration.
								Map<String, ServerPort> temp = new HashMap<String, TCPIPServerInputNode.ServerPort>(servers);
								
								for (int i = 0, il = lc.size(); i < il; i++) {
									Config cn = lc.get(i);
									String cid = cn.getStringValue("@id");
									// An existing ServerPort is reused and re-initialised, so its
									// open listener survives the reload; ConnWorker rebinds it if
									// the port number or tz changed.
									ServerPort sp = temp.remove(cid);
									if (sp == null) {
										sp = new ServerPort(cn, cid);	
									}
									sp.init(cn);
									lastServerCheck = 0;
									servers.put(cid, sp);
									
									// Each reload appends this port's close queue names to the
									// shared per-port list.
									synchronized (closeQueues) {
										List<String> lst = closeQueues.get(cid);
										if (lst == null) {
											closeQueues.put(cid, lst = new LinkedList<String>());
										}
										
										if (sp.closeQueue != null && sp.closeQueue.trim().length() > 0) {
											String[] cd = sp.closeQueue.trim().split("\\|");
											for (int z = 0, zl = cd.length; z < zl; z++) {
												lst.add(cd[z]);
											}
										}
									}
								}
								
								// Taken while serverLock is still held, so this path locks
								// serverLock before channelDataLock.
								channelDataLockWriteLock();
								try {
									Iterator<Map.Entry<String, ServerPort>> itr = temp.entrySet().iterator();
									while (itr.hasNext()) {
										Map.Entry<String, ServerPort> me = itr.next();
										servers.remove(me.getKey());
										ServerPort sp = me.getValue();
										
										// Closing a connection here leaves its map entry; with its
										// socket now null, the ConnWorker sweep removes it later.
										for (ChannelData cd : channelDataMap.values()) {
											if (cd.serverPort == sp) {
												cd.close("Reload config");
											}
										}
										
										// A dropped port that never bound has a null
										// serverChannel; the resulting exception is swallowed.
										try {
											sp.serverChannel.close();
										}
										catch (Throwable e) {}
									}
								}
								finally {
									channelDataLock.writeLock().unlock();
								}
								
								temp.clear();
							}
							finally {
								serverLock.writeLock().unlock();
							}
						}
						
						// Stored so the staleness check above skips reloading until the
						// configuration's timestamp changes.
						timestamp = config != null ? config.getTimestamp() : 0;
						log.debug("Done init config [" + configStr + "]");
					}
				}
				finally {
					configLock.unlock();
				}
			}
		
			// Also reached when configLock was not obtained, which likewise resets the failure
			// count.
			initErrCount = 0; 
			nextInit = 0;
		}
		catch (Exception ex) { 
			// Starts a one-minute window in which further calls sleep first once more than three
			// failures have been counted.
			log.warn(ex.getMessage(), ex); 
			initErrCount++;
			nextInit = System.currentTimeMillis() + 60000;
		}
	}
		
	/**
	 * Appends one map for this node to base's "TCPIPServerInputNode" list, creating the list on
	 * first use so several nodes can report into the same base. Ports are copied under the read
	 * lock, then each non-monitor port lists its connections and the pending tasks are listed.
	 */
	public void getStatusInstance(Map<String, Object> base, SimpleDateFormat sdf) throws MbException {
		List<Map<String, Object>> lst = (List) base.get("TCPIPServerInputNode");
		if (lst == null) base.put("TCPIPServerInputNode", lst = new LinkedList<Map<String,Object>>());
		Map<String, Object> map;
		lst.add(map = new LinkedHashMap<String, Object>());
		
		map.put("id", getName());
		map.put("broker", getBroker().getName());
		map.put("flow", getMessageFlow().getName());
		map.put("executionGroup", getExecutionGroup().getName());
		map.put("ntworkerCount", ntworkerCount);
		
		Map<String, ServerPort> ts = new LinkedHashMap<String, TCPIPServerInputNode.ServerPort>();
		try {
			serverLockReadLock();
			ts.putAll(servers);
		}
		catch (InterruptedException ex) {
			log.warn(ex.getMessage(), ex);
		}
		finally {
			serverLock.readLock().unlock();
		}
		
		try {
			lst = (List) map.get("ServerPort");
			if (lst == null) map.put("ServerPort", lst = new LinkedList<Map<String,Object>>());
			
			channelDataLockReadLock();
			for (ServerPort sp : ts.values()) {
				if (sp.monitorPort) continue;
				
				Map<String, Object> msp = new LinkedHashMap<String, Object>();
				lst.add(msp);
				
				msp.put("id", sp.id);
				msp.put("group", sp.group);
				msp.put("port", sp.port);
				msp.put("lastActivity", sdf.format(new Date(sp.lastActivity)));
				
				if (sp.serverChannel == null) msp.put("status", "Not initialized");
				else if (sp.serverChannel.isOpen()) msp.put("status", "Active");
				else msp.put("status", "Inactive");
				
				List<Map<String, Object>> lst2 = (List) msp.get("Channel");
				if (lst2 == null) msp.put("Channel", lst2 = new LinkedList<Map<String,Object>>());
				
				List<ChannelData> lcd = new LinkedList<ChannelData>(new HashSet<ChannelData>(channelDataMap.values()));
				Collections.sort(lcd, new Comparator<ChannelData>() {
					public int compare(ChannelData o1, ChannelData o2) {
						return o1.connectTime == o2.connectTime ? 0 : o1.connectTime < o2.connectTime ? -1 : 1;
					}	
				});

				// Remembers connections already listed so none appears twice under a port.
				Set<ChannelData> cds = new HashSet<TCPIPServerInputNode.ChannelData>();
				
				Iterator<ChannelData> itr = channelDataMap.values().iterator();
				while (itr.hasNext()) {
					ChannelData cd = itr.next();
					
					// Connections are matched to the port by object identity, so entries left from
					// a replaced ServerPort object are not listed.
					if (cd.serverPort == sp && !cds.contains(cd)) {
						cds.add(cd);
						Map<String, Object> mcd = new LinkedHashMap<String, Object>();
						lst2.add(mcd);
						
						mcd.put("id", cd.connid);
						mcd.put("corellationId", cd.sid);
						
						if (cd.socketChannel.isConnected()) mcd.put("status", "Connected");
						else if (cd.socketChannel.isConnectionPending()) mcd.put("status", "Connecting");
						else mcd.put("status", "Closed");
						
						mcd.put("connectTime", sdf.format(cd.connectTime));
						mcd.put("lastActivity", sdf.format(new Date(cd.lastActivity)));
						mcd.put("signOn", cd.signOn ? "true" : "false");
						mcd.put("incomingCount", cd.incomingCount);
						mcd.put("outgoingCount", cd.outgoingCount);
						mcd.put("ckd", cd.ckd);
					}
				}	
			}
		}
		catch (InterruptedException ex) {
			log.warn(ex.getMessage(), ex);
		}
		finally {
			channelDataLock.readLock().unlock();
		}
		
		try {
			lst = (List) map.get("Task");
			if (lst == null) map.put("Task", lst = new LinkedList<Map<String,Object>>());
			
			// Tasks are listed in queue order with their id, class and start time.
			taskLockGetLock();
			Iterator<NodeTask> itr = tasks.iterator();
			while (itr.hasNext()) {
				NodeTask nt = itr.next();
				Map<String, Object> mct = new LinkedHashMap<String, Object>();
				lst.add(mct);
				
				mct.put("id", nt.xid);
				mct.put("class", nt.getClass().getName());
				mct.put("started", sdf.format(new Date(nt.started)));
			}
		}
		catch (InterruptedException ex) {
			log.warn(ex.getMessage(), ex);
		}
		finally {
			taskLock.unlock();
		}
	}
	
	/**
	 * Called repeatedly by the broker. Returns 104 while initConfig is failing, 100 when no task
	 * arrives within ten seconds or on any error, otherwise the value returned by the executed
	 * task.
	 */
	public int run(MbMessageAssembly msgAssembly) throws MbException {
		try {
			// Clears the logging context left by a previous call on this thread.
			NDC.clear();
			LoggerNode.getLogger(this, null);
			initConfig();
			
            // The two worker threads start on the first run() call, not at initialisation.
            if (selectorWorker == null) {
            	// Checked again under the lock, so concurrent first calls start one pair.
            	synchronized (this) {
            		if (selectorWorker == null) {
            			selectorWorker = new SelectorWorker();
            			selectorWorker.start();

            			connWorker = new ConnWorker();
            			connWorker.start();
            		}
            	}
            }
            
			// With two or more consecutive init failures run() returns at once; after exactly one
			// it first waits systemDelay milliseconds.
			if (initErrCount > 1) return 104;
			
			if (initErrCount > 0) {
				Thread.sleep(systemDelay);
				return 104;
			}
			
			NodeTask nt = null;
			taskLockGetLock();
			try {
				// Waits up to ten seconds for addTask's signal; the queue is checked again because
				// await can also return on timeout or spuriously.
				if (tasks.isEmpty()) {
					taskCondition.await(10, TimeUnit.SECONDS);
					if (tasks.isEmpty()) nt = null;
					else nt = tasks.removeFirst();
				}
				else {
					nt = tasks.removeFirst();
				}
			}
			finally {
				taskLock.unlock();
			}	
			
			if (nt == null) return 100;
			
			// Counts tasks in progress for the status dump only.
			ntworkerCount++;
			try {
				return nt.exec(this, msgAssembly);
			}
			finally {
				ntworkerCount--;
			}
		}
		catch(Throwable ex) {
			log.warn(ex.getMessage(), ex);
			return 100;
		}
		finally {
			NDC.remove();
		}
	}	
	
	/**
	 * Replaces any entry with the same ckd; on asynchronous ports, where ckd is the port id, the
	 * newest connection becomes the port's only entry.
	 */
	public void addChannelData(ChannelData cd) throws InterruptedException {
		channelDataLockWriteLock();
		try {
			channelDataMap.put(cd.ckd, cd);
		}
		finally {
			channelDataLock.writeLock().unlock();
		}
	}
	
	/**
	 * Detaches the key, closes the socket, removes the map entry, then calls cd.close, which logs
	 * and repeats the detach and close harmlessly. All exceptions are swallowed.
	 */
	public void removeChannelData(ChannelData cd, String reason) {
		try {
			try {
				cd.key.attach(null);
			}
			catch (Exception e) {
			}
			
			try {
				if (cd.socketChannel != null) {
					cd.socketChannel.close();
					cd.socketChannel = null;
				}
			}
			catch (Exception e) {
			}
			
			channelDataLockWriteLock();
			try {
				// The two-argument remove deletes the entry only if it still maps to this cd, so a
				// newer connection stored under the same ckd stays.
				channelDataMap.remove(cd.ckd, cd);
			}
			finally {
				channelDataLock.writeLock().unlock();
			}
			
			if (log.isDebugEnabled()) 
				log.debug("Closing socket " + cd + ( reason != null ? " " + reason : ""));
		}
		catch (Throwable e) {
		}
		
		try {
			cd.close(reason);
		}
		catch (Throwable e) {
		}
	}
	
	/**
	 * Looks up by ckd, which is the sid only on synchronous ports.
	 */
	public ChannelData getChannelData(String sid) throws InterruptedException {
		channelDataLockReadLock();
		try {
			return channelDataMap.get(sid);
		}
		finally {
			channelDataLock.readLock().unlock();
		}
	}
	
	/**
	 * Queued by channelAccept; builds a control=accept message carrying the connection's sid,
	 * source port id and correlation id and propagates it to "accept". Broker exceptions are
	 * logged and rethrown, other failures go to the failure path.
	 */
	class ConnectionAcceptedTask extends NodeTask {
		final ChannelData cd;

		public ConnectionAcceptedTask(ChannelData cd) {
			this.cd = cd;
		}

		public void destroy() {
		}
		
		public int run(MbMessageAssembly assembly) throws MbException {
			MbMessage m = createMessage(Util.msgRoot);
			try {
				MbElement mr = m.getRootElement().getLastChild().getLastChild();
				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "control", "accept");
				
				// Forces the correlation id to 24 characters: a shorter sid is right-padded with
				// spaces and a longer one truncated. Example: a 20-character sid gets four
				// trailing spaces.
				String cid = cd.sid.length() == 24 ? cd.sid : (cd.sid + "                        ").substring(0, 24);
				UtilMQ.setMbField(assembly.getLocalEnvironment().getRootElement(), "CorrelId", Util.getBytes(cid));
				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "CorrelId", cid);
				
				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "sid", cd.sid);
				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "source", cd.serverPort.id);
				
				m.finalizeMessage(1);
				MbMessageAssembly newAssembly = new MbMessageAssembly(assembly, m);
				
				getOutputTerminal("accept").propagate(newAssembly);
			}
			catch(MbException ex){
				log.warn(ex.getMessage(), ex);
				throw ex;
			}
			catch(Throwable ex){
				log.warn(ex.getMessage(), ex);
				// Non-broker failures are reported through UtilMQ.propagateFailure and the task
				// still returns 102.
				UtilMQ.propagateFailure(TCPIPServerInputNode.this, ex.getMessage(), ex, assembly, null);
				return 102;
			}
			finally {
				// The created message is cleared on every path, after propagation has finished.
				m.clearMessage();
			}
			
			return 102;
		}
		
		/**
		 * Initialised when the task is created, from the shared counter.
		 */
		protected String tid = "ConnectionAcceptedTask:" + counter++;
		
		public String toString() {
			return tid + "()";
		}
	}
	
	/**
	 * Queued after EOF or a socket error; propagates a control=close message to "close" with the
	 * reason text, source port id and port number.
	 */
	class ConnectionClosedTask extends NodeTask {
		final ChannelData cd;
		final String message;

		public ConnectionClosedTask(ChannelData cd, String message) {
			this.cd = cd;
			this.message = message;
		}

		public void destroy() {
		}
		
		public int run(MbMessageAssembly assembly) throws MbException {
			MbMessage m = createMessage(Util.msgRoot);
			try {
				MbElement mr = m.getRootElement().getLastChild().getLastChild();
				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "control", "close");
				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "sid", cd.sid);
				
				// The correlation id prefers the pending partial message's !mid, then its !sid,
				// then the connection sid; the fresh map created after each decoded message has no
				// !sid, so that case falls back to cd.sid.
				String reqid = null;
				if (cd != null) {
					if (cd.msg != null) {
						reqid = (String) cd.msg.get("!mid");
						if (reqid == null || reqid.trim().length() == 0) {
							reqid = (String) cd.msg.get("!sid");
						}
					}
					
					if (reqid == null)
						reqid = cd.sid;
				}
				
				if (reqid != null) {
					// Uses Util.getMBID for the field value instead of the space padding used by
					// the accept task.
					UtilMQ.setMbField(assembly.getLocalEnvironment().getRootElement(), "CorrelId", Util.getMBID(reqid));
					mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "CorrelId", reqid);
				}
				
				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "source", cd.serverPort.id);
				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "port", cd.serverPort.port);
				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "message", message);
				
				m.finalizeMessage(1);
				MbMessageAssembly newAssembly = new MbMessageAssembly(assembly, m);
				
				getOutputTerminal("close").propagate(newAssembly);
			}
			catch(MbException ex){
				log.warn(ex.getMessage(), ex);
				throw ex;
			}
			catch(Throwable ex){
				log.warn(ex.getMessage(), ex);
				UtilMQ.propagateFailure(TCPIPServerInputNode.this, ex.getMessage(), ex, assembly, null);
				return 102;
			}
			finally {
				m.clearMessage();
			}
			
			return 102;
		}
		
		protected String tid = "ConnectionClosedTask:" + counter++;
		
		public String toString() {
			return tid + "()";
		}
	}
	
	/**
	 * One reply queued by reply(): the id it was sent for and the number of its bytes not yet
	 * written; channelWrite retires entries in order.
	 */
	static class CDPos {
		String sid;
		int len;
		
		CDPos(String sid, int len) {
			this.sid = sid;
			this.len = len;
		}
	}
	
	/**
	 * Offset in the read buffer where one socket read's bytes began, plus when they arrived; gives
	 * each decoded message its arrival time and drives the packetReadWait sweep.
	 */
	static class CDTimestamp {
		int pos;
		final Date date;
		
		public CDTimestamp(int pos) {
			this.pos = pos;
			this.date = new Date();
		}
	}
	
	/**
	 * State for one accepted socket. tz and port are copied from the ServerPort at creation, so
	 * the ConnWorker sweep can close connections made under settings that have since changed.
	 */
	class ChannelData {
		ServerPort serverPort;
		final String tz;
		final int port;
		SelectionKey key;
		SocketChannel socketChannel;
		final String ckd;
		final String sid;
		final String connid;
		
		protected final Lock wlock = new ReentrantLock();
		ByteBuffer rbuf = ByteBuffer.allocate(channelDataSize);
		ByteBuffer wbuf = ByteBuffer.allocate(channelDataSize);
		
		Date connTime;
		long lastActivity;
		long firstPacketRead;
		long connectTime;
		long incomingCount = 0;
		long outgoingCount = 0;
		long incomingMsgCount = 0;
		long outgoingMsgCount = 0;
		
		boolean signOn;
		Map<String, Object> msg;
		LinkedList<CDPos> cdpos = new LinkedList<CDPos>();
		LinkedList<CDTimestamp> cdtz = new LinkedList<CDTimestamp>();
		
		public ChannelData(ServerPort serverPort, String ckd, String sid, SocketChannel socketChannel, SelectionKey key) {
			this.serverPort = serverPort;
			this.tz = serverPort.tz;
			this.ckd = ckd;
			this.sid = sid;
			this.port = serverPort.port;
			
			int idx;
			// The shared counter grows by a random 1 to 10 and wraps to stay in 0..999999.
			// Example: 999995 + 8 = 1000003, which wraps to 3.
			synchronized(TCPIPServerInputNode.class) {
				connidIdx += connidRnd.nextInt(10) + 1;
				while (connidIdx > 999999) connidIdx -= 1000000;
				idx = connidIdx;	
			}
			this.connid = Util.getSocketID(socketChannel.socket()) + "-" + idx;
			
			selector.wakeup();
			this.socketChannel = socketChannel;
			// A connection starts signed on unless its port requires sign-on.
			this.signOn = !serverPort.needSignOn;
			this.connTime = new Date();
			this.lastActivity = this.connectTime = System.currentTimeMillis();
		}

		/**
		 * Appends b to the write buffer under wlock and records it in cdpos, then queues an
		 * OP_READ|OP_WRITE interest change and wakes the selector; channelWrite does the actual
		 * socket write later.
		 */
		public void reply(byte[] b, String sid) throws Exception {
			if (!socketChannel.isOpen()) {
				throw new IOException("SocketChannel is not open.");
			}
			
			if (!socketChannel.isConnected()) {
				throw new IOException("SocketChannel is not connected.");
			}
			
			try {
				wlock.lockInterruptibly();
				
				// Recorded inside wlock so the order of cdpos entries matches the order of bytes
				// in wbuf.
				cdpos.add(new CDPos(sid, b.length));
				
				if (wbuf.remaining() < b.length) {
					int wp = wbuf.position();
					int wx = wp + b.length;
					// Rounds the needed size up to a multiple of channelDataSize. Example:
					// position 8000 plus a 500-byte reply gives 8500, which becomes 16384 with
					// 8192-byte blocks; pending bytes are copied into the new buffer.
					wx = (((wx + channelDataSize - 1) / channelDataSize) * channelDataSize);
					byte[] bx = wbuf.array();
					wbuf = ByteBuffer.allocate(wx);
					wbuf.put(bx, 0, wp);
				}
				
				wbuf.put(b);
				lastActivity = System.currentTimeMillis();
				outgoingCount += b.length;
			}
			finally {
				wlock.unlock();
			}
			
			// Queued for the selector thread, which applies the change before its next select; the
			// wakeup ends a select already in progress.
			synchronized (interestOps) {
				interestOps.add(new InterestOps(key, null, SelectionKey.OP_READ | SelectionKey.OP_WRITE));
			}
			selector.wakeup();
		}
		
		/**
		 * Detaches the key and closes the socket but leaves the map entry; a null socketChannel
		 * marks the connection closed for the sweep and for repeated calls.
		 */
		public void close(String reason) {
			LoggerNode.getLogger(TCPIPServerInputNode.this, socketChannel);
			if (netlog.isInfoEnabled()) 
				netlog.info("close connection " + toString() + ( reason != null ? " " + reason : ""));
			
			try {
				key.attach(null);
			}
			catch (Throwable e) {
			}
			
			if (socketChannel != null) {
				try {
					socketChannel.close();
					socketChannel = null;
				}
				catch (Throwable e) {
				}
			}
		}
		
		/**
		 * Same as close, except the reason is always logged at warn level.
		 */
		public void closeWarning(String reason) {
			LoggerNode.getLogger(TCPIPServerInputNode.this, socketChannel);
			netlog.warn("close connection " + toString() + ( reason != null ? " " + reason : ""));
			
			try {
				key.attach(null);
			}
			catch (Throwable e) {
			}
			
			if (socketChannel != null) {
				try {
					socketChannel.close();
					socketChannel = null;
				}
				catch (Throwable e) {
				}
			}
		}
		
		public Date getConnectedTime() {
			return connTime;
		}
		
		public Date getLastActivity() {
			return new Date(lastActivity);
		}
		
		public String getId() {
			return sid;
		}
		
		public long getIncomingCount() {
			return incomingCount;
		}
		
		public int getLocalPort() {
			try {
				return socketChannel.socket().getLocalPort();
			}
			catch (Exception e) {
				return 0;
			}
		}
		
		public long getOutgoingCount() {
			return outgoingCount;
		}
		
		/**
		 * Returns host name and port for an IP socket address, where getHostName may do a reverse
		 * lookup; otherwise the address text, or null when the socket is gone.
		 */
		public String getRemoteAddress() {
			try {
				SocketAddress addr = socketChannel.socket().getRemoteSocketAddress();
				try {
					if (addr instanceof InetSocketAddress) {
						return ((InetSocketAddress) addr).getAddress().getHostName() + ":" + ((InetSocketAddress) addr).getPort();
					}
				}
				catch (Exception e) {
				}
				return addr.toString();
			}
			catch (Exception e) {
				return null;
			}
		}
		
		public String toString() {
			return "{ChannelData [connid:" + connid + "] [cdk:" + ckd + "] [sid:" + sid + "] [port:" + serverPort.id + "]}";
		}
		
		/**
		 * Same text as toString but shows the given sid, used to log writes under the sid of the
		 * reply being sent.
		 */
		public String toString(String sid) {
			return "{ChannelData [connid:" + connid + "] [cdk:" + ckd + "] [sid:" + sid + "] [port:" + serverPort.id + "]}";
		}
	}
	
	/**
	 * One configured listening port; init refreshes its settings on each reload while ConnWorker
	 * owns opening and closing serverChannel.
	 */
	class ServerPort {
		String id;
		String tz;
		String ltz;
		String group;
		String closeQueue;
		boolean async;
		long offtimer;
		long listenRetry;
		long listenRetryDelay;
		long lastActivity;
		int port;
		int backlog;
		int maxConnection;
		int soLinger;
		int keepAlive;
		int idleRestart;
		long packetReadWait;
		boolean killOldConnection;
		boolean needSignOn;
		boolean monitorPort;
		MappingScript signOnScript;
		boolean active;
		boolean reuseAddress;
		CodexFactory codexFactory;
		ServerSocketChannel serverChannel;
		List<String> clients;
		
		public ServerPort(Config config, String id) {
			this.id = id;
		}
		
		/**
		 * Reads each param with its default; a missing port param is read without a default.
		 */
		public void init(Config config) {
			tz = config.getStringValue("@tz", "");
			group = config.getStringValue("@group");
			port = config.getIntegerValue("param[@id = 'port']");
			
			codexFactory = new CodexFactory(this, config);
			
			closeQueue = config.getStringValue("param[@id = 'closeQueue']");
			async = config.getBooleanValue("param[@id = 'asynchronous']", false);
			maxConnection = config.getIntegerValue("param[@id = 'maxConnection']", 0);
			backlog = config.getIntegerValue("param[@id = 'backlog']", 100);
			soLinger = config.getIntegerValue("param[@id = 'soLinger']", -1);
			reuseAddress = config.getBooleanValue("param[@id = 'reuseAddress']", false);
			keepAlive = config.getIntegerValue("param[@id = 'keepAlive']", -1);
			idleRestart = config.getIntegerValue("param[@id = 'idleRestart']", -1);
			// Defaults to the asynchronous setting, so asynchronous ports drop their oldest
			// connections when maxConnection is reached unless configured otherwise.
			killOldConnection = config.getBooleanValue("param[@id = 'killOldConnection']", async);
			monitorPort = config.getBooleanValue("param[@id = 'monitorPort']", false);
			needSignOn = config.getBooleanValue("param[@id = 'needSignOn']", false);
			packetReadWait = config.getLongValue("param[@id = 'packetReadWait']", 0);
			String str = config.getStringValue("param[@id = 'signOnScript']", null);
			try {
				signOnScript = str != null ? MappingScript.init(config, this, str) : null;
			}
			catch (Exception e) {
				log.warn(e.getMessage(), e);
				signOnScript = null;
			}
			
			active = config.getBooleanValue("param[@id = 'active']", true);
			
			// Per-port value wins; otherwise the TCPIP.listenRetryDelay property, defaulting to
			// 300000 milliseconds.
			listenRetryDelay = config.getIntegerValue("param[@id = 'listenRetryDelay']", Util.getPropertyInt("TCPIP.listenRetryDelay", 300000));
			
			// Allowed client prefixes; a missing or empty list leaves clients as it was, null on a
			// new port, which lets any client connect.
			List<Config> ccl = config.getList("clients/client");
			if (ccl != null && ccl.size() > 0) {
				clients = new LinkedList<String>();
				for (Config cc : ccl) {
					clients.add(cc.getStringValue("."));
				}
			}
			
			// Reset on each init, so after a reload isActive depends on the active flag alone.
			this.offtimer = 0;
		}
		
		public String getName() {
			return id;
		}
		
		public int getPort() {
			return port;
		}
		
		/**
		 * Active only while the configured flag is set and offtimer lies in the past.
		 */
		public boolean isActive() {
			return active && offtimer < System.currentTimeMillis();
		}
		
		public String getStatus() {
			try {
				if (serverChannel == null) return "not listening (" + isActive() + ")";
				else if (serverChannel.isOpen()) return "listening (" + isActive() + ")";
				else return "starting (" + isActive() + ")";
			}
			catch (Throwable ex) {
				return "error: " + ex.getMessage();
			}
		}
		
		/**
		 * Counts map entries whose serverPort is this very object; if the read lock cannot be
		 * taken, the count found so far, zero, is returned.
		 */
		public int getConnectionSize() {
			int size = 0;
			try {
				channelDataLockReadLock();
				try {
					Iterator<ChannelData> itr = channelDataMap.values().iterator();
					while (itr.hasNext()) {
						ChannelData cd = itr.next();
						if (cd.serverPort == this) {
							size++;
						}
					}
				}
				finally {
					channelDataLock.readLock().unlock();
				}
			}
			catch (Exception e) {
			}
			return size;
		}
		
		public void close() {
			if (serverChannel != null) {
				try {
					serverChannel.close();
					serverChannel = null;
				}
				catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * A pending selector change: with a null key the port's server channel is registered for ops
	 * with the port attached, otherwise ops are set on the existing key.
	 */
	static class InterestOps {
		protected SelectionKey key;
		protected ServerPort sp;
		protected int ops;
		
		public InterestOps(SelectionKey key, ServerPort sp, int ops) {
			this.key = key;
			this.sp = sp;
			this.ops = ops;
		}
	}
	
	static class WQData {
		protected ChannelData cd;
		protected byte[] b;
		
		public WQData(ChannelData cd, byte[] b) {
			this.cd = cd;
			this.b = b;
		}
	}
	
	/**
	 * Selector thread: applies queued interest changes, selects for at most selectorWait
	 * milliseconds, and hands each ready key to channelAccept, channelRead or channelWrite.
	 * Exceptions are logged and the loop continues.
	 */
	class SelectorWorker extends Thread {
		volatile boolean ndestroyed = true;
		/**
		 * Stops the loop at its next check, after the current select returns.
		 */
		public void destroy() {
			ndestroyed = false;
		}
		
		public void run() {
			while (ndestroyed) {
				try {
					// Holding the list's monitor while applying changes stops reply() and
					// ConnWorker from adding entries mid-drain.
					synchronized (interestOps) {
						while (!interestOps.isEmpty()) {
							InterestOps io = interestOps.removeFirst();
							// If the port's listener was closed or replaced before this runs,
							// registration throws; the exception is logged and the rest of the
							// queue is applied on the next loop.
							if (io.key == null) {
								io.key = io.sp.serverChannel.register(selector, io.ops, io.sp);
							}
							else {
								io.key.interestOps(io.ops);
								if (io.sp != null) io.key.attach(io.sp);
							}
						}
					}
						
					selector.select(selectorWait);
					
					Iterator<?> selectedKeys = selector.selectedKeys().iterator();
					while (selectedKeys.hasNext()) {
						SelectionKey key = (SelectionKey) selectedKeys.next();
						// Removed from the selected set so it is reported again on a later select
						// only when ready again.
						selectedKeys.remove();

						// Keys cancelled by a closed channel are skipped.
						if (!key.isValid()) { continue; }

						NDC.clear();
						LoggerNode.getLogger(TCPIPServerInputNode.this, key.attachment());
						
						if (key.isAcceptable()) {
							channelAccept(key);
						}
						if (key.isReadable()) {
							channelRead(key); 
						}
						if (key.isWritable()) {
							channelWrite(key);
						}
					}
				}
				catch (CancelledKeyException e) {
				}
				catch (Exception ex) {
					log.warn(ex.getMessage(), ex);
				}
			}
		}
	}
	
	/**
	 * Maintenance thread with two schedules: listener checks every reconnectDelay and the
	 * connection sweep every cleanupDelay, sleeping until the earlier one is due.
	 */
	class ConnWorker extends Thread {
		volatile boolean ndestroyed = true;
		public void destroy() {
			ndestroyed = false;
		}
		
		public void run() {
			while (ndestroyed) {
				// reconnectNext is pushed forward before each pass, so passes run at most once per
				// reconnectDelay.
				long delay = reconnectNext - System.currentTimeMillis();
				if (delay <= 0) {
					long tz = System.currentTimeMillis();
					try {
						reconnectNext = System.currentTimeMillis() + reconnectDelay;
						
						try {
							// A fixed five-second wait instead of lockTimeout, so a long-held lock
							// costs only this pass.
							if (serverLock.readLock().tryLock(5, TimeUnit.SECONDS)) {
								try {
									Iterator<ServerPort> itr = servers.values().iterator();
									while (itr.hasNext()) {
										ServerPort sp = itr.next();
										
										try {
											// Closes a listener when its port is inactive, its
											// bound port differs from the configured one, its tz
											// changed since binding, or no accept happened for
											// idleRestart milliseconds. Example: idleRestart
											// 600000 and the last accept eleven minutes ago.
											if (sp.serverChannel != null && (!sp.isActive() || sp.serverChannel.socket().getLocalPort() != sp.port || 
													(sp.tz != null && !sp.tz.equals(sp.ltz)) ||
													(sp.idleRestart > 0 && sp.lastActivity + sp.idleRestart < System.currentTimeMillis())
												)
											) {
												String sl;
												
												try {
													sl = "close listen port " + sp.serverChannel.socket().getLocalPort() + " " + sp.id;
												}
												catch (Throwable ex) {
													sl = "close listen port " + sp.port + " " + sp.id;
												}
												
												if (LoggerNode.sslog.isDebugEnabled())
													LoggerNode.sslog.debug(sl); 
												if (netlog.isInfoEnabled()) netlog.info(sl);
												
												try {
													sp.serverChannel.close();
												}
												catch (Exception e) {
												}
												sp.serverChannel = null;
												// Zero retry time lets the check below rebind in the
												// same pass.
												sp.listenRetry = 0;
											}	
											else if (sp.serverChannel != null && (!sp.isActive() || sp.serverChannel.socket().getLocalPort() != sp.port || 
													(sp.tz != null && !sp.tz.equals(sp.ltz)) ||
													(sp.idleRestart > 0 && sp.lastActivity + sp.idleRestart < System.currentTimeMillis())
												)
											) {
												String sl;
												
												try {
													sl = "close listen port " + sp.serverChannel.socket().getLocalPort() + " " + sp.id;
												}
												catch (Throwable ex) {
													sl = "close listen port " + sp.port + " " + sp.id;
												}
												
												if (LoggerNode.sslog.isDebugEnabled())
													LoggerNode.sslog.debug(sl); 
												if (netlog.isInfoEnabled()) netlog.info(sl);
												
												try {
													sp.serverChannel.close();
												}
												catch (Exception e) {
												}
												sp.serverChannel = null;
												sp.listenRetry = 0;
											}	
										}
										catch (Throwable ex) {
											// Any failure while checking a listener closes it, so
											// it is rebuilt from scratch.
											try {
												sp.serverChannel.close();
											}
											catch (Exception e) {
											} 
											sp.serverChannel = null;
											sp.listenRetry = 0;
										}
										
										// Binds only when no listener exists, the port is active
										// and its retry time has passed.
										if (sp.serverChannel == null && sp.isActive() && sp.listenRetry < System.currentTimeMillis()) {
											try {
												// Set before binding, so a failed bind waits
												// listenRetryDelay, 300000 milliseconds by default,
												// before the next try.
												sp.listenRetry = System.currentTimeMillis() + sp.listenRetryDelay;
												
												sp.serverChannel = ServerSocketChannel.open();
												sp.serverChannel.configureBlocking(false);
												InetSocketAddress isa = new InetSocketAddress(sp.port);
												if (sp.reuseAddress) sp.serverChannel.socket().setReuseAddress(true);
												sp.serverChannel.socket().bind(isa, sp.backlog);
												
												// Records the tz used for this bind, so a later
												// change of tz triggers a rebind above.
												sp.ltz = sp.tz;
												// idleRestart counts from the new listener, not from the last accept before it.
												sp.lastActivity = System.currentTimeMillis();
												
												// The selector thread registers the new channel and
												// attaches sp; no wakeup is issued, so registration
												// waits for the current select to end, up to
												// selectorWait milliseconds.
												synchronized (interestOps) {
													interestOps.add(new InterestOps(null, sp, SelectionKey.OP_ACCEPT));
												}
												
												if (LoggerNode.sslog.isInfoEnabled()) 
													LoggerNode.sslog.info("listen to port " + sp.port + " " + sp.id);
												if (netlog.isInfoEnabled()) netlog.info("listen to port " + sp.port + " " + sp.id);
											}
											catch (Throwable ex) {
												netlog.warn("Unable to listen at " + sp.port + " " + sp.id + " " + ex.getMessage());
												try {
													sp.serverChannel.close();
												}
												catch (Exception e) {
												}
												sp.serverChannel = null;
											}
											
										}
									}
								}
								finally {
									serverLock.readLock().unlock();
								}
							}
							else {
								log.warn("Unable to lock serverLock for reading");
							}
						}
						catch (Throwable ex) {
							log.warn(ex.getMessage(), ex);
						}
					}
					catch (Throwable ex) {
						log.warn(ex.getMessage(), ex);
					}
					finally {
						// Warns when a pass, including its lock wait, took over five seconds.
						long now = System.currentTimeMillis();
						
						if (now - tz > 5000)
							log.warn("ConnTask serverLock delay too long " + (now - tz));
					}
				}
				
				long delay2 = nextCleanChannelDataMap - System.currentTimeMillis();
				if (delay2 <= 0) {
					long tz = System.currentTimeMillis();
					try {
						try {
							if (nextCleanChannelDataMap < System.currentTimeMillis()) {
								// If the lock is not obtained, the next sweep time is unchanged,
								// so the sweep is retried on the next loop without sleeping.
								if (channelDataLock.writeLock().tryLock(5, TimeUnit.SECONDS)) {
									nextCleanChannelDataMap = System.currentTimeMillis() + cleanupDelay;
									try {
										Iterator<ChannelData> itr = channelDataMap.values().iterator();
										while (itr.hasNext()) {
											ChannelData cd = itr.next();
											// A connection is kept only while its port is active
											// and the port's tz and number still match those at
											// accept; otherwise it is closed and removed.
											if (cd.serverPort.active && cd.tz.equals(cd.serverPort.tz) && cd.port == cd.serverPort.port) {
												// Example: keepAlive 30000 and the last read or
												// write 31 seconds ago closes the connection.
												if (cd.serverPort.keepAlive > 0 && cd.lastActivity + cd.serverPort.keepAlive < System.currentTimeMillis()) {
													try {
														cd.close("killed");
														itr.remove();
													}
													catch (Exception e) {
													}
												}
												else if (cd.serverPort.packetReadWait > 0 && cd.cdtz.size() > 0 && cd.cdtz.get(0).date.getTime() + cd.serverPort.packetReadWait < System.currentTimeMillis()) {
													// The oldest undecoded read is older than
													// packetReadWait; the buffered bytes are logged with
													// the warning.
													try {
														cd.closeWarning("PacketReadWait exceeded [" + Util.dump(cd.rbuf.array(), 0, cd.rbuf.position()) + "]");
														itr.remove();
													}
													catch (Exception e) {
													}
												}
												else if (cd.socketChannel == null) {
													// A null socket means close() already ran; only the
													// map entry remains to remove.
													try {
														cd.close("killed");
														itr.remove();
													}
													catch (Exception e) {
													}
												}
												else if (cd.socketChannel != null) {
													try {
														// Neither connected nor connecting counts as dead;
														// an exception while checking is treated the same
														// way.
														if (!cd.socketChannel.isConnected() && !cd.socketChannel.isConnectionPending()) {
															cd.close("killed");
															itr.remove();
														}
													}
													catch (Exception ex) {
														try {
															cd.close("killed");
															itr.remove();
														}
														catch (Exception e) {
														}
													}
												}
											}
											else {
												try {
													cd.close("killed");
													itr.remove();
												}
												catch (Exception e) {
												}
											}
										}
									}
									finally {
										channelDataLock.writeLock().unlock();
									}
								}
								else {
									log.warn("Unable to lock channelDataLock for writing");
								}
							}
						}
						catch (Throwable ex) {
							log.warn(ex.getMessage(), ex);
						}
					}
					catch (Throwable ex) {
						log.warn(ex.getMessage(), ex);
					}
					finally {
						long now = System.currentTimeMillis();
						
						if (now - tz > 5000)
							log.warn("ConnTask channelDataLock delay too long " + (now - tz));
					}
				}
				
				try {
					// Sleeps only when both schedules are still in the future.
					delay = Math.min(delay, delay2);
					if (delay > 0) {
						Thread.sleep(delay);
					}
				}
				catch (Throwable ex) {
					log.warn(ex.getMessage(), ex);
				}
			}
		}
	}
	
	/**
	 * Queued once per decoded message; turns the map into a broker message, applies the sign-on
	 * rules and propagates to "out" when signed on, otherwise to "failure".
	 */
	class IncomingMessageTask extends NodeTask {
		protected final ChannelData cd; 
		protected final Map<String, Object> msg;
		final Date ts;
		final Date tsdec;
		
		public IncomingMessageTask(ChannelData cd, Map<String, Object> msg, Date ts) {
			this.cd = cd;
			this.msg = msg;
			this.ts = ts;
			this.tsdec = new Date();
		}

		public void destroy() {
		}
		
		public int run(MbMessageAssembly assembly) throws MbException {
			try {
				if (log.isTraceEnabled()) {
					log.trace("RAW MESSAGE [" + Util.dumpBean(msg) + "]");
				}
				MbMessage m = createMessage(Util.msgRoot);
				try {
					long t0 = System.currentTimeMillis();
					
					String sid = (String) msg.get("!CorrelId");
					if (sid != null) {
						// Padded or truncated to 24 characters exactly as in the accept task.
						byte[] cid = Util.getBytes(sid.length() == 24 ? sid : (sid + "                        ").substring(0, 24));
						UtilMQ.setMbField(assembly.getLocalEnvironment().getRootElement(), "CorrelId", cid);
					}
					
					UtilMQ.convertMap2Mb(msg, m);
					
					// A signed-on connection marks the message. Otherwise a sign-on script
					// returning "signon" signs the connection on, and any other result, or no
					// script, marks an error and closes the connection.
					if (cd.signOn) {
						MbElement mr = m.getRootElement().getLastChild().getLastChild();
						mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "signon", "true");
					}
					else if (cd.serverPort.signOnScript != null) {
						if ("signon".equals(cd.serverPort.signOnScript.evalString(msg, null, null, null, 0, 0))) {
							MbElement mr = m.getRootElement().getLastChild().getLastChild();
							mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "signon", "true");
							cd.signOn = true;
						}
						else {
							// The message is still propagated, but to "failure" because signOn
							// stayed false.
							MbElement mr = m.getRootElement().getLastChild().getLastChild();
							mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "error", "not signon");
							cd.close("not signon");
						}
					}
					else {
						MbElement mr = m.getRootElement().getLastChild().getLastChild();
						mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "error", "not signon");
						cd.close("not signon");
					}
						
					// Adds three times to the message: socket arrival, task creation after
					// decoding, and propagation.
					if (LoggerNode.imlog.isInfoEnabled()) {
						String nid = getBroker().getName() + "." + getExecutionGroup().getName() + "." + getMessageFlow().getName() + "." + getName();
						MbElement mlog = UtilMQ.getMbFolder(m.getRootElement().getLastChild().getLastChild(), "log", true);
						mlog.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "TCPIPServerInput", Util.userFormat(ts) + " " + nid + " " + cd.connid);
						mlog.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "TCPIPServerInput_decode_out", Util.userFormat(tsdec) + " " + nid);
						mlog.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "TCPIPServerInput_out", Util.userFormat(new Date()) + " " + nid);
					}
					
					m.finalizeMessage(1);
					MbMessageAssembly newAssembly = new MbMessageAssembly(assembly, m);
					
					// The terminal is chosen after the sign-on step above, so a connection that
					// just signed on goes to "out".
					getOutputTerminal(cd.signOn ? "out" : "failure").propagate(newAssembly);
					
					t0 = System.currentTimeMillis() - t0;
					
					String sx = cd.serverPort.id + "/" + getMessageFlow().getName();
					// Warns when propagation took more than ten seconds.
					if (t0 > 10000) {
						log.warn("warn/longer than 10s/" + sx); 
					}
				}
				finally {	m.clearMessage();	}
			}
			catch(MbException ex){
				log.warn(ex.getMessage(), ex);
				throw ex;
			}
			catch(Throwable ex){
				log.warn(ex.getMessage(), ex);
				UtilMQ.propagateFailure(TCPIPServerInputNode.this, ex.getMessage(), ex, assembly, null);
			}
			// Returns 102 both after propagation and after a failure sent through
			// propagateFailure.
			return 102;
		}
		
		protected String tid = "IncomingMessageTask:" + counter++;
		
		public String toString() {
			return tid + "()";
		}		
	}
	
	/**
	 * Runs on the selector thread: accepts the socket, applies the client allow-list, soLinger and
	 * maxConnection, registers the socket with a new ChannelData attached, stores it and queues an
	 * accept task. Any failure closes the new socket.
	 */
	void channelAccept(SelectionKey key) {
		SocketChannel socketChannel = null;
		ServerPort sp = (ServerPort) key.attachment();
		ChannelData cd = null;
		
		try {
			if (netlog.isInfoEnabled()) 
				netlog.info("incoming connection [" + sp.id + "] [" + sp.port + "]");
			
			ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();
			socketChannel = serverSocketChannel.accept();
			
			if (netlog.isInfoEnabled()) 
				netlog.info("incoming connection [" + sp.id + "] [" + sp.port + "] " + Util.getSocketID(socketChannel.socket()));
				
			socketChannel.configureBlocking(false);
			LoggerNode.getLogger(this, socketChannel.socket());
			
			// Each allowed entry is a prefix of Util.getSocketID for the new socket; without a
			// match the connection is refused.
			if (sp.clients != null) {
				String cid = Util.getSocketID(socketChannel.socket());
				boolean nvalid = true;
				Iterator<String> is = sp.clients.iterator();
				
				while (nvalid && is.hasNext()) {
					String cs = is.next();
					if (cid.startsWith(cs)) {
						nvalid = false;
					}
				}
				
				if (nvalid) throw new IOException("Client not allowed [" + cid + "] to [" + sp.id + "]");
			}
			
			// A negative soLinger, the default, leaves the socket's linger setting untouched.
			if (sp.soLinger >= 0) {
				socketChannel.socket().setSoLinger(true, sp.soLinger);
			}
			
			if (sp.maxConnection > 0) {
				int spz = sp.getConnectionSize();
				if (spz >= sp.maxConnection) {
					
					if (!sp.killOldConnection)
						throw new Exception("[" + sp.id + "] too many open connection. (" + spz + " >= " + sp.maxConnection + ")");
					else {
						channelDataLockWriteLock();
						// Kills enough of the oldest connections that the new one brings the count
						// back to the limit. Example: limit 5 with 6 open gives 6 - 5 + 1 = 2
						// closed, leaving 4 plus the new one.
						int killCount = spz - sp.maxConnection + 1;
						try {
							LinkedList<ChannelData> lcd = new LinkedList<TCPIPServerInputNode.ChannelData>();
							Iterator<ChannelData> itr = channelDataMap.values().iterator();
							while (itr.hasNext()) {
								ChannelData cdx = itr.next();
								if (cdx.serverPort.id.equals(sp.id)) {
									lcd.add(cdx);
								}
							}
							
							// Ascending connectTime, so removeFirst takes the oldest connection.
							Collections.sort(lcd, new Comparator<ChannelData>() {
								public int compare(ChannelData o1, ChannelData o2) {
									return o1.connectTime > o2.connectTime ? 1 : (o1.connectTime == o2.connectTime ? 0 : -1);
								}
							});
							
							for (int i = 0, il = Math.min(killCount, lcd.size()); i < il; i++) {
								ChannelData cdx = lcd.removeFirst();
								cdx.close("duplicate connection");
								// Called while this thread holds the write lock; the reentrant
								// lock lets removeChannelData take it again.
								removeChannelData(cdx, "duplicate connection");
							}
						}
						finally {
							channelDataLock.writeLock().unlock();
						}
					}
				}
			}
			
			String sid = Util.getUID();
			
			// On asynchronous ports all connections share the port id as map key, on synchronous
			// ports the new sid is the key.
			cd = new ChannelData(sp, sp.async ? sp.id : sid, sid, socketChannel, null);
			// Registered for writes too; the first writable event finds nothing to send and drops
			// interest back to OP_READ.
			cd.key = socketChannel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE, cd);
			
			if (netlog.isInfoEnabled()) 
				netlog.info("accepted connection " + cd + " async:" + sp.async);
			
			sp.lastActivity = System.currentTimeMillis();
			
			addChannelData(cd);

			addTask(new ConnectionAcceptedTask(cd));
		}
		catch (Exception ex) {
			log.warn("Error [" + sp.id + "] [" + sp.port + "] " + ex.getMessage(), ex);
			
			try {
				// cd is still null if the failure came before it was created; the resulting
				// exception is swallowed.
				cd.key.attach(null);
			}
			catch (Throwable e1) {
			}
			
			try {
				socketChannel.close();
			}
			catch (Throwable e1) {
			}
		}
	}
	
	/**
	 * Reads into the buffer after any leftover bytes, decodes as many complete messages as the
	 * codec returns and queues one IncomingMessageTask each, then compacts. EOF or any error
	 * closes the connection and queues a close task.
	 */
	void channelRead(SelectionKey key) {
		SocketChannel socketChannel = (SocketChannel) key.channel();
		ChannelData cd = (ChannelData) key.attachment();
		
		try {
			LoggerNode.getLogger(this, socketChannel.socket());
			if (log.isDebugEnabled()) log.debug("READ " + cd); 
			
			// Reached through a key whose ChannelData was already closed, cd.socketChannel is null
			// and this throws, closing the connection through the handler below.
			if (!cd.socketChannel.isOpen()) {
				throw new IOException("Socket already closed " + cd.connid);
			}
			
			// Offset where this read's bytes begin, stored with their arrival time.
			int cp = cd.rbuf.position();
			int len = socketChannel.read(cd.rbuf);
			
			if (len > 0) {
				// Monitor ports read text commands: "DUMP" triggers a JVM heap dump and replies
				// with a serialized map; anything else stays buffered until more bytes arrive.
				if (cd.serverPort.monitorPort) {
					String cmd = new String(cd.rbuf.array(), 0, cd.rbuf.position());
					if (cmd.startsWith("DUMP")) {
						log.warn("HEAP DUMP!!!");
						Dump.HeapDump();
						log.warn("HEAP DUMP DONE");
						
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						ObjectOutputStream oos = new ObjectOutputStream(baos);
						
						Map<String, Object> map = new LinkedHashMap<String, Object>();
						map.put("server", cd.serverPort.id);
						map.put("command", "dump");
						
						oos.writeObject(map);
						oos.close();
						
						cd.reply(baos.toByteArray(), cd.sid);

						cd.lastActivity = System.currentTimeMillis();
						// The command is answered: later bytes start a new one.
						cd.rbuf.clear();
					}					
				}
				else {
					cd.cdtz.add(new CDTimestamp(cp));
					if (netlog.isInfoEnabled()) 
						netlog.info("sock-read [" + cd.serverPort.id + "] [" + cd.sid + "] [" + cd.connid + "] " + len + " bytes " + cd.rbuf.position() + " [" + Util.dump(cd.rbuf.array(), 0, cd.rbuf.position()) + "]");
					cd.incomingCount += len;
					
					if (cd.firstPacketRead == 0) {
						cd.firstPacketRead = System.currentTimeMillis();
					}
					
					// A new partial message carries the connection metadata the codec output is
					// merged into.
					if (cd.msg == null) {
						cd.msg = new LinkedHashMap<String, Object>();
						cd.msg.put("!sid", cd.sid);
						cd.msg.put("!connid", cd.connid);
						cd.msg.put("!group", cd.serverPort.group);
						cd.msg.put("!source", cd.serverPort.id);
						cd.msg.put("!dir", "I");
					}
					
					// Switches the buffer to reading for the decoder; compact in finally moves
					// undecoded bytes to the front for the next read.
					cd.rbuf.flip();
					
					try {
						Codex c = cd.serverPort.codexFactory.getCodex("incoming");
						int consumed = 0;
						
						// Each true return is one complete message in cd.msg, and the buffer
						// position then marks the bytes consumed so far.
						while (c.decode(new CodexContext(), cd.msg, cd.rbuf)) {
							
							// Reset so the next message's first read time starts fresh.
							cd.firstPacketRead = 0;
							
							Date tz;
							if (cd.cdtz.isEmpty()) tz = new Date();
							else tz = cd.cdtz.get(0).date;
							
							// drop arrival timestamps consumed by this message, shift the rest
							int cdp = cd.rbuf.position() - consumed;
							consumed = cd.rbuf.position();
							// Example: reads began at offsets 0, 30 and 60 and a 40-byte message
							// is decoded, so cdp is 40; the entries at 0 and 30 are dropped and 60
							// becomes 20, relative to the next message.
							Iterator<CDTimestamp> itr = cd.cdtz.iterator();
							while (itr.hasNext()) {
								CDTimestamp cdt = itr.next();
								if (cdt.pos > cdp) {
									cdt.pos = cdt.pos - cdp;
								}
								else {
									itr.remove();
								}
							}
							
							String ts = String.valueOf(tz.getTime());
							cd.msg.put("!timestamp", ts);
							cd.msg.put("!reqtimestamp", ts);
							
							Logger log = this.log;
							// Asynchronous ports need !mid in every message and derive a
							// per-message !sid from it; synchronous ports use the connection sid.
							if (cd.serverPort.async) {
								String mid = (String) cd.msg.get("!mid");
								if (mid == null || mid.length() == 0) {
									throw new Exception("Message id not found " + cd + "\n" + Util.dumpBean(cd.msg));
								}
								
								cd.msg.put("!sid", Util.getUID(mid));
								log = LoggerNode.getLogger(this, mid);
							}
							else {
								cd.msg.put("!sid", cd.sid);
								log = LoggerNode.getLogger(this, cd.sid);
							}
							
							// Correlation id is !mid when present and non-blank, otherwise the
							// !sid set above.
							String reqid = (String) cd.msg.get("!mid");
							if (reqid == null || reqid.trim().length() == 0) {
								reqid = (String) cd.msg.get("!sid");
							}
							
							if (log.isTraceEnabled()) 
								log.trace("incoming message " + Util.dumpBean(cd.msg));
							
							cd.msg.put("!CorrelId", reqid);
							cd.incomingMsgCount++;
							addTask(new IncomingMessageTask(cd, cd.msg, tz));
							// Fresh map for the next message; it has no !sid until a decode sets
							// one here.
							cd.msg = new LinkedHashMap<String, Object>();
							cd.msg.put("!connid", cd.connid);
							cd.msg.put("!group", cd.serverPort.group);
							cd.msg.put("!source", cd.serverPort.id);
							cd.msg.put("!dir", "I");
						}
						
						// Everything buffered was decoded, so no arrival times remain pending.
						if (cd.rbuf.remaining() == 0) {
							cd.cdtz.clear();
						}
					}
					catch (Exception ex) {
						log.warn("Error " + cd + " " + ex.getMessage() + " DATA [" + Util.dumpBean(cd.rbuf) + "] MESSAGE " + Util.dumpBean(cd.msg), ex);
						
						// Rethrown so the outer handler closes the connection and queues a close
						// task.
						throw ex;
					}
					finally {
						cd.rbuf.compact();
					}
				}
				
				// Updated for every positive read, including monitor-port reads.
				cd.lastActivity = System.currentTimeMillis();
			}
			else if (len < 0) {
				// The reason records how many messages were received and how many replies fully
				// written.
				String r = "EOF (" + cd.incomingMsgCount + " " + cd.outgoingMsgCount + ")";
				
				try {
					key.attach(null);
				}
				catch (Exception e) {
				}
				
				try {
					socketChannel.close();
				}
				catch (Exception e) {
				}
				
				// Removes the map entry and closes cd before the close task is queued.
				removeChannelData(cd, r);
				
				log.debug("socket " + cd + " closed -- " + r);
				addTask(new ConnectionClosedTask(cd, r));
			}
		}
		catch (Exception ex) {
			try {
				key.attach(null);
			}
			catch (Exception e) {
			}
			
			try {
				socketChannel.close();
			}
			catch (Exception e) {
			}
			
			removeChannelData(cd, ex.getMessage());
			log.debug("socket " + cd + " closed -- " + ex.getMessage());
			addTask(new ConnectionClosedTask(cd, ex.getMessage() + " " + Util.getStackTrace(ex)));
		}
	}
	
	/**
	 * Under wlock, writes as much of the pending buffer as the socket accepts and retires fully
	 * written replies; with nothing pending it stops watching for writes. Errors close the
	 * connection and queue a close task.
	 */
	void channelWrite(SelectionKey key) {
		ChannelData cd = (ChannelData) key.attachment();
		SocketChannel socketChannel = (SocketChannel) key.channel();
		
		try {
			LoggerNode.getLogger(this, socketChannel.socket());
			
			// A closed ChannelData has a null socketChannel, so this throws and goes to the error
			// path.
			if (!cd.socketChannel.socket().isConnected()) {
				throw new IOException("Socket already closed " + cd);
			}
			
			try {
				cd.wlock.lockInterruptibly();
				// Switches the buffer to reading for the write; compact in finally returns it to
				// appending mode.
				cd.wbuf.flip();
				try {
					int p = cd.wbuf.position();
					
					if (cd.wbuf.remaining() > 0) {
						socketChannel.write(cd.wbuf);
						
						int p2 = cd.wbuf.position();
						
						String sid;
						// The log shows the sid of the first pending reply, taken before entries
						// are retired.
						if (!cd.cdpos.isEmpty()) sid = (cd.cdpos.get(0)).sid;
						else sid = cd.sid;
						
						// The bytes written retire the queued replies in order.
						int written = p2 - p;
						Iterator<CDPos> itr = cd.cdpos.iterator();
						while (itr.hasNext()) {
							CDPos cp = itr.next();
							// Example: pending replies of 100 and 50 bytes and a 120-byte write
							// retire the first and leave 30 bytes of the second.
							int n = Math.min(cp.len, written);
							written -= n;
							cp.len = cp.len - n;
							if (cp.len <= 0) {
								cd.outgoingMsgCount++;
								itr.remove();	
							}
						}
						
						if (netlog.isInfoEnabled()) {
							netlog.info("sock-write " + cd.toString(sid) + " " + (p2 - p) + " bytes [" + Util.dump(cd.wbuf.array(), p, p2 - p) + "]");
						}
					}
					else {
						// Nothing pending: without this the selector would report the socket
						// writable on every select.
						key.interestOps(SelectionKey.OP_READ);
					}
				}
				finally {
					cd.wbuf.compact();
					// Once fully drained, a grown buffer is replaced by a new one of the default
					// size.
					if (cd.wbuf.position() == 0 && cd.wbuf.capacity() > channelDataSize) {
						cd.wbuf = ByteBuffer.allocate(channelDataSize);
					}
				}
			}
			finally {
				cd.wlock.unlock();
			}

			cd.lastActivity = System.currentTimeMillis();
		}
		catch (Exception ex) {
			try {
				key.attach(null);
			}
			catch (Exception e) {
			}
			
			try {
				socketChannel.close();
			}
			catch (Exception e) {
			}
			
			// Clears the map entry so the sweep and status dump stop seeing this connection.
			removeChannelData(cd, ex.getMessage());
			selector.wakeup();
			
			log.warn("socket " + cd + " error " + ex.getMessage(), ex);
			
			addTask(new ConnectionClosedTask(cd, ex.getMessage() + " " + Util.getStackTrace(ex)));
		}
	}
}
