package id.co.zenlabex.mbplugin;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbInputNode;
import com.ibm.broker.plugin.MbInputNodeInterface;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.ConfigFactory;
import id.co.zenlabex.config.LicenseException;
import id.co.zenlabex.config.Util;
import id.co.zenlabex.config.UtilMQ;
import id.co.zenlabex.mbplugin.codex.Codex;
import id.co.zenlabex.mbplugin.codex.CodexContext;
import id.co.zenlabex.mbplugin.codex.CodexException;
import id.co.zenlabex.mbplugin.codex.CodexFactory;
import id.co.zenlabex.mbplugin.codex.UtilCodex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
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

/**
 * Each instance registers itself in a static map keyed by its configuration string, so instance()
 * can find it. The connection id counter, its random step and the task id counter are static and
 * shared by all instances in the JVM.
 */
public class TCPIPClientInputNode extends MbInputNode implements
		MbInputNodeInterface
{
	/**
	 * Initial capacity of every connection's read and write buffer, and also the step by which the
	 * write buffer grows.
	 */
	static int channelDataSize = 8192;

	/**
	 * Cleared for good when the license check throws; while false, the reload block in initConfig
	 * is never entered again, so the node keeps whatever configuration it already had.
	 */
	boolean validLicense = true;
	
	/**
	 * Expiry date parsed from the license header, or null when the header has no readable expiry
	 * line.
	 */
	Date validLicenseDate = null;
	
	/**
	 * Processor limit from the license header; zero means no limit is checked.
	 */
	int validLicenseMaxProcessors;
	
	/**
	 * Number of initConfig calls in a row that ended in an exception; run refuses work while it is
	 * above zero.
	 */
	int initErrCount = 0;
	
	/**
	 * Time before which initConfig sleeps 3 s first once more than three loads have failed; set
	 * one minute ahead after each failure.
	 */
	long nextInit;
	
	/**
	 * Creates the six output terminals the tasks propagate to and makes XMLNSC the parser for
	 * messages this node creates.
	 */
	public TCPIPClientInputNode() throws MbException
	{
		LoggerNode.initLog(this);

		createOutputTerminal("out");
		createOutputTerminal("connect");
		createOutputTerminal("close");
		createOutputTerminal("failure");
		createOutputTerminal("catch");
		createOutputTerminal("control");

		setAttribute("firstParserClassName", "XMLNSC");
	}

	public static String getNodeName()
	{
		return "ZenlabexTCPIPClientInputNode";
	}

	public String getConfig()
	{
		return configStr;
	}

	/**
	 * Moves this node in the registry from its old configuration key to the new one, e.g. changing
	 * "a##x" to "b##x" leaves only "b##x" mapped to this node. The class monitor guards the shared
	 * map.
	 */
	public void setConfig(String config)
	{
		synchronized (TCPIPClientInputNode.class)
		{
			instances.remove(configStr);
			instances.put(config, this);
		}

		this.configStr = config;
	}

	/**
	 * Looks up the node registered under a configuration string, or null when none is registered.
	 */
	public static TCPIPClientInputNode instance(String config)
	{
		synchronized (TCPIPClientInputNode.class)
		{
			return instances.get(config);
		}
	}

	/**
	 * Returns the union of the control queues of all groups; each reload appends the queues again,
	 * and collecting them into a set collapses the repeats.
	 */
	public static Set<String> getControlQueues()
	{
		synchronized (controlQueues)
		{
			Set<String> lst = new HashSet<String>();

			Iterator<List<String>> itr = controlQueues.values().iterator();

			while (itr.hasNext())
				lst.addAll(itr.next());

			return lst;
		}
	}

	/**
	 * Both loggers are replaced in onInitialize by loggers named after the broker, group, flow and
	 * node.
	 */
	Logger log = Logger.getLogger(getClass());

	Logger netlog = Logger.getLogger("net." + getClass().getName());

	/**
	 * Source of the numeric suffix in each task's tid.
	 */
	static int counter = 1;

	/**
	 * Static, so configuration loads of all instances in the JVM run one at a time.
	 */
	protected final static Lock configLock = new ReentrantLock();

	protected Config config;

	protected String configStr;

	protected long nextRetry = 0;

	/**
	 * Number of run calls currently executing a task; only reported in the status dump.
	 */
	int ntworkerCount = 0;

	/**
	 * Minimum time in ms between ConnWorker's expiry and cleanup scans; initConfig overwrites this
	 * and the delays below from properties.
	 */
	int connTaskTime = 10000;

	int systemDelay = 2000;

	/**
	 * How long initConfig waits for configLock before giving up on this call.
	 */
	int configLockDelay = 5 * 60 * 1000;

	/**
	 * Upper bound in ms on each select call, so a selector thread rechecks its stop flag at least
	 * this often.
	 */
	int selectorWait = 10000;

	/**
	 * Pause in ms between ConnWorker passes; ClientTarget has its own reconnectDelay for reopening
	 * connections.
	 */
	int reconnectDelay = 2000;
	
	/**
	 * A connection still connecting after this many ms of inactivity is killed by ConnWorker.
	 */
	int connectTimeout = 60000;
	
	/**
	 * A pooled connection unused for this many ms is killed by ConnWorker.
	 */
	int poolTimeout = 300000;
	
	/**
	 * The write lock is held while a reload swaps clients and validTargets; lookups, the status
	 * dump and ConnWorker take the read lock.
	 */
	protected final ReadWriteLock clientLock = new ReentrantReadWriteLock();

	/**
	 * Insertion-ordered, so the anonymous round robin in getClientTarget follows configuration
	 * order.
	 */
	protected LinkedHashMap<String, ClientTarget> clients = new LinkedHashMap<String, ClientTarget>();

	/**
	 * Next position of the anonymous round robin; guarded by this object's monitor.
	 */
	protected int clientIndex = 0;

	/**
	 * Timestamp of the configuration last applied; a newer configuration timestamp triggers a
	 * reload.
	 */
	protected long timestamp;

	/**
	 * Time of ConnWorker's next pass.
	 */
	protected long reconnectNext = 0;

	/**
	 * Random step and running value for the numeric suffix of connection ids.
	 */
	public static Random connidRnd = new Random();

	public static int connidIdx = 0;

	/**
	 * Filled by addTask from selector, ConnWorker and broker threads and drained by run;
	 * taskCondition wakes a run waiting on an empty queue.
	 */
	protected LinkedList<NodeTask> tasks = new LinkedList<NodeTask>();

	protected final Lock taskLock = new ReentrantLock();

	protected final Condition taskCondition = taskLock.newCondition();

	/**
	 * Time of ConnWorker's next expiry and cleanup scan.
	 */
	protected long channelDataTS;

	/**
	 * Guards channelDataMap, channelDataUnused and the lookups and inserts on each connection's
	 * data map.
	 */
	protected final Lock channelDataLock = new ReentrantLock();

	protected final Condition channelDataClose = channelDataLock.newCondition();

	/**
	 * Resolved "ip:port" strings of all configured targets; connections to any other address are
	 * killed on reload and by ConnWorker.
	 */
	protected List<String> validTargets = new LinkedList<String>();

	/**
	 * Holds each connection twice, under its sid and under its cdk, so the same connection can
	 * appear as two values.
	 */
	protected Map<String, ChannelData> channelDataMap = new HashMap<String, ChannelData>();

	/**
	 * Idle reusable connections, one list per client target id; getChannelData hands out the first
	 * one.
	 */
	protected Map<String, List<ChannelData>> channelDataUnused = new HashMap<String, List<ChannelData>>();

	/**
	 * Control queue names per client group, shared by all instances and read by getControlQueues.
	 */
	protected static Map<String, List<String>> controlQueues = new LinkedHashMap<String, List<String>>();

	private static Map<String, TCPIPClientInputNode> instances = new HashMap<String, TCPIPClientInputNode>();

	protected Object sockClose = "";

	/**
	 * The ten slots stay null until the first run call starts the threads; connections are spread
	 * over them in turn.
	 */
	protected SelectorWorker[] selectorWorkers = new SelectorWorker[10];

	protected ConnWorker connWorker;

	/**
	 * Next slot handed to a new connection; guarded by the selectorWorkers monitor.
	 */
	int selectorTaskIdx = 0;

	/**
	 * Sets up the loggers, registers the node and loads the configuration; the selector and
	 * connection threads start only with the first run call.
	 */
	public void onInitialize() throws MbException
	{
		LoggerNode.initLog(this);

		log = LoggerNode.getLogger(this, null);

		netlog = Logger.getLogger("net."
				+ Util.normid(getBroker().getName())
				+ "."
				+ Util.normid(getExecutionGroup().getName())
				+ "."
				+ Util.normid(getMessageFlow().getName())
				+ "."
				+ Util.normid(getName()));

		// Resetting to 0 makes any loaded configuration count as newer, so the next initConfig
		// reloads.
		timestamp = 0;

		LoggerNode.initNode(this);
		
		initConfig();

		if (LoggerNode.sslog.isInfoEnabled())
			LoggerNode.sslog.info("Node " + getBroker().getName() + " "
					+ getExecutionGroup().getName() + " " + getMessageFlow()
					+ " started.");
	}

	/**
	 * Stops the selector threads and the connection worker and closes the node's connections
	 * first, optionally dumps status, unregisters the node, then destroys whatever tasks are still
	 * queued.
	 */
	public void onDelete()
	{
		String sid = getName();

		synchronized (selectorWorkers)
		{
			// Each selector thread is stopped and its slot cleared, so a later run call would
			// start a fresh set.
			for (int i = 0, il = selectorWorkers.length; i < il; i++)
			{
				if (selectorWorkers[i] != null)
					selectorWorkers[i].destroy();
				selectorWorkers[i] = null;
			}

		}

		// The connection worker stops too, and every connection of the node is closed.
		if (connWorker != null)
			connWorker.destroy();
		// Each set is copied before the walk because removeChannelData removes the connection from
		// that very set.
		for (ClientTarget ct : clients.values())
			for (Set<ChannelData> cds : ct.channelDataSet)
				for (ChannelData cd : new LinkedList<ChannelData>(cds))
					removeChannelData(cd, "delete");

		try
		{
			sid = getMessageFlow().getName() + "|" + getName();
		}
		catch (Throwable t)
		{
		}

		if (log.isDebugEnabled())
		{
			log.debug("delete TCPIPClientInputNode [" + sid + "]");
		}

		if (Logger.getLogger("SYSDUMP").isDebugEnabled())
		{
			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy/MM/dd HH:mm:ss.SSS");

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("timestamp", System.currentTimeMillis());

				getStatusInstance(map, sdf);

				Logger.getLogger("SYSDUMP").info(
						"DUMP " + getClass().getName() + "\n"
								+ Util.dumpBean(map));
			}
			catch (Exception ex)
			{
				log.warn(ex.getMessage(), ex);
			}
		}

		synchronized (TCPIPClientInputNode.class)
		{
			instances.remove(configStr);
		}

		try
		{
			// Clears a pending interrupt, which would otherwise make the timed tryLock throw at
			// once.
			Thread.interrupted();
			// If the queue lock is not free within systemDelay, the queued tasks are left as they
			// are.
			if (taskLock.tryLock(systemDelay, TimeUnit.MILLISECONDS))
			{
				try
				{
					List<NodeTask> l = new LinkedList<NodeTask>(tasks);

					for (Iterator<NodeTask> i = l.iterator(); i.hasNext();)
					{
						try
						{
							NodeTask nt = i.next();
							nt.destroy();
						}
						catch (Throwable ex)
						{
							log.debug("delete TCPIPClientInputNode ["
									+ sid + "] -- " + ex.getMessage(), ex);
						}
					}

					tasks.clear();
				}
				finally
				{
					taskLock.unlock();
				}
			}
		}
		catch (Throwable ex)
		{
			log.warn(ex.getMessage(), ex);
		}

		LoggerNode.deleteNode(this);

		config = null;
	}

	/**
	 * Appends to the tail, so tasks run in the order queued; a null task is ignored and failures
	 * are only logged.
	 */
	protected void addTask(NodeTask task)
	{
		if (task == null)
			return;

		try
		{
			taskLock.lockInterruptibly();
			try
			{
				tasks.addLast(task);

				taskCondition.signal();
			}
			finally
			{
				taskLock.unlock();
			}

			// dispatchThread asks the broker to dispatch another thread into run, so queued tasks
			// are not left waiting on one caller.
			dispatchThread();
		}
		catch (Throwable ex)
		{
			log.warn(ex.getMessage(), ex);
		}

	}

	/**
	 * Reads node-wide timing properties and, when needed, checks the license and rebuilds the
	 * client targets from the configuration named before "##". Failures are logged and counted
	 * rather than thrown; run checks the count.
	 */
	public void initConfig()
	{
		try
		{
			// After four or more failures in a row, a call within a minute of the last failure
			// sleeps 3 s first.
			if (initErrCount > 3 && nextInit > System.currentTimeMillis())
				Thread.sleep(3000);

			// If configLock is not free within configLockDelay, nothing is reloaded, yet the call
			// still counts as a success below.
			if (configLock.tryLock(configLockDelay, TimeUnit.MILLISECONDS))
			{
				try
				{
					systemDelay = Util.getPropertyInt("systemDelay", Util
							.getPropertyInt("systemDelay", 2000));

					configLockDelay = Util.getPropertyInt("configLockDelay", Util
							.getPropertyInt("configLockDelay", 5 * 60 * 1000));

					selectorWait = Util.getPropertyInt("TCP.selectorWait", Util
							.getPropertyInt("TCP.selectorWait", 10000));

					reconnectDelay = Util.getPropertyInt("TCP.reconnectDelay", Util
							.getPropertyInt("TCP.reconnectDelay", 2000));

					connTaskTime = Util.getPropertyInt("TCPIP.connTaskTime", 10000);

					connectTimeout = Util.getPropertyInt("TCPIP.connectTimeout", 60000);

					poolTimeout = Util.getPropertyInt("TCPIP.poolTimeout", 300000);

					// Reloads only with a valid license and a configuration string, and only when
					// nothing is loaded yet, the loaded timestamp is -1 or it is newer than the
					// one last applied.
					if (validLicense && configStr != null
							&& (config == null || config.getTimestamp() == -1 || timestamp < config
									.getTimestamp()))
					{
						if (log.isDebugEnabled())
						{
							log.debug("RELOAD CONFIG [" + getBroker().getName() + ":" + getMessageFlow().getName()
									+ ":" + getNodeName() + "] "
									+ (config != null ? config.getTimestamp() : "NULL"));
						}

						// Verify the installed license file against its signature
						try
						{
							File f = Util.path;
							// Exactly one file whose name has the expected prefix and ".license"
							// suffix must exist in Util.path; none or several fail the check.
							File[] fs = f.listFiles(new FilenameFilter()
							{
								public boolean accept(File dir, String name)
								{
									return name.startsWith("id.co.zenlabex.") && name.endsWith(".license");
								}
							});
							
							if (fs == null || fs.length != 1)
							{
								throw new LicenseException();
							}
							
							byte[] expected = new byte[320];
							String licenseTitle = null;
							byte[] license;

							try
							{
								// The signed text is a fixed first line, the license file name and
								// each raw line of the file up to the begin-sign marker, each
								// followed by a newline.
								StringBuffer sb = new StringBuffer();
								
								sb.append("license@vendor.example\n");
								sb.append(fs[0].getName()).append('\n');
								
								BufferedReader fin = null;
								try
								{
									fin = new BufferedReader(new InputStreamReader(new FileInputStream(fs[0])));
									
									String ln;
									
									boolean ndone = true;
									
									// The first trimmed line becomes the license title; header
									// lines are checked as they are read and the loop stops at the
									// marker.
									while (ndone && (ln = fin.readLine()) != null)
									{
										String lnt = ln.trim();
										
										if (licenseTitle == null)
											licenseTitle = lnt;
										
										if (lnt.startsWith("LICENSE VALID UNTIL "))
										{
											try
											{
												// The prefix is 20 characters long; the rest must be
												// a dd/MM/yyyy date, and an unparsable date is
												// ignored.
												validLicenseDate = new SimpleDateFormat("dd/MM/yyyy").parse(lnt.substring(20).trim());
											}
											catch (Exception ex) {}
										}
										
										if (lnt.startsWith("LICENSE VALID MAX PROCESSORS "))
										{
											try
											{
												// The prefix is 29 characters long; a non-numeric
												// count is ignored.
												validLicenseMaxProcessors = Integer.parseInt(lnt.substring(29).trim());
											}
											catch (Exception ex) {}
										}
										
										if (lnt.startsWith("LICENSE VALID IP "))
										{
											// Whitespace-separated addresses; the check passes
											// when any of them appears in the network interface
											// text as "[HOST-ADDR:x]", otherwise it throws naming
											// the line.
											String[] ip = lnt.substring(17).trim().split("\\s+");

											boolean nf = true;
											String nif = Util.getNetworkInterface();

											for (int i = 0, il = ip.length; nf && i < il; i++)
												if (nif.indexOf("[HOST-ADDR:" + ip[i] + "]") >= 0)
													nf = false;
											
											if (nf)
												throw new LicenseException("Invalid [" + lnt + "]");
										}
										
										if (lnt.startsWith("LICENSE VALID MAC "))
										{
											// Same as the address check, matched as "[HW-ADDR:x]"
											// entries.
											String[] ip = lnt.substring(18).trim().split("\\s+");

											boolean nf = true;
											String nif = Util.getNetworkInterface();

											for (int i = 0, il = ip.length; nf && i < il; i++)
												if (nif.indexOf("[HW-ADDR:" + ip[i] + "]") >= 0)
													nf = false;
											
											if (nf)
												throw new LicenseException("Invalid [" + lnt + "]");
										}

										// The marker line starts and ends with fourteen '=' and
										// contains " BEGIN SIGN "; it is not part of the signed
										// text.
										if (lnt.startsWith("==============") && lnt.endsWith("==============") && lnt.indexOf(" BEGIN SIGN ") > 0)
											ndone = false;
										else
											sb.append(ln).append('\n');
									}

									// A date strictly before now makes the license obsolete.
									if (validLicenseDate != null && validLicenseDate.before(new Date()))
										throw new LicenseException("Obsolete");
									
									// With a limit set, more available processors than the limit
									// fail the check, e.g. limit 4 on an 8-processor machine.
									if (validLicenseMaxProcessors > 0 && Runtime.getRuntime().availableProcessors() > validLicenseMaxProcessors)
										throw new LicenseException("Too many processors");
									
									byte[] licenseBytes = sb.toString().getBytes("UTF-8");
									sb.setLength(0);

									// Everything after the marker is the base64 signature.
									while ((ln = fin.readLine()) != null)
										sb.append(ln).append('\n');
									
									license = Util.base64Decode(sb.toString());
									
									MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
									MessageDigest md5 = MessageDigest.getInstance("MD5");
									
									// Twenty rounds each yield one 16-byte MD5 digest, written at
									// offset h * 16, so 20 * 16 fills the 320-byte expected value.
									// Each round feeds Util.crix into SHA-1 first, so the round's
									// first SHA-1 digest also covers it.
									for (int h = 0; h < 20; h++)
									{
										sha1.update(Util.crix);
										
										byte[] hashed = new byte[licenseBytes.length];
										
										// Each round rotates the text left by a different offset,
										// e.g. with 1000 bytes round 3 starts at byte 15; the
										// modulus keeps the offset inside the first half.
										int ix = (h * 5) % (licenseBytes.length / 2);
										
										// Rotation: bytes from the offset to the end come first,
										// then the first offset bytes, e.g. 10 bytes at offset 3
										// give bytes 3..9 then 0..2.
										for (int i = ix, j = 0, il = licenseBytes.length; i < il; i++, j++)
											hashed[j] = licenseBytes[i];

										for (int i = 0, j = hashed.length - ix, il = licenseBytes.length; j < il; i++, j++)
											hashed[j] = licenseBytes[i];

										// Five alternations of SHA-1 then MD5; the digests are
										// reset so each starts fresh, and the last MD5 output is
										// 16 bytes long.
										for (int i = 0; i < 5; i++)
										{
											hashed = sha1.digest(hashed);
											sha1.reset();
											
											hashed = md5.digest(hashed);
											md5.reset();
										}
										
										for (int i = 0, j = h * 16, il = hashed.length, jl = expected.length; i < il && j < jl; i++, j++)
											expected[j] = hashed[i];
									}
								}
								finally
								{
									try
									{
									fin.close();
									}
									catch (Exception ex) {}
								}

							}
							catch (LicenseException ex)
							{
								throw ex;
							}
							catch (Throwable ex)
							{
								throw new LicenseException();
							}

							// The decoded signature must match the computed 320 bytes in length
							// and in every byte.
							if (license.length != expected.length)
								throw new LicenseException();
							
							for (int i = 0, il = license.length; i < il; i++)
								if (license[i] != expected[i])
									throw new LicenseException();
							
							Logger loglic = Logger.getLogger("id.co.zenlabex.License");
							
							if (loglic.isTraceEnabled())
								log.info("LICENSE " + licenseTitle + "\n" + Util.getLocationTrace());
							else
								loglic.info(licenseTitle);
						}
						catch (Exception ex)
						{
							// Makes the failure permanent for this instance before the exception
							// reaches the outer handler, which counts it.
							validLicense = false;
							
							throw ex;
						}

						log.debug("Parse config [" + configStr + "]");

						String cs = configStr;

						int ix;

						// The configuration string has the form "name##group": the part before
						// "##" names the configuration, the part after selects the client
						// elements.
						if ((ix = cs.indexOf("##")) < 0)
							throw new Exception("Client '"
									+ configStr
									+ "' format is invalid (config##adaptor).");

						String gid = cs.substring(ix + 2);

						// A group ending in "-@" gets its '@' replaced by the execution group
						// name, e.g. "grp-@" in group "EG1" becomes "grp-EG1".
						if (gid.endsWith("-@"))
							gid = gid.substring(0, gid.length() - 1)
									+ getExecutionGroup().getName();

						cs = cs.substring(0, ix);

						config = ConfigFactory.getConfig(this, cs).getConfig(
								"clients");

						if (config != null)
						{
							UtilCodex.getDTrees(config, this);

							// Only client elements whose node attribute equals the group are
							// loaded by this node.
							List<Config> lc = config
									.getList("client[@node = '" + gid + "']");

							clientLock.writeLock().lockInterruptibly();
							try
							{

								// Targets are matched by client id against the old map, so a kept
								// target keeps its object, counters and connection sets; whatever
								// stays in the copy was dropped from the configuration.
								Map<String, ClientTarget> temp = new HashMap<String, ClientTarget>(
										clients);

								clients.clear();
								validTargets.clear();

								synchronized (controlQueues)
								{
									List<String> lst = controlQueues.get(gid);

									if (lst == null)
										controlQueues
												.put(gid, lst = new LinkedList<String>());

									for (int i = 0, il = lc.size(); i < il; i++)
									{
										// The config field is set to each client element in turn,
										// so after the loop it holds the last one, whose timestamp
										// is stored below.
										Config cn = config = lc.get(i);

										String cid = cn.getStringValue("@id");

										ClientTarget ct = temp.remove(cid);

										if (ct == null)
											ct = new ClientTarget();

										ct.init(cn);

										// Each address is resolved at init time, so validTargets
										// holds literal IP strings, e.g. "host:7000" becomes the
										// host's IP plus ":7000".
										for (int j = 0, jl = ct.targetAddrs.length; j < jl; j++)
											validTargets.add(ct.targetAddrs[j]
													.getAddress().getHostAddress()
													+ ":" + ct.targetAddrs[j].getPort());

										clients.put(cid, ct);

										// The control queue list of the group is never cleared, so
										// each reload appends again; getControlQueues removes the
										// repeats.
										if (ct.controlQueue != null
												&& ct.controlQueue.length() > 0)
										{
											lst.add(ct.controlQueue);
										}

									}

								}

								// Targets no longer configured are dropped from the map and marked
								// inactive; their connections are killed by the loop below and by
								// ConnWorker.
								for (Iterator<Map.Entry<String, ClientTarget>> itr = temp
										.entrySet().iterator(); itr.hasNext();)
								{
									Map.Entry<String, ClientTarget> me = itr
											.next();

									clients.remove(me.getKey());

									ClientTarget ct = me.getValue();

									try
									{
										ct.active = false;
									}
									catch (Throwable t)
									{
									}
								}

								temp.clear();

								channelDataLock.lockInterruptibly();
								try
								{
									// Closes connections of inactive targets and those whose
									// remote host:port is no longer a configured target. A copy is
									// walked, as closing a pooled connection drops its entries.
									for (Iterator<ChannelData> itr = new LinkedList<ChannelData>(channelDataMap
											.values()).iterator(); itr.hasNext();)
									{
										ChannelData cd = itr.next();

										if (!cd.clientTarget.active)
											cd.close("kill");
										else if (cd.socketChannel != null)
										{
											try
											{
												String ca = cd.socketChannel
														.socket()
														.getInetAddress()
														.getHostAddress()
														+ ":"
														+ cd.socketChannel
																.socket()
																.getPort();

												if (!validTargets.contains(ca))
													cd.close("kill");
											}
											catch (Exception ex)
											{
												log.warn(cd + " "
														+ ex.getMessage(), ex);

												cd.close("kill");
											}

										}
									}

								}
								finally
								{
									channelDataLock.unlock();
								}
							}
							finally
							{
								clientLock.writeLock().unlock();
							}
						}

						// Recording the applied timestamp stops the next calls from reloading the
						// same configuration.
						this.timestamp = config.getTimestamp();

						log.debug("Done init config [" + configStr + "]");
					}
				}
				finally
				{
					configLock.unlock();
				}
			}

			// Any call that ends without an exception ends the back-off, including one that
			// reloaded nothing.
			initErrCount = 0;
			nextInit = 0L;

		}
		catch (Exception ex)
		{
			log.warn(ex.getMessage(), ex);

			initErrCount++;
			// The next minute counts as the back-off window for the sleep at the start of this
			// method.
			nextInit = System.currentTimeMillis() + (60L * 1000L);
		}
	}

	/**
	 * Appends one entry for this node to base["TCPIPClientInputNode"], with a "Client" row per
	 * target holding its connections under "Channel", and a "Task" row per queued task.
	 */
	public void getStatusInstance(Map<String, Object> base,
			SimpleDateFormat sdf) throws MbException
	{
		List<Map<String, Object>> lst = (List<Map<String, Object>>) base
				.get("TCPIPClientInputNode");

		if (lst == null)
			base.put("TCPIPClientInputNode", lst = new LinkedList<Map<String, Object>>());

		Map<String, Object> map;
		lst.add(map = new LinkedHashMap<String, Object>());

		map.put("id", getName());
		map.put("broker", getBroker().getName());
		map.put("flow", getMessageFlow().getName());
		map.put("executionGroup", getExecutionGroup().getName());
		map.put("ntworkerCount", new Integer(ntworkerCount));
		
		// The clients are copied under the read lock so the long walk below does not block a
		// reload.
		Map<String, ClientTarget> tc = new LinkedHashMap<String, ClientTarget>();
		
		try
		{
			clientLock.readLock().lockInterruptibly();
			tc.putAll(clients);
		}
		catch (InterruptedException ex)
		{
			log.warn(ex.getMessage(), ex);
		}
		finally
		{
			clientLock.readLock().unlock();
		}
		
		try
		{
			lst = (List) map.get("Client");

			if (lst == null)
				map.put("Client", lst = new LinkedList<Map<String, Object>>());

			channelDataLock.lockInterruptibly();

			for (ClientTarget ct : tc.values())
			{
				for (int i = 0, il = ct.targets.length; i < il; i++)
				{
					Map<String, Object> mct = new LinkedHashMap<String, Object>();
					lst.add(mct);

					mct.put("id", ct.id);
					mct.put("adaptorId", ct.adaptorId);
					mct.put("target", ct.targets[i]);
					mct.put("address", Util.getSocketID(ct.targetAddrs[i]));
					mct.put("weight", ct.targetWeight[i]);
					mct.put("active", ct.active);
					mct.put("healthy", ct.healthy[i]);
					mct.put("lastReconnectError", ct.lastReconnectError[i] > 0 ? sdf
							.format(new Date(ct.lastReconnectError[i])) : "");

					List<Map<String, Object>> lst2 = (List) mct.get("Channel");

					if (lst2 == null)
						mct.put("Channel", lst2 = new LinkedList<Map<String, Object>>());

					// Each connection is stored under two keys, so the values go through a set
					// first to list each one once, then are ordered by connect time, oldest first.
					List<ChannelData> lcd = new LinkedList<ChannelData>(
							new HashSet<ChannelData>(channelDataMap.values()));

					Collections.sort(lcd, new Comparator<ChannelData>()
					{
						public int compare(ChannelData o1, ChannelData o2)
						{
							return o1.connTime == o2.connTime ? 0
									: o1.connTime < o2.connTime ? -1 : 1;
						}
					});

					for (Iterator<ChannelData> itr = lcd
							.iterator(); itr.hasNext();)
					{
						ChannelData cd = itr.next();

						// Connections are matched to the target by reference to the target's
						// address object.
						if (cd.target != ct.targetAddrs[i])
							continue;

						Map<String, Object> mcd = new LinkedHashMap<String, Object>();
						lst2.add(mcd);

						mcd.put("id", cd.id);
						mcd.put("connection", cd.connid);
						mcd.put("corellationId", cd.reqsid);
						if (cd.connTime > 0)
						{
							if (cd.socketChannel != null && cd.socketChannel.isConnected())
								mcd.put("status", "Connected");
							else
								mcd.put("status", "Closed");

							mcd.put("connectTime", sdf.format(cd
									.getConnectedTime()));
						}
						else
							mcd.put("status", "Connecting");
						mcd.put("lastActivity", sdf.format(new Date(
								cd.lastActivity)));

						mcd.put("signOn", cd.signOn ? "true" : "false");

						mcd.put("incomingCount", new Long(cd.incomingCount));
						mcd.put("outgoingCount", new Long(cd.outgoingCount));
						mcd.put("msgIncomingCount", new Long(
								cd.msgIncomingCount));
						mcd
								.put("msgOutgoingCount", new Long(
										cd.msgOutgoingCount));
						mcd.put("sid", cd.sid);
					}
				}
			}
		}
		catch (InterruptedException ex)
		{
			log.warn(ex.getMessage(), ex);
		}
		finally
		{
			channelDataLock.unlock();
		}

		try
		{
			lst = (List<Map<String, Object>>) map.get("Task");

			if (lst == null)
				map.put("Task", lst = new LinkedList<Map<String, Object>>());

			taskLock.lockInterruptibly();

			for (Iterator<NodeTask> itr = tasks.iterator(); itr.hasNext();)
			{
				NodeTask nt = itr.next();

				Map<String, Object> mct = new LinkedHashMap<String, Object>();
				lst.add(mct);

				mct.put("id", nt.xid);
				mct.put("class", nt.getClass().getName());
				mct.put("started", sdf.format(new Date(nt.started)));
			}
		}
		catch (InterruptedException ex)
		{
			log.warn(ex.getMessage(), ex);
		}
		finally
		{
			taskLock.unlock();
		}
	}

	/**
	 * Each call takes at most one task; the selector threads and ConnWorker are started by the
	 * first call, and load failures make the call return without work.
	 */
	public int run(MbMessageAssembly msgAssembly) throws MbException
	{
		try
		{
			NDC.clear();
			LoggerNode.getLogger(this, null);

			initConfig();

			// The unlocked check avoids taking the monitor on every call once the threads exist.
			if (selectorWorkers[0] == null)
			{
				synchronized (selectorWorkers)
				{
					// Checked again under the lock, so concurrent first calls start one set.
					if (selectorWorkers[0] == null)
					{
						for (int i = 0, il = selectorWorkers.length; i < il; i++)
						{
							selectorWorkers[i] = new SelectorWorker();
							selectorWorkers[i].start();
						}

						connWorker = new ConnWorker();
						connWorker.start();
					}
				}
			}

			// After two or more failed loads in a row the call returns at once; after exactly one
			// it first sleeps systemDelay.
			if (initErrCount > 1)
				return 104;
			if (initErrCount > 0)
			{
				Thread.sleep(systemDelay);
				return 104;
			}

			NodeTask nt;

			taskLock.lockInterruptibly();
			try
			{
				// An empty queue is waited on for up to 10 s for addTask's signal; still empty
				// after that, the call returns without work.
				if (tasks.isEmpty())
				{
					taskCondition.await(10, TimeUnit.SECONDS);

					if (tasks.isEmpty())
						nt = null;
					else
						nt = tasks.removeFirst();
				}
				else
					nt = tasks.removeFirst();
			}
			finally
			{
				taskLock.unlock();
			}

			if (nt == null)
				return 102;

			// The count covers only the time the task executes and is restored even when the task
			// throws.
			ntworkerCount++;
			try
			{
				return nt.exec(this, msgAssembly);
			}
			finally
			{
				ntworkerCount--;
			}
		}
		catch (Throwable ex)
		{
			log.warn(ex.getMessage(), ex);
		}
		finally
		{
			NDC.remove();
		}

		return 102;
	}

	/**
	 * A connection lacking a sid or a cdk goes into the unused pool of its target, otherwise it is
	 * indexed under both keys. Either way it is added to its target's connection set, where a
	 * repeat add has no effect.
	 */
	public void addChannelData(ChannelData cd) throws InterruptedException
	{
		channelDataLock.lockInterruptibly();
		try
		{
			if (cd.sid == null || cd.cdk == null)
			{
				List<ChannelData> lst = channelDataUnused
						.get(cd.clientTarget.id);

				if (lst == null)
					channelDataUnused.put(cd.clientTarget.id,
							lst = new LinkedList<ChannelData>());

				lst.add(cd);
			}
			else
			{
				channelDataMap.put(cd.sid, cd);
				channelDataMap.put(cd.cdk, cd);
			}
		}
		finally
		{
			channelDataLock.unlock();
		}

		// The set array's monitor guards all per-target sets, and maxConnection waits in connect
		// use the same monitor.
		synchronized (cd.clientTarget.channelDataSet)
		{
			cd.clientTarget.channelDataSet[cd.targetIndex].add(cd);
		}

	}

	/**
	 * Detaches and closes the socket, drops its entries under both index keys, leaves the per-target set, then
	 * calls close(). Because socketChannel is already null, close() no longer sees the connection
	 * as connected and never pools it.
	 */
	public void removeChannelData(ChannelData cd, String reason)
	{
		try
		{
			if (log.isDebugEnabled())
				log.debug("Closing socket " + cd + "  " + reason);

			try { cd.key.attach(null); } catch (Exception ex) {}
			
			try
			{
				if (cd.socketChannel != null)
				{
					cd.socketChannel.close();
					cd.socketChannel = null;
				}
			}
			catch (Exception ex)
			{
			}

			channelDataLock.lockInterruptibly();
			try
			{
				// Only its own entries: connections of an asynchronous target share the cdk.
				channelDataMap.remove(cd.sid, cd);
				channelDataMap.remove(cd.cdk, cd);
			}
			finally
			{
				channelDataLock.unlock();
			}

			// notifyAll wakes connect calls waiting for a free slot under maxConnection.
			synchronized (cd.clientTarget.channelDataSet)
			{
				cd.clientTarget.channelDataSet[cd.targetIndex].remove(cd);
				cd.clientTarget.channelDataSet.notifyAll();
			}
		}
		catch (Throwable t)
		{
		}

		try
		{
			cd.close(reason);
		}
		catch (Exception ex)
		{
		}
	}

	public ClientTarget getClientTarget(String dest) throws InterruptedException
	{
		clientLock.readLock().lockInterruptibly();
		try
		{
			if (dest == null)
			{
				for (int i = 0, il = clients.size(); i < il; i++)
				{
					int ci;
					// With 3 clients and clientIndex 3, position 0 is used and the index becomes
					// 1. Callers share the index under the read lock, so it moves under this lock.
					synchronized (this)
					{
						if (clientIndex < clients.size())
						{
							ci = clientIndex;
							clientIndex++;
						}
						else
						{
							if (clients.isEmpty())
								return null;

							ci = 0;
							clientIndex = 1;
						}
					}
	
					ClientTarget ct = (ClientTarget) clients.values().toArray()[ci];
	
					if (ct.allowAnonymous && ct.active)
						return ct;
				}
	
				log.warn("No anonymous client target");
	
				return null;
			}

			// The shuffle spreads requests over several targets that share one adaptor id.
			if (dest.startsWith("@"))
			{
				String d = dest.substring(1);

				List<ClientTarget> ctl = new LinkedList<ClientTarget>(clients
						.values());

				Collections.shuffle(ctl);

				for (Iterator<ClientTarget> itr = ctl.iterator(); itr.hasNext();)
				{
					ClientTarget ct = itr.next();

					if (d.equals(ct.adaptorId))
						return ct;
				}

				return null;
			}
			else
				return clients.get(dest);
		}
		finally
		{
			clientLock.readLock().unlock();
		}
	}

	/**
	 * Looks up by sid or by cdk, since both keys point at the connection.
	 */
	public ChannelData getChannelData(String sid) throws InterruptedException
	{
		channelDataLock.lockInterruptibly();
		try
		{
			return channelDataMap.get(sid);
		}
		finally
		{
			channelDataLock.unlock();
		}
	}

	/**
	 * Takes the oldest pooled connection of the target and binds it to the request's cdk and
	 * reqsid; an empty list is removed from the pool and null returned.
	 */
	public ChannelData getChannelData(ClientTarget ct, String cdk, String reqsid) throws InterruptedException
	{
		channelDataLock.lockInterruptibly();
		try
		{
			List<ChannelData> lst = channelDataUnused.get(ct.id);

			if (lst == null)
				return null;
			else if (lst.size() == 0)
			{
				channelDataUnused.remove(ct.id);
				return null;
			}
			else
			{
				ChannelData cd = lst.remove(0);
				cd.cdk = cdk;
				cd.reqsid = reqsid;
				// Pooling marked it closed; handed out, its interest changes apply again.
				cd.closed = false;

				return cd;
			}
		}
		finally
		{
			channelDataLock.unlock();
		}
	}

	/**
	 * Returns an existing connection for the request's key, else a pooled one, else opens a new
	 * one to a weighted target. Background opens (init true) connect without blocking and finish
	 * on a selector thread; request opens connect while blocking before switching to non-blocking
	 * mode.
	 */
	protected ChannelData connect(ClientTarget ct, String reqtimestamp, String reqsid,
			InetSocketAddress reqTarget, boolean init,
			List<Object> request, String reqcode) throws Exception
	{
		if (!ct.active)
			throw new Exception("Client target not active.");

		// Asynchronous targets share one key per target, so every request goes over the same
		// connection; synchronous targets key each connection by the request's sid.
		String cdk = ct.async ? ct.id : reqsid;

		ChannelData cd = cdk != null ? getChannelData(cdk)
				: null;

		if (cd != null)
		{
			if (netlog.isInfoEnabled())
				netlog.info("reuse connection [" + cdk + "]   " + cd);

			return cd;
		}

		cd = getChannelData(ct, cdk, reqsid);

		// Asynchronous connections are opened only by ConnWorker with init true, so a request
		// finding none fails here.
		if (cd != null)
			return cd;
		else if (ct.async && !init)
			throw new Exception("Connection to '" + ct.id + "' not available.");

		int targetIndex = 0;

		// The score of a target is its remaining credit minus its open connections; the start
		// value makes sure some target wins, and a target matching reqTarget gets a score no other
		// can reach.
		double pw = -99999999;

		double npw;

		int ctz = ct.getConnectionSize();

		// Weighted pick of the target: an explicitly requested target wins
		for (int i = 0, il = ct.targets.length; i < il; i++)
		{
			if (ct.targetAddrs[i].equals(reqTarget))
			{
				targetIndex = i;
				pw = 99999999;
			}
			else if ((npw = ct.ptargetWeight[i] - ct.getConnectionSize(i)) > pw)
			{
				targetIndex = i;
				pw = npw;
			}
		}
		// With weights 2 and 1 and no connections the scores are 2 and 1, so target 0 wins and its
		// credit drops to 1; a negative winning score adds every weight back to all credits.
		ct.ptargetWeight[targetIndex] -= 1;

		if (pw < 0)
		{
			for (int i = 0, il = ct.targets.length; i < il; i++)
				ct.ptargetWeight[i] += ct.targetWeight[i];
		}

		InetSocketAddress target = ct.targetAddrs[targetIndex];
		LoggerNode.getLogger(this, target);

		log.debug("Request sid " + reqsid + " connecting to ["
				+ ct.adaptorId + "] [" + ct.id + "] "
				+ target.getHostName() + ":" + target.getPort());

		SocketChannel socketChannel = null;

		ChannelData ncd = null;
		try
		{
			// With a limit, the chosen target's open connections are counted, including those
			// still connecting.
			if (ct.maxConnection > 0)
			{
				ctz = ct.getConnectionSize(targetIndex);

				synchronized (ct.channelDataSet)
				{
					if (ctz >= ct.maxConnection)
					{
						netlog.info("[" + ct.id + "] too many open connection. (" + ctz + " >= " + ct.maxConnection + ") wait " + ct.connectDelay);

						if (!init)
						{
							// Request opens wait on the set monitor in slices of at least 100 ms
							// until the count drops below the limit or connectDelay passes;
							// background opens give up at once.
							for (long tz = System.currentTimeMillis() + ct.connectDelay; tz > System.currentTimeMillis() && ctz >= ct.maxConnection; ctz = ct.getConnectionSize(targetIndex))
								ct.channelDataSet.wait(Math.max(100, (tz - System.currentTimeMillis())));
						}

						if (ctz >= ct.maxConnection)
							throw new Exception("[" + ct.id + "] too many open connection. (" + ctz + " >= " + ct.maxConnection + ")");
					}
				}
			}

			Date connectionGet = new Date();

			socketChannel = SocketChannel.open();

			// The connection is registered before connecting so the failure path can remove it and
			// so the per-target count includes it while connecting.
			if (init)
			{
				socketChannel.configureBlocking(false);
				
				ct.lastReconnect = System.currentTimeMillis();
				
				String sid = Util.getUID();
				
				addChannelData(ncd = new ChannelData(cdk, reqtimestamp, reqsid, sid, socketChannel, ct, targetIndex, init));
				
				ncd.connectionGet = connectionGet;

				ncd.request = request;
				ncd.reqcode = reqcode;

				if (netlog.isInfoEnabled())
					netlog.info("connecting " + ncd);

				// A non-blocking connect usually returns before completion; OP_CONNECT is queued
				// for the connection's selector thread, which calls channelConnect.
				socketChannel.connect(target);

				synchronized (ncd.selectorWorker.interestOps)
				{
					ncd.selectorWorker.interestOps.add(new InterestOps(ncd, SelectionKey.OP_CONNECT));
				}
				ncd.selectorWorker.selector.wakeup();
			}
			else
			{
				// Blocking mode makes finishConnect wait, so a false result here means the connect
				// did not complete.
				socketChannel.configureBlocking(true);

				ct.lastReconnect = System.currentTimeMillis();
				
				String sid = Util.getUID();
				
				addChannelData(ncd = new ChannelData(cdk, reqtimestamp, reqsid, sid, socketChannel, ct, targetIndex, init));

				ncd.connectionGet = connectionGet;

				ncd.request = request;
				ncd.reqcode = reqcode;

				if (netlog.isInfoEnabled())
					netlog.info("connecting blocking " + ncd);

				socketChannel.connect(target);
				if (!socketChannel.finishConnect())
					throw new IOException("Failed to finishConnect");

				if (ct.soLinger >= 0)
					socketChannel.socket().setSoLinger(true, ct.soLinger);

				if (netlog.isInfoEnabled())
					netlog.info("connected " + ncd);

				if (ncd.clientTarget.keepAlive)
					socketChannel.socket().setKeepAlive(true);

				ncd.nextEcho = ct.echoDelay > 0 ? System.currentTimeMillis()
						+ ct.echoDelay : 0;

				addTask(new ConnectionConnectedTask(ncd));

				ct.lastReconnect = System.currentTimeMillis();
				ct.reconnectCounter = 0;
				ct.lastReconnectCounter[targetIndex] = 0;

				ncd.connected();

				// A channel must be non-blocking before a selector can register it; write interest
				// flushes anything already buffered and then switches to reading.
				socketChannel.configureBlocking(false);

				synchronized (ncd.selectorWorker.interestOps)
				{
					ncd.selectorWorker.interestOps
							.add(new InterestOps(ncd, SelectionKey.OP_WRITE));
				}
				ncd.connectionEstablish = new Date();
				ncd.selectorWorker.selector.wakeup();
			}
			return ncd;
		}
		catch (Exception ex)
		{
			// reconnectCounter counts failures across all targets of the client,
			// lastReconnectCounter those of this target; a successful connect resets both.
			ct.reconnectCounter++;
			ct.lastReconnectCounter[targetIndex]++;
			ct.lastReconnectError[targetIndex] = System.currentTimeMillis();

			// With a limit of 3, the fourth failure in a row marks the target unhealthy;
			// ConnWorker restores it after keepUnhealthy.
			if (ct.maxReconnectCounter > 0 && ct.lastReconnectCounter[targetIndex] > ct.maxReconnectCounter)
				ct.healthy[targetIndex] = false;

			ct.lastReconnect = System.currentTimeMillis();

			log.warn("rqsid " + reqsid + " error " + ex.getMessage(), ex);

			if (ncd != null)
				removeChannelData(ncd, "failed to connect " + ex.getMessage());
			
			try
			{
				ncd.key.attach(null);
			}
			catch (Exception ex2)
			{
			}

			try
			{
				socketChannel.close();
			}
			catch (Exception ex2)
			{
			}
			
			// Only background opens report the failure as a control message; request opens report
			// it through the thrown exception.
			if (init)
			{
				addTask(new ConnectFailedTask(ct.id,
						ct.adaptorId,
						ct.targetAddrs[targetIndex]
								.getAddress().getCanonicalHostName(),
						ct.targetAddrs[targetIndex].getPort(), ex
								.getMessage()
								+ " " + Util.getStackTrace(ex),
						reqsid, request, cd));
			}

			socketChannel = null;

			throw new Exception("Failed to connect [" + ct.id + "]  ["
					+ reqsid + "]  [" + target + "]  "
					+ ex.getMessage(), ex);
		}
	}

	/**
	 * Called by a selector thread when a pending connect is ready; on success it switches the key
	 * to write interest, on failure it counts the error and closes the channel.
	 */
	void channelConnect(SelectionKey key)
	{
		SocketChannel socketChannel = (SocketChannel) key.channel();
		ChannelData cd = (ChannelData) key.attachment();
		ClientTarget ct = cd.clientTarget;

		try
		{
			// A false result leaves the key waiting for the next connect readiness.
			if (socketChannel.finishConnect())
			{
				if (ct.soLinger >= 0)
					socketChannel.socket().setSoLinger(true, ct.soLinger);

				cd.connected();
				cd.connectionEstablish = new Date();

				LoggerNode.getLogger(this, socketChannel.socket());

				if (netlog.isInfoEnabled())
					netlog.info("connected " + cd);

				if (cd.clientTarget.keepAlive)
					socketChannel.socket().setKeepAlive(true);

				cd.nextEcho = ct.echoDelay > 0 ? System.currentTimeMillis()
						+ ct.echoDelay : 0;

				addTask(new ConnectionConnectedTask(cd));

				ct.lastReconnect = System.currentTimeMillis();
				ct.reconnectCounter = 0;
				ct.lastReconnectCounter[cd.targetIndex] = 0;
				// Write interest flushes any buffered data first; channelWrite then switches the
				// key to reading.
				key.interestOps(SelectionKey.OP_WRITE);
			}

		}
		catch (Exception ex)
		{
			ct.reconnectCounter++;
			ct.lastReconnect = System.currentTimeMillis();
			ct.lastReconnectCounter[cd.targetIndex]++;
			ct.lastReconnectError[cd.targetIndex] = System.currentTimeMillis();

			if (ct.maxReconnectCounter > 0 && ct.lastReconnectCounter[cd.targetIndex] > ct.maxReconnectCounter)
				ct.healthy[cd.targetIndex] = false;

			try
			{
				key.attach(null);
			}
			catch (Exception ex2)
			{
			}

			try
			{
				socketChannel.close();
			}
			catch (Exception ex2)
			{
			}

			// Only background opens send a connect-failed message; its fields come from the
			// connection recorded at open time.
			if (cd.init)
				addTask(new ConnectFailedTask(ct.id, ct.adaptorId, cd.target
						.getAddress().getCanonicalHostName(), cd.target
						.getPort(), ex.getMessage() + " " + Util.getStackTrace(ex),
						cd.reqsid, cd.request, cd));

			socketChannel = null;

			log.warn("Failed to connect " + cd + "  " + ex.getMessage(),
					ex);
		}
	}

	/**
	 * Appends the bytes read to the connection's read buffer, decodes as many complete messages as
	 * it holds and queues an IncomingMessageTask for each. End of stream or any error closes the
	 * connection and queues close and failure tasks once each.
	 */
	void channelRead(SelectionKey key)
	{
		SocketChannel socketChannel = (SocketChannel) key.channel();
		ChannelData cd = (ChannelData) key.attachment();
		MessageData md = null;

		try
		{
			LoggerNode.getLogger(this, socketChannel.socket());

			if (log.isTraceEnabled())
				log.trace("CHANNEL READ [CID:" + cd.reqsid + "]");

			cd.lastActivity = System.currentTimeMillis();

			// The buffer grows by 8192 when fewer than 100 bytes are free, e.g. 8100 of 8192 used
			// gives a 16384 buffer with those 8100 bytes copied.
			if (cd.rbuf.remaining() < 100)
			{
				if (log.isDebugEnabled())
					log.debug("buffer read size too small " + cd.rbuf.capacity()
							+ "  remaining " + cd.rbuf.remaining() + "   " + cd);

				ByteBuffer bx = ByteBuffer
						.allocate(cd.rbuf.capacity() + 8192);

				System.arraycopy(cd.rbuf.array(), 0, bx.array(), 0, cd.rbuf
						.position());

				cd.rbuf = bx;
			}

			// Between reads the buffer is in fill mode; cp is where this read's bytes start.
			int cp = cd.rbuf.position();
			int len = socketChannel.read(cd.rbuf);
			if (len > 0)
			{
				// Each mark records when the bytes from its position onward arrived; the oldest
				// mark becomes the message timestamp.
				cd.cdtz.add(new CDTimestamp(cp));
				
				if (netlog.isInfoEnabled())
					netlog.info("sock-read " + cd + " - " + len + " bytes - " + cd.rbuf.position() + " - [" + Util.dump(cd.rbuf.array(), 0, cd.rbuf.position()) + "]");

				cd.incomingCount += len;

				// With packetReadWait 5000, bytes left undecoded for more than 5 s when more data
				// arrives drop the connection through the catch below.
				if (cd.clientTarget.packetReadWait > 0 && cd.cdtz.get(0).date.getTime() + cd.clientTarget.packetReadWait < System.currentTimeMillis())
					throw new IOException("PacketReadWait exceeded");
				
				// mbuf holds the partly decoded message across reads, so a message split over
				// several reads decodes into the same map.
				if (cd.mbuf == null)
				{
					cd.mbuf = new LinkedHashMap<String, Object>();
					cd.mbuf.put("!sid", cd.reqsid);
					cd.mbuf.put("!connid", cd.id);
					cd.mbuf.put("!source", cd.clientTarget.id);
					cd.mbuf.put("!adaptor", cd.clientTarget.adaptorId);
					cd.mbuf.put("!dir", "I");

					if (cd.reqcode != null)
						cd.mbuf.put("!reqcode", cd.reqcode);
				}

				// Flipped for decoding; the finally block compacts it back to fill mode.
				cd.rbuf.flip();
				try
				{
					Codex c = cd.clientTarget.getCodex("incoming");
					int consumed = 0;

					// decode returns true for each complete message and leaves the position after
					// its bytes; false means the rest is an incomplete message.
					while (c.decode(new CodexContext(), cd.mbuf, cd.rbuf))
					{
						cd.msgIncomingCount++;

						Date tz;

						if (cd.cdtz.isEmpty())
							tz = new Date();
						else
							tz = cd.cdtz.get(0).date;

						// E.g. marks at 0 and 300 with 200 bytes consumed leave one mark at 100.
						// Earlier messages of this read have shifted the marks already.
						int cdp = cd.rbuf.position() - consumed;
						consumed = cd.rbuf.position();

						// Shift the arrival marks past the consumed bytes
						Iterator<CDTimestamp> itr = cd.cdtz.iterator();

						while (itr.hasNext())
						{
							CDTimestamp cdt = itr.next();

							if (cdt.pos > cdp)
								cdt.pos -= cdp;
							else
								itr.remove();
						}
						cd.mbuf.put("!timestamp", String.valueOf(tz.getTime()));

						String mid;

						// Asynchronous replies are matched to requests by the decoded "!mid";
						// synchronous connections carry one exchange at a time, keyed "*".
						if (cd.clientTarget.async)
						{
							mid = (String) cd.mbuf.get("!mid");

							if (mid == null || mid.length() == 0)
								throw new Exception(
										"Message id not found\n"
												+ Util.dumpBean(cd.mbuf));
						}
						else
							mid = "*";

						channelDataLock.lockInterruptibly();
						try
						{
							// Lookup and insert run under channelDataLock because ConnWorker walks
							// and prunes these maps under that lock.
							md = cd.data.get(mid);

							if (md == null)
							{
								cd.data.put(mid, md = new MessageData());

								if (cd.clientTarget.async)
									md.correlID = mid;
							}
						}
						finally
						{
							channelDataLock.unlock();
						}

						if (cd.clientTarget.async)
						{
							cd.mbuf.put("!sid", Util.getUID(mid));

							log = LoggerNode.getLogger(this, mid);
						}
						else
						{
							cd.mbuf.put("!sid", cd.reqsid);
							log = LoggerNode.getLogger(this, cd.reqsid);
						}

						md.lastActivity = System.currentTimeMillis();
						md.replied = true;
						md.msg = cd.mbuf;

						md.msg.put("!CorrelId", md.correlID);

						if (log.isTraceEnabled())
							log.trace("incoming message "
									+ Util.dumpBean(md.msg));

						// The task gets the message map itself, while mbuf is replaced below for
						// the next message.
						addTask(new IncomingMessageTask(cd, md.msg, md.request, md.requestTS, tz));

						cd.mbuf = new LinkedHashMap<String, Object>();
						cd.mbuf.put("!connid", cd.id);
						cd.mbuf.put("!source", cd.clientTarget.id);
						cd.mbuf.put("!adaptor", cd.clientTarget.adaptorId);
						cd.mbuf.put("!dir", "I");
						
						// closeOnReply ends the exchange after each reply; a reusable target
						// returns the connection to the pool instead of closing the socket.
						if (cd.clientTarget.closeOnReply)
							cd.close("reply close");
					}

					// Nothing left undecoded, so no mark is needed for the next read.
					if (cd.rbuf.remaining() == 0)
						cd.cdtz.clear();
				}
				catch (Exception ex)
				{
					log.warn("ERROR MSG " + ex.getMessage() + " DATA ["
							+ Util.dumpBean(cd.rbuf) + "] MESSAGE "
							+ Util.dumpBean(cd.mbuf), ex);

					throw ex;
				}
				finally
				{
					cd.rbuf.compact();
				}
			}
			else if (len < 0)
			{
				// A negative length means the peer closed its side.
				String r = "EOF (" + cd.msgIncomingCount + " "
						+ cd.msgOutgoingCount + ")";

				removeChannelData(cd, r);

				try
				{
					key.attach(null);
				}
				catch (Exception ex2)
				{
				}

				try
				{
					socketChannel.close();
				}
				catch (Exception ex2)
				{
				}

				cd.socketChannel = null;

				if (netlog.isInfoEnabled())
					netlog.info("socket " + cd + "   closed -- " + r);

				// sendClose and reqClose make sure the close notice and the receive failure are
				// queued at most once per connection; close sets reqClose for deliberate closes,
				// which suppresses the failure.
				if (!cd.sendClose)
				{
					cd.sendClose = true;
					addTask(new ConnectionClosedTask(cd, r, cd.request));
				}

				if (!cd.reqClose)
				{
					cd.reqClose = true;
					addTask(new RecvFailedTask(md != null ? md.replyToQMgr : null, md != null ? md.replyToQ : null, r, r, cd));
				}
			}
		}
		catch (Exception ex)
		{
			// Any decode, read or timing error closes the connection; lastReconnect is set so
			// ConnWorker waits its reconnect delay before reopening.
			log.warn(ex.getMessage(), ex);

			removeChannelData(cd, ex.getMessage());

			cd.clientTarget.lastReconnect = System.currentTimeMillis();

			try
			{
				key.attach(null);
			}
			catch (Exception ex2)
			{
			}

			try
			{
				socketChannel.close();
			}
			catch (Exception ex2)
			{
			}

			cd.socketChannel = null;

			if (netlog.isInfoEnabled())
				netlog.info("socket " + cd + "   closed -- " + ex.getMessage());

			if (!cd.sendClose)
			{
				cd.sendClose = true;
				addTask(new ConnectionClosedTask(cd, ex.getMessage() + " " + Util.getStackTrace(ex),
						cd.request));
			}

			if (!cd.reqClose)
			{
				cd.reqClose = true;

				addTask(new RecvFailedTask(md != null ? md.replyToQMgr : null, md != null ? md.replyToQ : null, ex.getMessage(),
						ex.getMessage() + " " + Util.getStackTrace(ex), cd));
			}
		}
	}

	/**
	 * Writes as much of the connection's buffered output as the socket takes and retires finished
	 * replies; an empty buffer switches the key back to reading. Errors close the connection and
	 * queue a send failure.
	 */
	void channelWrite(SelectionKey key)
	{
		SocketChannel socketChannel = (SocketChannel) key.channel();
		ChannelData cd = (ChannelData) key.attachment();

		try
		{
			LoggerNode.getLogger(this, socketChannel.socket());

			if (!cd.socketChannel.socket().isConnected())
			{
				throw new IOException("No channel data for socket " + cd);
			}
			else
			{
				cd.lastActivity = System.currentTimeMillis();

				cd.wlock.lockInterruptibly();
				try
				{
					// wbuf stays in fill mode under wlock, shared with reply; it is flipped to
					// drain and compacted back so unwritten bytes move to the front.
					cd.wbuf.flip();
					try
					{
						int p = cd.wbuf.position();

						if (cd.wbuf.remaining() > 0)
						{
							socketChannel.write(cd.wbuf);

							int p2 = cd.wbuf.position();

							String sid;
							
							// The log line names the oldest pending reply's sid, or the
							// connection's own sid when none is pending.
							if (!cd.cdpos.isEmpty())
								sid = cd.cdpos.get(0).sid;
							else
								sid = cd.sid;
							
							// The bytes written retire the pending replies in order. Entries
							// reaching 0 count as sent messages.
							int written = p2 - p;
							for (Iterator<CDPos> itr = cd.cdpos.iterator(); itr.hasNext();)
							{
								CDPos cp = itr.next();

								int n = Math.min(cp.len, written);
								written -= n;
								cp.len -= n;

								if (cp.len <= 0)
								{
									cd.msgOutgoingCount++;
									itr.remove();
								}
							}

							if (netlog.isInfoEnabled())
								netlog.info("sock-write " + cd.toString(sid) + " " + (p2 - p) + " bytes" + " [" + Util.dump(cd.wbuf.array(), p, p2 - p) + "]");

						}
						else
						{
							// Interest is one op at a time: reply sets write, and reading resumes
							// only when a pass finds the buffer empty, so reading pauses while
							// output is pending.
							key.interestOps(SelectionKey.OP_READ);
						}
					}
					finally
					{
						cd.wbuf.compact();
					}
				}
				finally
				{
					cd.wlock.unlock();
				}
			}
		}
		catch (Exception ex)
		{
			removeChannelData(cd, ex.getMessage());

			try
			{
				key.attach(null);
			}
			catch (Exception ex2)
			{
			}

			try
			{
				socketChannel.close();
			}
			catch (Exception ex2)
			{
			}

			cd.clientTarget.lastReconnect = System.currentTimeMillis();

			cd.socketChannel = null;

			log.warn("socket " + cd + "   error " + ex.getMessage(),
					ex);

			// The failure message carries the connection's sid so the send failure can be tied to
			// it.
			if (cd.mbuf == null)
				cd.mbuf = new LinkedHashMap<String, Object>();
			cd.mbuf.put("!sid", cd.sid);

			if (!cd.sendClose)
			{
				cd.sendClose = true;
				addTask(new ConnectionClosedTask(cd, ex.getMessage() + " " + Util.getStackTrace(ex),
						cd.request));
			}

			addTask(new SendFailedTask(ex.getMessage(), ex.getMessage() + " " + Util.getStackTrace(ex),
					cd.mbuf, cd));

		}
	}

	/**
	 * Per-exchange state kept in a connection's data map under the message id, or "*" for
	 * synchronous targets; ConnWorker expires it by lastActivity.
	 */
	static class MessageData
	{
		protected long lastActivity;

		protected Map<String, Object> msg;

		protected List<Object> request;

		protected String error = null;

		protected boolean replied = false;
		
		/**
		 * Cleared once a timeout has been reported, so ConnWorker queues at most one TimeoutTask
		 * per exchange.
		 */
		protected boolean noTimeout = true;

		protected String source;

		protected String adaptor;

		protected String correlID;

		protected String reqsid;

		protected String requestTS;
		
		protected String replyToQMgr;

		protected String replyToQ;


		public MessageData()
		{
			lastActivity = System.currentTimeMillis();
		}

	}

	/**
	 * One pending reply of a connection: the bytes of it not yet written, under the reply's sid.
	 */
	static class CDPos
	{
		String sid;

		int len;
		
		CDPos(String sid, int len)
		{
			this.sid = sid;
			this.len = len;
		}

	}

	/**
	 * Arrival mark: position in the read buffer where a read's bytes start and the time they
	 * arrived; positions shift as decoded bytes are consumed.
	 */
	static class CDTimestamp
	{
		int pos;
		
		final Date date;
		
		public CDTimestamp(int pos)
		{
			this.pos = pos;
			this.date = new Date();
		}

	}

	/**
	 * One TCP connection with its buffers, counters, pending exchanges and selector thread. It
	 * lives in channelDataMap or the unused pool and in its target's connection set.
	 */
	class ChannelData
	{
		/**
		 * Set by close, including when the connection is pooled; the selector threads skip
		 * interest changes for closed connections.
		 */
		protected boolean closed = false;

		protected SelectionKey key;

		protected SocketChannel socketChannel;

		protected final String id;

		protected String connid;

		/**
		 * Lookup key in channelDataMap: the target id for asynchronous targets, the request sid
		 * otherwise; null marks a pooled connection.
		 */
		protected String cdk;

		protected String sid;

		protected String reqsid;

		protected String reqsource;

		protected final Lock wlock = new ReentrantLock();

		/**
		 * Read buffer in fill mode between reads; grows in channelRead and is compacted after each
		 * decode pass.
		 */
		protected ByteBuffer rbuf = ByteBuffer.allocate(channelDataSize);

		/**
		 * Write buffer in fill mode, guarded by wlock; reply grows it and channelWrite drains it.
		 */
		protected ByteBuffer wbuf = ByteBuffer.allocate(channelDataSize);

		/**
		 * Zero until connected is called, which tells a connection still connecting from one that
		 * has connected.
		 */
		protected long connTime = 0;

		protected long lastActivity;

		protected long incomingCount;

		protected long outgoingCount;

		protected long msgIncomingCount;

		protected long msgOutgoingCount;

		/**
		 * Time the next echo is due; zero while an echo task is queued or when echo is off.
		 */
		protected long nextEcho;

		protected boolean signOn;

		protected boolean init;

		protected boolean sendClose = false;

		protected boolean reqClose = false;

		protected ClientTarget clientTarget;

		protected String tz;
		
		protected InetSocketAddress target;

		protected String targetstr;

		protected int targetIndex;

		/**
		 * Decoder state for the message currently being assembled, with the connection's metadata
		 * entries.
		 */
		protected Map<String, Object> mbuf;

		/**
		 * Pending exchanges by message id; insertion-ordered, so close reports timeouts in arrival
		 * order.
		 */
		protected Map<String, MessageData> data = new LinkedHashMap<String, MessageData>();

		protected LinkedList<CDPos> cdpos = new LinkedList<CDPos>();

		protected LinkedList<CDTimestamp> cdtz = new LinkedList<CDTimestamp>();

		protected String reqcode;
		
		protected List<Object> request;
		
		protected String reqtimestamp;
		
		protected Date connectionGet;
		
		protected Date connectionEstablish;

		/**
		 * Fixed for the connection's life, so all interest changes for it go to one selector.
		 */
		protected final SelectorWorker selectorWorker;

		public ChannelData(String cdk, String reqtimestamp, String reqsid, String sid,
				SocketChannel socketChannel, ClientTarget clientTarget,
				int targetIndex, boolean init) throws MbException
		{
			// Round-robin assignment of a selector worker
			synchronized (selectorWorkers)
			{
				selectorWorker = selectorWorkers[selectorTaskIdx++];

				if (selectorTaskIdx >= selectorWorkers.length)
					selectorTaskIdx = 0;
			}

			this.cdk = cdk;
			this.reqtimestamp = reqtimestamp;
			this.reqsid = reqsid;

			int idx;
			synchronized (TCPIPServerInputNode.class)
			{
				// Steps by 1 to 10 and wraps below one million, e.g. 999995 plus 7 gives 2; the
				// lock taken is the TCPIPServerInputNode class monitor.
				connidIdx += connidRnd.nextInt(10) + 1;
				while (connidIdx > 999999)
					connidIdx -= 1000000;

				idx = connidIdx;
			}

			this.targetIndex = targetIndex;

			target = clientTarget.targetAddrs[targetIndex];
			targetstr = clientTarget.targets[targetIndex];
			tz = clientTarget.tz;

			// The id reads group:client:ip:port-n and stays the same when the connection is pooled
			// and reused.
			this.id = getExecutionGroup().getName() + ":" + clientTarget.id + ":"	+ target.getAddress().getHostAddress() + ":" + target.getPort() + "-" + idx;

			this.socketChannel = socketChannel;

			this.sid = sid;

			this.clientTarget = clientTarget;

			// Targets that need no sign-on start signed on, which lets ConnWorker send echoes on
			// them.
			signOn = !clientTarget.needSignOn;

			this.init = init;

			lastActivity = System.currentTimeMillis();
		}

		public boolean isClosed()
		{
			return closed;
		}

		/**
		 * True while a socket exists but connected has not yet been called.
		 */
		public boolean isConnecting()
		{
			try
			{
				return socketChannel != null && connTime == 0;
			}
			catch (Exception ex)
			{
				log.warn(ex.getMessage(), ex);
				return false;
			}
		}

		/**
		 * Requires an open, connected socket and a recorded connect time; pooled connections still
		 * pass this check.
		 */
		public boolean isConnected()
		{
			try
			{
				return (socketChannel != null && socketChannel.isOpen()
						&& socketChannel.isConnected() && connTime > 0);
			}
			catch (Exception ex)
			{
				log.warn(ex.getMessage(), ex);
				return false;
			}
		}

		/**
		 * Records the connect time and the socket id shown in status and log lines.
		 */
		public void connected()
		{
			connTime = System.currentTimeMillis();

			connid = Util.getSocketID(socketChannel.socket());
		}

		/**
		 * Appends the bytes to the write buffer and asks the connection's selector thread for
		 * write interest. Throws before buffering when the socket is gone, closed or still
		 * connecting.
		 */
		public void reply(byte[] b, String sid) throws Exception
		{
			if (socketChannel == null)
				throw new IOException("SocketChannel already closed. " + toString());
			else if (!socketChannel.isOpen())
				throw new IOException("SocketChannel is not open. " + toString());
			else if (!socketChannel.isConnected())
				throw new IOException("SocketChannel is not connected. " + toString());


			wlock.lockInterruptibly();
			try
			{
				// The pending-length record lets channelWrite count a reply as sent only after all
				// its bytes are written.
				cdpos.add(new CDPos(sid, b.length));

				// Grow the write buffer to the next multiple of channelDataSize
				if (wbuf.remaining() < b.length)
				{
					int wp = wbuf.position();
					
					int wx = wp + b.length;
					wx = ((wx + channelDataSize - 1) / channelDataSize) * channelDataSize;
					
					byte[] bx = wbuf.array();
					
					wbuf = ByteBuffer.allocate(wx);
					
					wbuf.put(bx, 0, wp);
				}

				if (log.isDebugEnabled())
					log.debug("PUT TO BUFFER [" + Util.dumpBean(b) + "]");
				
				wbuf.put(b);

				lastActivity = System.currentTimeMillis();

				outgoingCount += b.length;
			}
			finally
			{
				wlock.unlock();
			}

			// The change is queued rather than made here; the selector thread applies it before
			// its next select, and wakeup ends a select already in progress.
			synchronized (selectorWorker.interestOps)
			{
				selectorWorker.interestOps.add(new InterestOps(this, SelectionKey.OP_WRITE));
			}
			selectorWorker.selector.wakeup();
		}

		/**
		 * On the first call a reusable, connected connection goes back to the pool, any other is
		 * closed; pending unanswered requests then get timeout tasks. Later calls only close the
		 * socket.
		 */
		public void close(String reason)
		{
			LoggerNode.getLogger(TCPIPClientInputNode.this, socketChannel);

			// A close asked for by a close command or after a reply counts as intended, which
			// stops channelRead from reporting a receive failure.
			if (!reqClose)
				reqClose = "close command".equals(reason) || "reply close".equals(reason);

			if (!closed)
			{
				// Pooling drops the sid and cdk entries and clears sid, reqsid and cdk so that
				// addChannelData files the connection in the unused pool.
				if (clientTarget.reuse && isConnected())
				{
					// Return the connection to the unused pool
					try
					{
						channelDataLock.lockInterruptibly();
						try
						{
							channelDataMap.remove(sid, this);
							channelDataMap.remove(cdk, this);
						}
						finally
						{
							channelDataLock.unlock();
						}
						reqsid = null;
						sid = null;
						cdk = null;
						lastActivity = System.currentTimeMillis();

						addChannelData(this);
					}
					catch (Exception ex)
					{
						log.warn(ex.getMessage(), ex);
					}
				}
				else
				{
					if (netlog.isInfoEnabled())
						netlog.info("close connection " + toString()
							+ (reason != null ? " " + reason : ""));

					try
					{
						key.attach(null);
					}
					catch (Throwable t)
					{
					}

					try
					{
						socketChannel.close();

						socketChannel = null;
					}
					catch (Throwable t)
					{
					}

					socketChannel = null;
				}

				// Each exchange with a request but neither reply nor error is reported as a
				// timeout before the map is cleared.
				for (Iterator<MessageData> i2 = data.values().iterator(); i2.hasNext();)
				{
					MessageData md = i2.next();

					if (md.request != null && !md.replied && md.error == null)
						addTask(new TimeoutTask(md.reqsid, md.correlID, md.replyToQMgr, md.replyToQ, md.request, this));
				}

				data.clear();
				cdpos.clear();
				cdtz.clear();

				closed = true;
			}
			else
			{
				// Repeat calls, including ConnWorker killing a pooled connection, only detach the
				// key and close the socket.
				if (netlog.isInfoEnabled())
					netlog.info("close connection " + toString()
						+ (reason != null ? " " + reason : ""));

				try
				{
					key.attach(null);
				}
				catch (Throwable t)
				{
				}

				try
				{
					socketChannel.close();

					socketChannel = null;
				}
				catch (Throwable t)
				{
				}

				socketChannel = null;
			}
		}

		public Date getConnectedTime()
		{
			try
			{
				return connTime > 0 ? new Date(connTime) : null;
			}
			catch (Exception ex)
			{
				return null;
			}
		}

		public String getId()
		{
			return sid;
		}

		public long getIncomingCount()
		{
			return incomingCount;
		}

		public Date getLastActivity()
		{
			try
			{
				return new Date(lastActivity);
			}
			catch (Exception ex)
			{
				return null;
			}
		}

		public int getLocalPort()
		{
			try
			{
				return socketChannel.socket().getLocalPort();
			}
			catch (Exception ex)
			{
				return 0;
			}
		}

		public long getOutgoingCount()
		{
			return outgoingCount;
		}

		public String getRemoteAddress()
		{
			try
			{
				SocketAddress addr = socketChannel.socket()
						.getRemoteSocketAddress();

				try
				{
					if (addr instanceof InetSocketAddress)
						return ((InetSocketAddress) addr).getAddress()
								.getHostName()
								+ ":" + ((InetSocketAddress) addr).getPort();
				}
				catch (Exception ex)
				{
				}

				return addr.toString();
			}
			catch (Exception ex)
			{
				return null;
			}
		}

		public String toString()
		{
			return "{ChannelData [id:" + id + "] [connid:" + connid + "] [cdk:" + cdk + "] [sid:" + sid + "] [reqsid:" + reqsid + "] [targetid:" + clientTarget.id + "] [target:"
					+ targetstr + "]}";
		}

		public String toString(String sid)
		{
			return "{ChannelData [id:" + id + "] [connid:" + connid + "] [cdk:" + cdk + "] [sid:" + sid + "] [reqsid:" + reqsid
					+ "] [targetid:" + clientTarget.id + "] [target:" + targetstr + "]}";
		}
	}

	/**
	 * A pending interest change: the connection and the op to set on its key, applied by its
	 * selector thread.
	 */
	static class InterestOps
	{
		protected ChannelData cd;

		protected SelectionKey key;

		protected int ops;

		public InterestOps(ChannelData cd, int ops)
		{
			this.cd = cd;
			this.ops = ops;
		}

	}

	static class WQData
	{
		protected ChannelData cd;

		protected byte[] b;

		public WQData(ChannelData cd, byte[] b)
		{
			this.cd = cd;
			this.b = b;
		}

	}

	/**
	 * One configured client: its addresses and weights, per-target connection sets and health
	 * counters, and the timing and behaviour flags read from its parameters.
	 */
	class ClientTarget
	{
		protected String id;

		protected String adaptorId;

		protected String tz;

		protected final Lock targetLock = new ReentrantLock();

		protected String[] targets;

		protected InetSocketAddress[] targetAddrs;

		protected double[] targetWeight;

		protected double[] ptargetWeight;
		
		@SuppressWarnings("unchecked")
		protected Set<ChannelData>[] channelDataSet;

		protected int[] lastReconnectCounter;

		protected long[] lastReconnectError;

		protected boolean[] healthy;
		
		protected int[] failedCheck;

		protected String closeQueue;

		protected String controlQueue;

		/**
		 * Asynchronous targets share one connection key per target and match replies by message
		 * id.
		 */
		protected boolean async = false;

		protected boolean allowAnonymous = false;

		protected int soLinger = -1;

		/**
		 * Number of connections ConnWorker keeps open per address.
		 */
		protected int keepConnection = 0;

		protected boolean keepAlive = false;

		/**
		 * Connections inactive longer than this many ms are closed by ConnWorker; 0 disables it.
		 */
		protected long idleWait = 0;

		/**
		 * Time in ms after which an unanswered exchange times out; 0 means 60 s.
		 */
		protected long timeout = 0;

		protected long packetReadWait = 0;
		
		/**
		 * Extra time an unanswered exchange is kept after its timeout so a late reply still finds
		 * it; 0 drops it at the timeout.
		 */
		protected long lateResponseWait = 0;
		
		protected long echoDelay = 0;

		/**
		 * Consecutive failures across all addresses; from 3 on, ConnWorker retries asynchronous
		 * targets only after reconnectLongDelay.
		 */
		protected int reconnectCounter = 0;

		protected long connectDelay = 10000;

		protected long lastReconnect = 0;

		protected int maxReconnectCounter;
		
		protected long reconnectDelay = 5000;

		protected long reconnectLongDelay = 5 * 60000;

		protected boolean reuse;

		protected long reuseDelay = 5000;
		
		protected boolean active = true;
		
		protected long keepUnhealthy = 0;

		protected boolean closeOnReply = false;

		protected boolean closeOnTimeout = false;

		protected int maxConnection = 0;

		protected boolean needSignOn;

		protected CodexFactory codexFactory;

		/**
		 * Reads all parameters from the client element. Called again on every reload, rebuilding
		 * the per-target arrays and connection sets; open connections move into the new sets.
		 */
		public void init(Config config)
		{
			this.id = config.getStringValue("@id");
			this.adaptorId = config.getStringValue("@adaptorId");
			this.tz = config.getStringValue("@tz", "");

			codexFactory = new CodexFactory(this, config);

			String str;

			str = config.getStringValue("param[@id = 'idleWait']");
			if (str != null && str.length() > 0)
			{
				log.debug("idleWait " + str);
				this.idleWait = Integer.parseInt(str);
			}
			else
				this.idleWait = 0;

			str = config.getStringValue("param[@id = 'timeout']");
			if (str != null && str.length() > 0)
			{
				log.debug("timeout " + str);
				this.timeout = Integer.parseInt(str);
			}
			else
				this.timeout = 0;

			this.lateResponseWait = config.getLongValue("param[@id = 'lateResponseWait']", 0);

			this.soLinger = config.getIntegerValue("param[@id = 'soLinger']", -1);

			this.keepAlive = config.getBooleanValue("param[@id = 'keepAlive']", false);

			async = config.getBooleanValue("param[@id = 'asynchronous']", false);

			// Asynchronous targets keep one connection per address by default, others none.
			keepConnection = config.getIntegerValue("param[@id = 'keepConnection']", async ? 1 : 0);

			this.echoDelay = config.getIntegerValue("param[@id = 'echo']", 0);

			this.closeQueue = config.getStringValue("param[@id = 'closeQueue']");
			
			this.controlQueue = config.getStringValue("param[@id = 'controlQueue']");

			// The values from the parameters or properties replace the field defaults above.
			this.connectDelay = config.getLongValue("param[@id = 'connectDelay']", Util.getPropertyInt("TCPIP.connectDelay", 5 * 1000));

			this.reconnectDelay = config.getLongValue("param[@id = 'reconnectDelay']", Util.getPropertyInt("TCPIP.reconnectDelay", 30 * 1000));

			this.reconnectLongDelay = config.getLongValue("param[@id = 'reconnectLongDelay']", Util.getPropertyInt("TCPIP.reconnectLongDelay", 5 * 60 * 1000));
			
			this.maxConnection = config.getIntegerValue("param[@id = 'maxConnection']", 0);

			this.needSignOn = config.getBooleanValue("param[@id = 'needSignOn']", false);

			this.active = config.getBooleanValue("param[@id = 'active']", true);

			this.allowAnonymous = config.getBooleanValue("param[@id = 'allowAnonymous']", false);

			this.reuse = config.getBooleanValue("param[@id = 'reuse']", false);

			this.reuseDelay = config.getLongValue("param[@id = 'reuseDelay']", Util.getPropertyInt("TCPIP.reuseDelay", 5 * 1000));

			this.closeOnReply = config.getBooleanValue("param[@id = 'closeOnReply']", false);

			this.closeOnTimeout = config.getBooleanValue("param[@id = 'closeOnTimeout']", this.closeOnReply);

			this.maxReconnectCounter = config.getIntegerValue("param[@id = 'maxReconnectCounter']", 3);
			
			this.keepUnhealthy = config.getLongValue("param[@id = 'keepUnhealthy']", 5 * 60 * 1000);

			this.packetReadWait = config.getLongValue("param[@id = 'packetReadWait']", 0);

			// Each target element's text is host:port; its id and weight come from attributes.
			List<Config> lc = config.getList("target");

			targets = new String[lc.size()];
			targetAddrs = new InetSocketAddress[lc.size()];
			targetWeight = new double[lc.size()];
			ptargetWeight = new double[lc.size()];
			failedCheck = new int[lc.size()];

			Set<ChannelData>[] previous = channelDataSet;
			channelDataSet = (Set<ChannelData>[]) new Set[lc.size()];
			lastReconnectCounter = new int[lc.size()];
			lastReconnectError = new long[lc.size()];
			healthy = new boolean[lc.size()];

			for (int i = 0, il = lc.size(); i < il; i++)
			{
				Config nli = lc.get(i);

				str = nli.getStringValue(".");

				log.debug("target " + str);

				// Split at the first ':', e.g. "host:7000" gives host "host" and port 7000.
				int ix = str.indexOf(':');

				this.targets[i] = nli.getStringValue("@id");
				this.targetAddrs[i] = new InetSocketAddress(str.substring(0, ix),
						Integer.parseInt(str.substring(ix + 1)));

				// A missing weight counts as 1.
				this.targetWeight[i] = nli.getIntegerValue("@weight", 1);

				channelDataSet[i] = new HashSet<ChannelData>();
				lastReconnectCounter[i] = 0;
				lastReconnectError[i] = 0;
				healthy[i] = true;
			}

			// On a reload the open connections stay counted, under their address's new index.
			if (previous != null)
			{
				synchronized (previous)
				{
					synchronized (channelDataSet)
					{
						for (Set<ChannelData> cds : previous)
							for (ChannelData cd : cds)
								for (int i = 0, il = targetAddrs.length; i < il; i++)
									if (targetAddrs[i].equals(cd.target))
									{
										cd.targetIndex = i;
										channelDataSet[i].add(cd);
									}
					}
				}
			}

			// Normalize weights so the smallest becomes 1
			double minw = 0;
			// Weights 2, 4 and 6 become 1, 2 and 3; the credits used by connect restart from the
			// normalized weights on each reload.
			for (int i = 0, il = targetWeight.length; i < il; i++)
				minw = minw == 0 ? targetWeight[i] : Math.min(minw, targetWeight[i]);

			for (int i = 0, il = targetWeight.length; i < il; i++)
				ptargetWeight[i] = targetWeight[i] = targetWeight[i] / minw;
		}

		public Codex getCodex(String id) throws CodexException
		{
			return codexFactory.getCodex(id);
		}

		public Codex getCodex(String id, String selector) throws CodexException
		{
			return codexFactory.getCodex(id, selector);
		}

		public Boolean getAsynchronous()
		{
			return async;
		}

		public String getId()
		{
			return id;
		}

		public List<String> getTargets()
		{
			List<String> result = new LinkedList<String>();

			for (int i = 0, il = targets.length; i < il; i++)
			{
				String str = targets[i] + "  " + targetAddrs[i].getHostName() + ":" + targetAddrs[i].getPort() + "  weight " + targetWeight[i];

				result.add(str);
			}

			return result;
		}

		/**
		 * Counts connections of one address, including those still connecting.
		 */
		public int getConnectionSize(int ix)
		{
			synchronized (channelDataSet)
			{
				return channelDataSet[ix].size();
			}
		}

		public int getConnectionSize()
		{
			int size = 0;

			synchronized (channelDataSet)
			{
				for (int i = 0, il = targetAddrs.length; i < il; i++)
					size += channelDataSet[i].size();
			}

			return size;
		}

	}

	/**
	 * Turns one decoded reply into a broker message on "out", with the request attached under
	 * data/request when known. Decode and propagate times are logged when imlog is enabled.
	 */
	class IncomingMessageTask extends NodeTask
	{
		protected final ChannelData cd;

		protected final Map<String, Object> msg;

		protected final List<Object> request;

		protected final Date ts;
		
		protected final Date tsdec;
		
		protected String tid = "IncomingMessageTask:" + (counter++);

		public IncomingMessageTask(ChannelData cd, Map<String, Object> msg, List<Object> request, String requestTS, Date ts)
		{
			this.cd = cd;
			this.msg = new LinkedHashMap<String, Object>(msg);

			// "!sid" is set to the connection's request sid, replacing the value channelRead
			// stored.
			this.msg.put("!sid", cd.reqsid);

			if (requestTS != null)
				this.msg.put("!reqtimestamp", requestTS);

			this.request = request;
			this.ts = ts;
			this.tsdec = new Date();
		}

		public void destroy()
		{
		}

		public int run(MbMessageAssembly assembly) throws MbException
		{
			try
			{
				if (log.isDebugEnabled())
					log.debug("RAW MESSAGE [" + Util.dumpBean(msg) + "]");

				MbMessage m = TCPIPClientInputNode.this.createMessage(Util.msgRoot);
				try
				{
					long t0 = System.currentTimeMillis();

					String sid = (String) msg.get("!CorrelId");

					// CorrelId is padded with spaces or cut to exactly 24 characters, e.g. "A1B2"
					// plus 20 spaces, before it goes into the local environment as bytes.
					if (sid != null)
						UtilMQ.setMbField(assembly.getLocalEnvironment()
								.getRootElement(), "CorrelId", Util
								.getBytes(sid.length() == 24 ? sid
										: (sid + "                        ")
												.substring(0, 24)));

					UtilMQ.convertMap2Mb(msg, m);

					if (request != null)
						UtilMQ.convertMb(UtilMQ.getMbFolder(m.getRootElement()
								.getLastChild(), "data/request", true),
								request);

					if (LoggerNode.imlog.isInfoEnabled())
					{
						String nid = TCPIPClientInputNode.this.getBroker().getName() + "."
								+ TCPIPClientInputNode.this.getExecutionGroup().getName() + "."
								+ TCPIPClientInputNode.this.getMessageFlow().getName() + "."
								+ TCPIPClientInputNode.this.getName();

						MbElement mlog = UtilMQ.getMbFolder(m
								.getRootElement().getLastChild()
								.getLastChild(), "log", true);
						mlog.createElementAsLastChild(
								MbElement.TYPE_NAME_VALUE, "TCPIPClientInput",
								Util.userFormat(ts) + " " + nid + " " + cd.connid);
						mlog.createElementAsLastChild(
								MbElement.TYPE_NAME_VALUE,
								"TCPIPClientInput_decode_out", Util
										.userFormat(tsdec)
										+ " " + nid);
						mlog.createElementAsLastChild(
								MbElement.TYPE_NAME_VALUE,
								"TCPIPClientInput_out", Util
										.userFormat(new Date())
										+ " " + nid);
					}

					m.finalizeMessage(MbMessage.FINALIZE_VALIDATE);

					MbMessageAssembly newAssembly = new MbMessageAssembly(
							assembly, m);

					TCPIPClientInputNode.this.getOutputTerminal("out")
							.propagate(newAssembly);

					t0 = System.currentTimeMillis() - t0;

					String sx = cd.clientTarget.id + "/" + TCPIPClientInputNode.this.getMessageFlow().getName();

					// Propagation taking over 10 s is logged as a warning naming the target and
					// flow.
					if (t0 > 10000)
						log.warn("warn/longer than 10s/" + sx);
				}
				finally
				{
					m.clearMessage();
				}
			}
			catch (MbException ex)
			{
				log.warn(ex.getMessage(), ex);

				throw ex;
			}
			catch (Throwable ex)
			{
				log.warn(ex.getMessage(), ex);

				// Broker errors are rethrown; anything else goes through the failure path and the
				// task still returns normally.
				UtilMQ.propagateFailure(TCPIPClientInputNode.this, ex
						.getMessage(), ex, assembly, null);
			}

			return 102;
		}

		public String toString()
		{
			return tid + "()";
		}
	}

	/**
	 * Returns null when no connection is indexed under the sid.
	 */
	public ConnectionConnectedTask newConnectionConnectedTask(String sid)
			throws InterruptedException
	{
		ChannelData cd = getChannelData(sid);

		if (cd != null)
			return new ConnectionConnectedTask(cd);
		else
			return null;
	}

	/**
	 * Returns null for a null connection.
	 */
	public ConnectionCheckTask newConnectionCheckTask(ChannelData cd,
			String result)
	{
		if (cd != null)
			return new ConnectionCheckTask(cd, result);
		else
			return null;
	}

	/**
	 * Owns one selector and a queue of interest changes from other threads; it applies the queue,
	 * selects and runs the connect, write and read handlers for the ready keys.
	 */
	class SelectorWorker extends Thread
	{
		protected LinkedList<InterestOps> interestOps = new LinkedList<InterestOps>();

		protected Selector selector;

		volatile boolean ndestroyed = true;

		public SelectorWorker()
		{
			try
			{
				selector = SelectorProvider.provider().openSelector();
			}
			catch (Exception ex)
			{
				log.warn(ex.getMessage(), ex);
			}
		}

		/**
		 * Clears the flag, wakes and closes the selector; the loop then ends when it next checks
		 * the flag.
		 */
		public void destroy()
		{
			ndestroyed = false;
			try
			{
				selector.wakeup();
			}
			catch (Exception ex)
			{
			}

			try
			{
				selector.close();
			}
			catch (Exception ex)
			{
			}

			selector = null;
		}

		public void run()
		{
			SelectionKey key;

			while (ndestroyed)
			{
				try
				{
					// Apply pending interest changes before selecting
					synchronized (interestOps)
					{
						for (Iterator<InterestOps> i = interestOps.iterator(); i.hasNext();)
						{
							InterestOps io = i.next();

							try
							{
								// Uses the entry's key, else the connection's existing key, else
								// registers the channel with this selector, attaching the
								// connection; a channel closed in the meantime fails and the entry
								// is dropped.
								if (io.cd != null && !io.cd.closed)
								{
									if (io.key != null)
									{
										io.key.attach(io.cd);
										io.key.interestOps(io.ops);
										
										io.cd.key = io.key;
									}
									else if (io.cd.key != null)
									{
										io.key = io.cd.key;
										
										io.key.attach(io.cd);
										io.key.interestOps(io.ops);
									}
									else if (io.cd.socketChannel != null)
									{
										io.key = io.cd.key = io.cd.socketChannel.register(selector, io.ops, io.cd);
									}
								}
							}
							catch (Exception ex) 
							{
								log.debug(ex.getMessage(), ex);
							}
						}

						interestOps.clear();
					}

					// The timeout bounds each wait, so queued changes and the stop flag are seen
					// even without a wakeup.
					selector.select(selectorWait);

					for (Iterator<?> selectedKeys = selector.selectedKeys()
							.iterator(); selectedKeys.hasNext();)
					{
						key = (SelectionKey) selectedKeys.next();
						// Selected keys must be removed by hand, or the selector reports them
						// again.
						selectedKeys.remove();

						try
						{
							NDC.clear();

							if (!key.isValid())
								continue;

							LoggerNode.getLogger(TCPIPClientInputNode.this, key.attachment());

							// All ready operations of a key are handled in one pass, in the order
							// connect, write, read.
							if (key.isConnectable())
							{
								channelConnect(key);
							}
							
							if (key.isWritable())
							{
								channelWrite(key);
							}

							if (key.isReadable())
							{
								channelRead(key);
							}

						}
						catch (CancelledKeyException ex)
						{
							// A key cancelled during handling, e.g. by a handler closing its
							// channel, skips the rest of its handling.
							continue;
						}
						catch (Exception ex)
						{
							log.warn(ex.getMessage(), ex);
						}
					}
				}
				catch (Throwable ex)
				{
					log.warn(ex.getMessage(), ex);
				}
			}
		}
	}

	// Periodic housekeeping: expires pending messages, drops dead or idle
	// connections and keeps the configured number of connections open
	class ConnWorker extends Thread
	{
		volatile boolean ndestroyed = true;

		public void destroy()
		{
			ndestroyed = false;
		}

		/**
		 * Runs a pass every reconnectDelay ms (2000 by default); the expiry and cleanup scan runs
		 * at most every connTaskTime ms (10000), while keeping connections open is checked each
		 * pass.
		 */
		public void run()
		{
			while (ndestroyed)
			{
				long tz = System.currentTimeMillis();

				try
				{
					if (reconnectNext > System.currentTimeMillis())
						Thread.sleep(100);
					else
					{
						reconnectNext = System.currentTimeMillis() + reconnectDelay;

						if (channelDataTS < System.currentTimeMillis())
						{
							channelDataTS = System.currentTimeMillis() + connTaskTime;

							long now = System.currentTimeMillis();

							// Cut-off times: connections still connecting since before cobs and
							// pooled connections idle since before pobs are killed.
							long cobs = System.currentTimeMillis() - connectTimeout;
							long pobs = System.currentTimeMillis() - poolTimeout;

							List<ChannelData> cds = new LinkedList<ChannelData>();
							List<ChannelData> cdx = new LinkedList<ChannelData>();
							List<ChannelData> cdk = new LinkedList<ChannelData>();
							List<Object[]> mdx = new LinkedList<Object[]>();


							channelDataLock.lockInterruptibly();
							try
							{
								Iterator<ChannelData> itr;
								int mdCount = 0;

								for (itr = channelDataMap.values().iterator(); itr
										.hasNext();)
								{
									try
									{
										ChannelData cd = itr.next();

										mdCount += cd.data.size();

										for (Iterator<MessageData> i2 = cd.data
												.values().iterator(); i2.hasNext();)
										{
											MessageData md = i2.next();

											// An exchange times out after the target's timeout, or
											// 60 s when none is set.
											if (md.lastActivity
													+ (cd.clientTarget.timeout > 0 ? cd.clientTarget.timeout
															: 60 * 1000) < System
													.currentTimeMillis())
											{
												// With timeout 30 s and lateResponseWait 120 s, an
												// unanswered exchange is reported at 30 s but kept
												// until 120 s, so a late reply still matches.
												if (md.replied
														|| cd.clientTarget.lateResponseWait <= 0
														|| md.lastActivity
																+ cd.clientTarget.lateResponseWait < System
																.currentTimeMillis())
													i2.remove();

												if (md.noTimeout)
												{
													mdx.add(new Object[] { md, cd });

													md.noTimeout = false;
												}
											}
										}

										// First match wins: inactive targets close, idle
										// connections close, due echoes are queued, closed or
										// long-connecting ones are killed, unconnected ones are
										// skipped and those connected to an address no longer
										// configured are killed.
										if (!cd.clientTarget.active)
											cdx.add(cd);
										else if (cd.clientTarget.idleWait > 0
												&& cd.lastActivity
														+ cd.clientTarget.idleWait < now)
											cds.add(cd);
										else if (cd.signOn
												&& cd.clientTarget.echoDelay > 0
												&& cd.nextEcho > 0
												&& cd.nextEcho < now)
										{
											// Zeroing nextEcho keeps a second echo from being
											// queued before the echo task reschedules it.
											cd.nextEcho = 0;

											addTask(new ConnectionEchoTask(
													cd));
										}
										else if (cd.isClosed()
												|| cd.isConnecting()
												&& cd.lastActivity < cobs)
											cdk.add(cd);
										else if (cd.socketChannel == null
												|| !cd.isConnected())
											continue;
										else
										{
											try
											{
												String ca = cd.socketChannel.socket().getInetAddress().getHostAddress() + ":" + cd.socketChannel.socket().getPort();

												if (!validTargets.contains(ca))
													cdk.add(cd);
											}
											catch (Exception ex)
											{
												log.error("["
														+ cd.connid
														+ "] "
														+ ex.getMessage(), ex);
											}
										}

									}
									catch (Exception ex)
									{
										log.warn(ex.getMessage(), ex);
									}
								}

								// Pooled connections are killed when their target is inactive,
								// they are closed, they sat idle past poolTimeout or the target's
								// tz changed since they were opened.
								for (Iterator<List<ChannelData>> pitr = channelDataUnused.values().iterator(); pitr.hasNext();)
								{
									for (itr = pitr.next().iterator(); itr.hasNext();)
									{
										ChannelData cd = itr.next();

										if (!cd.clientTarget.active || cd.isClosed() || cd.lastActivity < pobs || !cd.tz.equals(cd.clientTarget.tz))
										{
											cdk.add(cd);

											itr.remove();
										}
									}
								}
							}
							finally
							{
								channelDataLock.unlock();
							}

							// Timeouts are reported outside the lock, and only for exchanges with
							// a request that got neither reply nor error.
							for (Iterator<Object[]> itr = mdx.iterator(); itr
									.hasNext();)
							{
								Object[] o = itr.next();

								MessageData md = (MessageData) o[0];
								ChannelData cd = (ChannelData) o[1];

								if (md.request != null && !md.replied && md.error == null)
								{
									addTask(new TimeoutTask(md.reqsid, md.correlID, md.replyToQMgr, md.replyToQ,
											md.request, cd));
									
									if (cd.clientTarget.closeOnTimeout)
										cd.close("timeout close");
								}
							}


							// close runs first so unanswered exchanges get timeout tasks;
							// removeChannelData then closes the socket and drops the map and set
							// entries.
							for (Iterator<ChannelData> itr = cdx.iterator(); itr
									.hasNext();)
							{
								ChannelData cd = itr.next();

								cd.close("not active");
								
								removeChannelData(cd, "not active");
							}

							for (Iterator<ChannelData> itr = cds.iterator(); itr
									.hasNext();)
							{
								ChannelData cd = itr.next();

								cd.close("obsolete");
								
								removeChannelData(cd, "obsolete");
							}

							for (Iterator<ChannelData> itr = cdk.iterator(); itr
									.hasNext();)
							{
								ChannelData cd = itr.next();

								cd.close("kill");
								
								removeChannelData(cd, "kill");
							}

						}

						clientLock.readLock().lockInterruptibly();
						try
						{
							for (Iterator<ClientTarget> cti = clients.values().iterator(); cti
									.hasNext();)
							{
								ClientTarget ct = cti.next();

								// Set entries that are neither connected nor connecting are
								// pruned, so maxConnection and keepConnection count only live
								// connections.
								synchronized (ct.channelDataSet)
								{
									for (int i = 0, il = ct.channelDataSet.length; i < il; i++)
									{
										for (Iterator<ChannelData> itr = ct.channelDataSet[i]
												.iterator(); itr.hasNext();)
										{
											ChannelData cd = itr.next();

											if (!cd.isConnected()
													&& !cd.isConnecting())
												itr.remove();
										}
									}
								}
								
								// With keepUnhealthy 300000, an unhealthy address is healthy again
								// 5 minutes after its last connect error.
								for (int i = 0, il = ct.healthy.length; i < il; i++)
								{
									if (!ct.healthy[i] && ct.keepUnhealthy > 0 && ct.lastReconnectError[i] + ct.keepUnhealthy < System.currentTimeMillis())
										ct.healthy[i] = true;
								}

								if (ct.async)
								{
									for (int i = 0, il = ct.targets.length; i < il; i++)
									{

										try
										{
											if (ct.active
													&& ct.getConnectionSize(i) < ct.keepConnection)
											{
												// Fewer than three failures in a row retry after the
												// target's reconnectDelay; from the third on, only
												// after reconnectLongDelay.
												if (ct.reconnectCounter < 3)
												{
													if (ct.lastReconnect + ct.reconnectDelay < System
															.currentTimeMillis())
														connect(ct, null, Util.getUID(),
																ct.targetAddrs[i],
																true, null, null);
												}
												else if (ct.lastReconnect
														+ ct.reconnectLongDelay < System
														.currentTimeMillis())
													connect(ct, null, Util.getUID(),
															ct.targetAddrs[i], true,
															null, null);
											}
										}
										catch (Exception ex)
										{
											log.warn(ex.getMessage(), ex);
										}
									}
								}
								else if (ct.keepConnection > 0)
								{
									// Synchronous opens pass no request sid, so the new connection
									// has no key and goes into the unused pool for later requests.
									for (int i = 0, il = ct.targets.length; i < il; i++)
									{
										try
										{
											if (ct.active
													&& ct.getConnectionSize(i) < ct.keepConnection
													&& ct.lastReconnect + ct.reconnectDelay < System
															.currentTimeMillis())
												connect(ct, null, null, ct.targetAddrs[i], true, null, null);
										}
										catch (Exception ex)
										{
											log.warn(ex.getMessage(), ex);
										}
									}
								}
							}
						}
						finally
						{
							clientLock.readLock().unlock();
						}
					}
				}
				catch (Exception ex)
				{
					log.warn(ex.getMessage(), ex);
				}
				finally
				{
					long now = System.currentTimeMillis();

					// A pass slower than 5 s is logged as a warning.
					if (now - tz > 5000)
						log.warn("ConnTask delay too long " + (now - tz));
				}
			}
		}
	}

	/**
	 * Announces a completed connect on the "connect" terminal with the connection's sid, target
	 * id, adaptor, host and port.
	 */
	class ConnectionConnectedTask extends NodeTask
	{
		final ChannelData cd;

		protected String tid = "ConnectionConnectedTask:"
				+ (counter++);

		public ConnectionConnectedTask(ChannelData cd)
		{
			this.cd = cd;
		}

		public void destroy()
		{
		}

		public int run(MbMessageAssembly assembly) throws MbException
		{
			MbMessage m = TCPIPClientInputNode.this.createMessage(Util.msgRoot);
			try
			{
				MbElement mr = m.getRootElement().getLastChild().getLastChild();

				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
						"control", "connect");
				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "sid",
						cd.sid);
				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "source",
						cd.clientTarget.id);
				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
						"adaptor", cd.clientTarget.adaptorId);
				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
						"address", cd.target.getAddress()
								.getCanonicalHostName());
				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "port",
						cd.target.getPort());

				m.finalizeMessage(MbMessage.FINALIZE_VALIDATE);

				MbMessageAssembly newAssembly = new MbMessageAssembly(assembly,
						m);

				TCPIPClientInputNode.this.getOutputTerminal("connect").propagate(
						newAssembly);
			}
			catch (Throwable ex)
			{
				log.warn(ex.getMessage(), ex);

				UtilMQ.propagateFailure(TCPIPClientInputNode.this, ex
						.getMessage(), ex, assembly, null);
			}
			finally
			{
				m.clearMessage();
			}

			return 102;
		}

		public String toString()
		{
			return tid + "()";
		}
	}

	/**
	 * Announces a closed connection on "close" with the reason and, when known, the request;
	 * CorrelId comes from the request sid, else the connection sid.
	 */
	class ConnectionClosedTask extends NodeTask
	{
		final ChannelData cd;

		final String message;
		
		List<Object> request;

		protected String tid = "ConnectionClosedTask:"
				+ (counter++);

		public ConnectionClosedTask(ChannelData cd, String message, List<Object> request)
		{
			this.cd = cd;
			this.message = message;
			this.request = request;
		}

		public void destroy()
		{
		}

		public int run(MbMessageAssembly assembly) throws MbException
		{
			MbMessage m = TCPIPClientInputNode.this.createMessage(Util.msgRoot);
			try
			{
				MbElement mr = m.getRootElement().getLastChild().getLastChild();

				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
						"control", "close");

				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "sid",
						cd.sid);

				// The request sid wins when present, so the close can be matched to the request
				// that used the connection.
				if (cd.reqsid != null)
				{
					UtilMQ.setMbField(assembly.getLocalEnvironment()
							.getRootElement(), "CorrelId", Util
							.getBytes(cd.reqsid.length() == 24 ? cd.reqsid
									: (cd.reqsid + "                        ")
											.substring(0, 24)));
					
					mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
							"CorrelId", cd.reqsid.length() == 24 ? cd.reqsid
									: (cd.reqsid + "                        ")
											.substring(0, 24));
				}
				else if (cd.sid != null)
				{
					UtilMQ.setMbField(assembly.getLocalEnvironment()
							.getRootElement(), "CorrelId", Util
							.getBytes(cd.sid.length() == 24 ? cd.sid
									: (cd.sid
											+ "                        ")
											.substring(0, 24)));

					mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
							"CorrelId", cd.sid.length() == 24 ? cd.sid
									: (cd.sid
											+ "                        ")
											.substring(0, 24));
				}

				if (cd.reqtimestamp != null)
					mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
							"reqtimestamp", cd.reqtimestamp);

				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
						"source", cd.clientTarget.id);

				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
						"adaptor", cd.clientTarget.adaptorId);

				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
						"address", cd.target.getAddress()
								.getCanonicalHostName());
				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "port",
						cd.target.getPort());

				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
						"message", message);

				if (request != null)
					UtilMQ.convertMb(UtilMQ.getMbFolder(mr, "request", true), request);

				m.finalizeMessage(MbMessage.FINALIZE_VALIDATE);
				MbMessageAssembly newAssembly = new MbMessageAssembly(assembly,
						m);
				TCPIPClientInputNode.this.getOutputTerminal("close").propagate(newAssembly);
			}
			catch (Throwable ex)
			{
				log.warn(ex.getMessage(), ex);

				UtilMQ.propagateFailure(TCPIPClientInputNode.this, ex
						.getMessage(), ex, assembly, null);
			}
			finally
			{
				m.clearMessage();
			}

			return 102;
		}

		public String toString()
		{
			return tid + "()";
		}
	}

	/**
	 * Emits an "echo" control message on "control" for the connection; the message is built by the
	 * flow wired to that terminal.
	 */
	class ConnectionEchoTask extends NodeTask
	{
		final ChannelData cd;

		protected String tid = "ConnectionEchoTask:"
				+ (counter++);

		public ConnectionEchoTask(ChannelData cd)
		{
			this.cd = cd;
		}

		public void destroy()
		{
		}

		public int run(MbMessageAssembly assembly) throws MbException
		{
			MbMessage m = TCPIPClientInputNode.this.createMessage(Util.msgRoot);
			try
			{
				MbElement mr = m.getRootElement().getLastChild().getLastChild();

				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
						"control", "echo");
				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "sid",
						cd.sid);

				UtilMQ.setMbField(assembly.getLocalEnvironment()
						.getRootElement(), "CorrelId", Util.getBytes(cd
						.reqsid.length() == 24 ? cd.reqsid
						: (cd.reqsid + "                        ")
								.substring(0, 24)));

				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
						"CorrelId", cd.reqsid.length() == 24 ? cd
								.reqsid
								: (cd.reqsid + "                        ")
										.substring(0, 24));

				if (cd != null && cd.reqtimestamp != null)
					mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
							"reqtimestamp", cd.reqtimestamp);

				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
						"source", cd.clientTarget.id);

				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
						"adaptor", cd.clientTarget.adaptorId);

				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
						"address", cd.target.getAddress()
								.getCanonicalHostName());
				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "port",
						cd.target.getPort());

				// Schedules the next echo before propagating.
				cd.nextEcho = System.currentTimeMillis() + cd.clientTarget.echoDelay;

				m.finalizeMessage(MbMessage.FINALIZE_VALIDATE);
				
				MbMessageAssembly newAssembly = new MbMessageAssembly(assembly,
						m);
				
				TCPIPClientInputNode.this.getOutputTerminal("control").propagate(newAssembly);
			}
			catch (Throwable ex)
			{
				log.warn(ex.getMessage(), ex);

				UtilMQ.propagateFailure(TCPIPClientInputNode.this, ex
						.getMessage(), ex, assembly, null);
			}
			finally
			{
				m.clearMessage();
			}

			return 102;
		}

		public String toString()
		{
			return tid + "()";
		}
	}

	/**
	 * Reports a failed background connect on "control" with the target, address, port and error
	 * text, plus the request when one was attached.
	 */
	class ConnectFailedTask extends NodeTask
	{
		final String source;

		final String adaptor;

		final String address;

		final String message;

		final String sid;

		final int port;

		final List<Object> request;
		
		final ChannelData cd;

		protected String tid = "ConnectFailedTask:"
				+ (counter++);

		public ConnectFailedTask(String source, String adaptor, String address,
				int port, String message, String sid, List<Object> request, ChannelData cd)
		{
			this.source = source;
			this.adaptor = adaptor;
			this.address = address;
			this.port = port;
			this.message = message;
			this.sid = sid;
			this.request = request;
			this.cd = cd;
		}

		public void destroy()
		{
		}

		public int run(MbMessageAssembly assembly) throws MbException
		{
			MbMessage m = TCPIPClientInputNode.this.createMessage(Util.msgRoot);
			try
			{
				// A fresh id is set first so the message always has a CorrelId; a known sid
				// replaces it below.
				UtilMQ.setMbField(assembly.getLocalEnvironment()
						.getRootElement(), "CorrelId", Util.getBytes(Util
						.getUID()));

				MbElement mr = m.getRootElement().getLastChild().getLastChild();

				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
						"control", "connect failed");
				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
						"source", source);
				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
						"adaptor", adaptor);
				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
						"address", address);
				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "port",
						port);
				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
						"message", message);

				if (sid != null)
				{
					mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
							"sid", sid);

					UtilMQ.setMbField(assembly.getLocalEnvironment()
							.getRootElement(), "CorrelId", Util
							.getBytes(sid.length() == 24 ? sid
									: (sid + "                        ")
											.substring(0, 24)));
					
					mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
							"CorrelId", sid.length() == 24 ? sid
									: (sid + "                        ")
											.substring(0, 24));
				}

				if (cd != null && cd.reqtimestamp != null)
					mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
							"reqtimestamp", cd.reqtimestamp);

				if (request != null)
					UtilMQ.convertMb(UtilMQ.getMbFolder(m.getRootElement().getLastChild().getLastChild(), "request", true), request);

				m.finalizeMessage(MbMessage.FINALIZE_VALIDATE);
				MbMessageAssembly newAssembly = new MbMessageAssembly(assembly,
						m);
				TCPIPClientInputNode.this.getOutputTerminal("control").propagate(newAssembly);
			}
			catch (Throwable ex)
			{
				log.warn(ex.getMessage(), ex);

				UtilMQ.propagateFailure(TCPIPClientInputNode.this, ex
						.getMessage(), ex, assembly, null);
			}
			finally
			{
				m.clearMessage();
			}

			return 102;
		}

		public String toString()
		{
			return tid + "()";
		}
	}

	/**
	 * Reports a write failure on "failure" with the error and detail, the connection's message map
	 * and, when present, its request.
	 */
	class SendFailedTask extends NodeTask
	{
		final String error;

		final String errorDetail;

		final Map<String, Object> msg;

		final ChannelData cd;

		protected String tid = "SendFailedTask:"
				+ (counter++);

		public SendFailedTask(String error, String errorDetail,
				Map<String, Object> msg, ChannelData cd)
		{
			this.error = error;
			this.errorDetail = errorDetail;
			this.msg = new LinkedHashMap<String, Object>(msg);
			this.cd = cd;
		}

		public void destroy()
		{
		}

		public int run(MbMessageAssembly assembly) throws MbException
		{
			MbMessage m = TCPIPClientInputNode.this.createMessage(Util.msgRoot);
			try
			{
				String sid = (String) msg.get("!CorrelId");

				if (sid != null)
					UtilMQ
							.setMbField(
									assembly.getLocalEnvironment()
											.getRootElement(),
									"CorrelId",
									Util
											.getBytes(sid.length() == 24 ? sid
													: (sid + "                        ")
															.substring(
																	0, 24)));

				UtilMQ.convertMap2Mb(msg, m);

				MbElement mr = m.getRootElement().getLastChild().getLastChild();

				if (cd != null)
				{
					mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
							"source", cd.clientTarget.id);

					mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
							"adaptor", cd.clientTarget.adaptorId);
				}

				if (cd != null && cd.reqtimestamp != null)
					mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
							"reqtimestamp", cd.reqtimestamp);

				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "class",
						getClass().getName());
				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "error",
						error);
				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
						"errorDetail", errorDetail);

				if (cd.request != null)
					UtilMQ.convertMb(UtilMQ.getMbFolder(mr, "request", true), cd.request);

				m.finalizeMessage(MbMessage.FINALIZE_VALIDATE);

				MbMessageAssembly newAssembly = new MbMessageAssembly(assembly,
						m);
				TCPIPClientInputNode.this.getOutputTerminal("failure").propagate(newAssembly);
			}
			catch (Throwable ex)
			{
				log.warn(ex.getMessage(), ex);

				UtilMQ.propagateFailure(TCPIPClientInputNode.this, ex
						.getMessage(), ex, assembly, null);
			}
			finally
			{
				m.clearMessage();
			}

			return 102;
		}

		public String toString()
		{
			return tid + "()";
		}
	}

	/**
	 * Reports a lost connection on "failure" for the request it served; without a request sid the
	 * event is only logged.
	 */
	class RecvFailedTask extends NodeTask
	{
		final String replyToQMgr;
		
		final String replyToQ;
		
		final String error;

		final String errorDetail;

		final ChannelData cd;

		protected String tid = "RecvFailedTask:"
				+ (counter++);

		public RecvFailedTask(String replyToQMgr, String replyToQ, String error, String errorDetail, ChannelData cd)
		{
			this.replyToQMgr = replyToQMgr;
			this.replyToQ = replyToQ;
			this.error = error;
			this.errorDetail = errorDetail;
			this.cd = cd;
		}

		public void destroy() {}

		public int run(MbMessageAssembly assembly) throws MbException
		{
			MbMessage m = TCPIPClientInputNode.this.createMessage(Util.msgRoot);
			try
			{
				MbElement mr = m.getRootElement().getLastChild().getLastChild();

				// Reply-to queue names, when known, go into the local environment so the failure
				// can be routed to the requester.
				if (cd != null && cd.reqsid != null)
				{
					mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
							"control", "recvFailed");
					
					mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
							"sid", cd.reqsid);

					UtilMQ
							.setMbField(assembly.getLocalEnvironment().getRootElement(),
									"CorrelId",
									Util
											.getBytes(cd.reqsid.length() == 24 ? cd.reqsid
													: (cd.reqsid + "                        ").substring(0, 24)));

					if (cd.reqtimestamp != null)
						mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
								"reqtimestamp", cd.reqtimestamp);

					mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
							"source", cd.clientTarget.id);
					
					mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
							"adaptor", cd.clientTarget.adaptorId);

					if (replyToQMgr != null)
						UtilMQ
							.setMbField(assembly.getLocalEnvironment().getRootElement(),
									"replyToQMgr",
									replyToQMgr);
					
					if (replyToQ != null)
						UtilMQ
							.setMbField(assembly.getLocalEnvironment().getRootElement(),
									"replyToQ",
									replyToQ);
				
					mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "class",
							getClass().getName());
					mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "error",
							error);
					mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
							"errorDetail", errorDetail);

					if (cd.request != null)
						UtilMQ.convertMb(UtilMQ.getMbFolder(mr, "request", true), cd.request);

					m.finalizeMessage(MbMessage.FINALIZE_VALIDATE);

					MbMessageAssembly newAssembly = new MbMessageAssembly(assembly,
							m);
					
					TCPIPClientInputNode.this.getOutputTerminal("failure").propagate(newAssembly);
				}
				else
					log.info("Unable to RecvFailedTask " + Util.dumpBean(assembly.getMessage()));
			}
			catch (Throwable ex)
			{
				log.warn(ex.getMessage(), ex);

				UtilMQ.propagateFailure(TCPIPClientInputNode.this, ex
						.getMessage(), ex, assembly, null);
			}
			finally
			{
				m.clearMessage();
			}

			return 102;
		}

		public String toString()
		{
			return tid + "()";
		}
	}

	/**
	 * Reports an unanswered request on "failure" with error "timeout", the request and, when
	 * known, the reply-to queues and CorrelId.
	 */
	class TimeoutTask extends NodeTask
	{
		final String sid;

		final String cid;

		final String replyToQMgr;
		
		final String replyToQ;

		final List<Object> request;
		
		final ChannelData cd;
		
		protected String tid = "TimeoutTask:" + (counter++);

		public TimeoutTask(String sid, String cid, String replyToQMgr, String replyToQ, List<Object> request, ChannelData cd)
		{
			this.sid = sid;
			this.cid = cid;
			this.replyToQMgr = replyToQMgr;
			this.replyToQ = replyToQ;
			this.request = request;
			this.cd = cd;
		}

		public void destroy() {}

		public int run(MbMessageAssembly assembly) throws MbException
		{
			MbMessage m = TCPIPClientInputNode.this.createMessage(Util.msgRoot);
			try
			{
				MbElement mr = m.getRootElement().getLastChild().getLastChild();
				
				if (cid != null)
					UtilMQ
							.setMbField(assembly.getLocalEnvironment()
									.getRootElement(),
									"CorrelId",
									Util
											.getBytes(cid.length() == 24 ? cid
													: (cid + "                        ")
															.substring(
																	0, 24)));

				if (cd != null && cd.reqtimestamp != null)
					mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
							"reqtimestamp", cd.reqtimestamp);

				if (replyToQMgr != null)
					UtilMQ
							.setMbField(assembly.getLocalEnvironment()
									.getRootElement(),
									"replyToQMgr",
									replyToQMgr);

				if (replyToQ != null)
					UtilMQ
					.setMbField(assembly.getLocalEnvironment()
							.getRootElement(),
							"replyToQ",
							replyToQ);
				
				if (request != null)
					UtilMQ.convertMb(UtilMQ.getMbFolder(m.getRootElement().getLastChild().getLastChild(), "request", true), request);

				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "class",
						getClass().getName());
				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "error",
						"timeout");

				m.finalizeMessage(MbMessage.FINALIZE_VALIDATE);

				MbMessageAssembly newAssembly = new MbMessageAssembly(assembly,
						m);
				TCPIPClientInputNode.this.getOutputTerminal("failure").propagate(newAssembly);
			}
			catch (Throwable ex)
			{
				log.warn(ex.getMessage(), ex);

				UtilMQ.propagateFailure(TCPIPClientInputNode.this, ex
						.getMessage(), ex, assembly, null);
			}
			finally
			{
				m.clearMessage();
			}

			return 102;
		}

		public String toString()
		{
			return tid + "()";
		}
	}

	/**
	 * Emits a "check available" control message on "control" with the given result, both sids and
	 * the target's address.
	 */
	class ConnectionCheckTask extends NodeTask
	{
		final ChannelData cd;

		final String result;

		public ConnectionCheckTask(ChannelData cd, String result)
		{
			this.cd = cd;
			this.result = result;
		}

		public void destroy()
		{
		}

		public int run(MbMessageAssembly assembly) throws MbException
		{
			MbMessage m = TCPIPClientInputNode.this.createMessage(Util.msgRoot);
			try
			{
				MbElement mr = m.getRootElement().getLastChild().getLastChild();

				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
						"control", "check available");
				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
						"result", result);
				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "sid",
						cd.reqsid);
				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "sid2",
						cd.sid);

				if (cd.reqtimestamp != null)
					mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
							"reqtimestamp", cd.reqtimestamp);

				UtilMQ.setMbField(assembly.getLocalEnvironment()
						.getRootElement(), "CorrelId", Util.getBytes(cd
						.reqsid.length() == 24 ? cd.reqsid
						: (cd.reqsid + "                        ")
								.substring(0, 24)));

				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
						"CorrelId", cd.reqsid.length() == 24 ? cd
								.reqsid
								: (cd.reqsid + "                        ")
										.substring(0, 24));

				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
						"source", cd.clientTarget.id);

				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
						"adaptor", cd.clientTarget.adaptorId);

				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
						"address", cd.target.getAddress()
								.getCanonicalHostName());
				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "port",
						cd.target.getPort());

				mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,
						"class", getClass().getName());

				m.finalizeMessage(MbMessage.FINALIZE_VALIDATE);
				MbMessageAssembly newAssembly = new MbMessageAssembly(assembly,
						m);
				TCPIPClientInputNode.this.getOutputTerminal("control").propagate(newAssembly);
			}
			catch (Throwable ex)
			{
				log.warn(ex.getMessage(), ex);

				UtilMQ.propagateFailure(TCPIPClientInputNode.this, ex
						.getMessage(), ex, assembly, null);
			}
			finally
			{
				m.clearMessage();
			}

			return 102;
		}
	}
}
