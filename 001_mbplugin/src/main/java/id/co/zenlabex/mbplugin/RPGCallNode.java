/*
 * Calls a program on an IBM i (AS400) host for each broker message and writes the program's output
 * parameters back into the message. On initialization and before every message, initConfig checks
 * a license file and, when the configuration is new or newer, rebuilds the RPGCall definitions in
 * rpgCallMap. evaluate selects a definition, either the fixed "#" entry or an id computed by a
 * mapping script. It builds text parameters from fields under the node's path and runs the call on
 * a RunMe thread bounded by the call's timeout. The updated copy goes to "out", and any failure is
 * sent through UtilMQ.propagateFailure with the original assembly.
 */
package id.co.zenlabex.mbplugin;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400DataType;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.ConnectionEvent;
import com.ibm.as400.access.ConnectionListener;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbInputTerminal;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbNode;
import com.ibm.broker.plugin.MbNodeInterface;

import groovy.lang.Binding;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.ConfigFactory;
import id.co.zenlabex.config.GShell;
import id.co.zenlabex.config.LicenseException;
import id.co.zenlabex.config.Util;
import id.co.zenlabex.config.UtilMQ;
import id.co.zenlabex.config.db.DBPool;
import id.co.zenlabex.mbplugin.codex.MappingScript;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class RPGCallNode extends MbNode implements MbNodeInterface {
	Logger log = Logger.getLogger(this.getClass());
	/**
	 * Once a license check fails this stays false, so every later initConfig returns before
	 * reloading for the life of this node instance.
	 */
	boolean validLicense = true;

	/**
	 * Static, so reloads and license checks of every instance of this node class are serialized.
	 */
	static final Lock configLock = new ReentrantLock();
	Config config;
	String configStr;
	
	String path;
	

	/**
	 * Timestamp of the last loaded configuration; compared with config.getTimestamp() to decide
	 * whether to reload.
	 */
	long timestamp;

	int systemDelay = 2000;
	/**
	 * Bounds how long initConfig waits for configLock; both delays are refreshed from properties
	 * on each initConfig.
	 */
	int configLockDelay = 300000;

	// Read by evaluate while a reload writes it, so every access holds the map's lock.
	Map<String,RPGCall> rpgCallMap = Collections.synchronizedMap(new HashMap<String,RPGCall>());
	/**
	 * Null when the config string has no "##" part; the map then holds a single entry under "#".
	 */
	MappingScript idScript;


    /**
     * Create input and output terminals
     */
    public RPGCallNode() throws MbException
    {
        createInputTerminal("in");
        createOutputTerminal("out");
        createOutputTerminal("failure");
    }

	public static String getNodeName() {
		return "ZenlabexRPGCallNode";
	}

	public String getConfig() {
		return this.configStr;
	}

	public void setConfig(String config) {
		this.configStr = config;
	}
	
	public String getPath() {
		return this.path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	public void onInitialize() {
		log = LoggerNode.getLogger(this, null);

		// Zero makes the first initConfig reload unless the config reports a timestamp of zero or
		// less.
		timestamp = 0L;

		LoggerNode.initNode(this);
		initConfig();
	}

	public void onDelete() {
		DBPool.clean();

		LoggerNode.deleteNode(this);
	}

	/**
	 * Runs at initialization and before every message. If the lock is not obtained within
	 * configLockDelay ms, nothing is reloaded. Every exception is logged as a warning rather than
	 * thrown, so evaluate continues with the previously loaded map.
	 */
	public void initConfig() {
		try {
			if (configLock.tryLock(configLockDelay, TimeUnit.MILLISECONDS)) {
				try {
					// The inner read supplies the default for the outer read of the same property,
					// so the effective default is 2000.
					systemDelay = Util.getPropertyInt("systemDelay", Util.getPropertyInt("systemDelay", 2000));
					configLockDelay = Util.getPropertyInt("configLockDelay",
							Util.getPropertyInt("configLockDelay", 300000));

					if (!validLicense)
						return;

					// Reloads when a config string is set and there is no config yet, the config
					// reports -1, or it is newer. Example: after init timestamp is 0, a config
					// stamped 1000 reloads, then timestamp becomes 1000 and later calls skip until
					// the config changes.
					if (this.configStr != null
							&& (this.config == null || this.config.getTimestamp() == -1L || this.timestamp < this.config
									.getTimestamp())) {

						if (log.isDebugEnabled()) {
							log.debug("RELOAD CONFIG [" + getBroker().getName()
									+ ":" + getMessageFlow().getName() + ":"
									+ getNodeName() + "] "
									+ (this.config != null ? this.config.getTimestamp() : "NULL"));
						}

						try {
							File f = Util.path;
				
							File[] fs = f.listFiles(new FilenameFilter() {
								@Override
								public boolean accept(File dir, String name) {
									return (name.startsWith("id.co.zenlabex.") && name.endsWith(".license"));
								}
							});

							// Exactly one matching license file must exist in Util.path; none,
							// several, or an unlistable directory throws LicenseException.
							if (fs == null || fs.length != 1)
								throw new LicenseException();
							
							// Filled by 20 rounds of 16 bytes each, since every round ends with an
							// MD5 digest.
							byte[] lbx = new byte[320];
							String licenseTitle = null;
							byte[] license;
							try {
								// Collects the signed text: a fixed first line, the license file
								// name, then every raw line before the BEGIN SIGN separator.
								StringBuffer sb = new StringBuffer();
								sb.append("licensing@vendor.example\n");
								sb.append(fs[0].getName()).append('\n');
								BufferedReader fin = null;
								try {
									fin = new BufferedReader(new InputStreamReader(
											new FileInputStream(fs[0])));
									boolean ndone = true;
									String ln;
									Date validLicenseDate = null;
									// The first trimmed line becomes the title that is logged on
									// success; each line before the separator is also checked for
									// directives.
									while (ndone && (ln = fin.readLine()) != null) {
										String lnt = ln.trim();
										if (licenseTitle == null) {
											licenseTitle = lnt;
										}
										if (lnt.startsWith("LICENSE VALID UNTIL ")) {
											try {
												validLicenseDate = new SimpleDateFormat(
														"dd/MM/yyyy").parse(lnt
														.substring(20).trim());
											} catch (Exception  ex) {}
										}
										if (lnt.startsWith("LICENSE VALID IP ")) {
											String[] ip = lnt.substring(17).trim().split("\\s+");
											boolean nf = true;
											String nif = Util.getNetworkInterface();
											for (int i = 0, il = ip.length; i < il && nf; i++) {
												if (nif.indexOf("[HOST-ADDR:"
														+ ip[i] + "]") >= 0) {
													nf = false;
												}
											}
											if (nf) {
												throw new LicenseException("Invalid ["
														+ lnt + "]");
											}
										}
										if (lnt.startsWith("LICENSE VALID MAC ")) {
											String[] ip = lnt.substring(18).trim().split("\\s+");
											boolean nf = true;
											// Same test as the IP line, but matching
											// "[HW-ADDR:addr]" entries.
											String nif = Util.getNetworkInterface();
											for (int i = 0, il = ip.length; i < il && nf; i++) {
												if (nif.indexOf("[HW-ADDR:"
														+ ip[i] + "]") >= 0) {
													nf = false;
												}
											}
											if (nf) {
												throw new LicenseException("Invalid ["
														+ lnt + "]");
											}
										}
										// The separator ends the header; it is skipped, so it is
										// not part of the signed text.
										if (lnt.startsWith("==============")
												&& lnt.endsWith("==============")
												&& lnt.indexOf(" BEGIN SIGN ") > 0) {
											ndone = false;
											continue;
										}

										sb.append(ln).append('\n');
										
									}
									// The date parses as the start of that day, so a license stops
									// passing from midnight of the stated date.
									if (validLicenseDate != null && (validLicenseDate.before(new Date()))) {
										throw new LicenseException("Obsolete");
									}
									byte[] lrt = sb.toString().getBytes(
											"UTF-8");

									sb.setLength(0);

									// Everything after the separator is the base64 signature.
									while ((ln = fin.readLine()) != null) {
										sb.append(ln).append('\n');
									}

									license = Util.base64Decode(sb.toString());

									MessageDigest md1 = MessageDigest
											.getInstance("SHA-1");
									MessageDigest md2 = MessageDigest
											.getInstance("MD5");

									// derive the expected signature from rotated, repeatedly hashed license text
									for (int h = 0; h < 20; h++) {
										md1.update(Util.crix);
										byte[] lru = new byte[lrt.length];

										// Rotation offset; e.g. with 100 bytes of text the offsets
										// run 0, 5, …, 45, then wrap to 0 at h = 10.
										int ix = h * 5 % (lrt.length / 2);

										int i, j, il;
										// These two loops copy lrt rotated left by ix bytes: the
										// tail from ix first, then the first ix bytes.
										for (i = ix, j = 0, il = lrt.length; i < il; i++, j++) {
											lru[j] = lrt[i];
										}
										for (i = 0, j = lru.length - ix, il = lrt.length; j < il; i++, j++) {
											lru[j] = lrt[i];
										}

										// Util.crix enters md1 only before the first SHA-1 pass of
										// each round; the resets make later passes hash only the
										// previous digest.
										for (int k = 0; k < 5; k++) {
											lru = md1.digest(lru);
											md1.reset();
											lru = md2.digest(lru);
											md2.reset();
										}
										// Places this round's 16-byte digest at offset h*16.
										for (int k = 0, lruIdx = h * 16, lruLen = lru.length, lbxLen = lbx.length; k < lruLen
												&& lruIdx < lbxLen; k++, lruIdx++) {
											lbx[lruIdx] = lru[k];
										}
									}
								} finally {
									try {
										// Close errors are swallowed, including the null reference
										// when the reader was never opened.
										fin.close();
									} catch (Exception ex) {}
								}
							} catch (LicenseException ex) {
								// LicenseException keeps its message; any other failure (I/O,
								// decoding, digest) becomes a plain LicenseException.
								throw ex;
							} catch (java.lang.Throwable ex) {
								throw new LicenseException();
							}

							// The decoded signature must equal all 320 derived bytes.
							if (license.length != lbx.length) {
								throw new LicenseException();
							} else {
								for (int i = 0, il = license.length; i < il; i++) {
									if (license[i] != lbx[i]) {
										throw new LicenseException();
									}
								}
							}
							
							Logger loglic = Logger.getLogger("id.co.zenlabex.License");
							// With trace on for the license logger, the title and location trace
							// go to this node's logger; otherwise only the title goes to the
							// license logger.
							if (loglic.isTraceEnabled()) {
								log.info("LICENSE " + licenseTitle + "\n" + Util.getLocationTrace());
							} else {
								loglic.info(licenseTitle);
							}

						} catch (Exception ex) {
							// A failed check disables further reloads; the rethrow reaches the
							// outer catch, so the configuration is not parsed.
							this.validLicense = false;
							throw ex;
						}
						
						log.info("Parse config [" + this.configStr + "]");

						String cs = this.configStr;
						// "##" splits the config string: the text before it is the node
						// configuration, and the text after it is a mapping script. For example,
						// "a##b" loads config "a" with script "b".
						int ix = cs.indexOf("##");
						if (ix >= 0) {
							String ncs = cs.substring(ix+2);
							cs = cs.substring(0, ix);
							this.config = ConfigFactory.getConfig(this, cs);
							this.idScript = MappingScript.initValue(this.config, this, "", ncs);
						} else {
							this.config = ConfigFactory.getConfig(this, cs);
							this.idScript = null;
						}

						if (this.config != null) {
							// Held while filling so evaluate never reads a half-updated map.
							// Entries are put over existing keys without clearing, so ids from an
							// earlier load remain.
							synchronized(rpgCallMap)
							{
								if (this.idScript == null)
								{
									this.rpgCallMap.put("#", new RPGCall(this.config));
								} else {
									// Each rpg-call element is keyed by its @id; with duplicate
									// ids the last one wins.
									for (Config c : this.config.getList("/*/rpg-call")) {
										String id = c.getStringValue("@id");

										this.rpgCallMap.put(id, new RPGCall(c));
									}
								}
							}
						}

						this.timestamp = this.config.getTimestamp();
					}
				} finally {
					configLock.unlock();
				}
			}

		} catch (Exception ex) {
			log.warn(ex.getMessage(), ex);
		}
	}

    /**
     * evaluate - business logic
     */
    public void evaluate( MbMessageAssembly assembly, MbInputTerminal in ) throws MbException
    {
		log = LoggerNode.getLogger(this, assembly);

		MbMessage msg = assembly.getMessage();
		// Works on a copy of the incoming message; the copy is cleared in finally after
		// propagation or failure.
		MbMessage nmsg = new MbMessage(msg);
		MbElement local = assembly.getLocalEnvironment().getRootElement();
		MbMessageAssembly nassembly = null;
		try {
			initConfig();
			RPGCall rpgCall;
			if (this.idScript == null)
			{
				rpgCall = this.rpgCallMap.get("#");
			} else {
				// The id is computed from the message body (last child of the root) together with
				// the local environment.
				String id = this.idScript.evalString(msg.getRootElement().getLastChild(), null, local, null, 0, 0);

				if (log.isDebugEnabled())
				{
					log.debug("RPGCALL with id [" + id+ "]");	
				}
				
				rpgCall = this.rpgCallMap.get(id);

				if (rpgCall == null)
				{
					throw new Exception("RPGCall with id [" + id + "] does not exist.");
				}
			}
			
			
			LoggerNode.tlog(this, "evaluate");
	
			nassembly = new MbMessageAssembly(assembly, nmsg);

			// Arguments are read from and written back under this element of the copied body.
			MbElement me = nmsg.getRootElement().getLastChild().getFirstElementByPath(this.path);
			if (log.isDebugEnabled())
			{
				log.debug("VALUE [" + path + "] " + Util.dumpBean(me));
			}
			
			AS400DataType[] types = new AS400DataType[rpgCall.args.size()];
			ProgramParameter[] params = new ProgramParameter[rpgCall.args.size()];
			int i = 0;
			for (Arg arg : rpgCall.args)
			{

				// Only "string" arguments are supported. A missing field is sent as an empty
				// string in an AS400Text of arg.length bytes, and the output length is the same,
				// so the program returns data in that slot.
				if ("string".equals(arg.type)) {
					MbElement mbv = me.getFirstElementByPath(arg.name);
					String v = (mbv != null ? mbv.getValueAsString() : null);
					if (log.isDebugEnabled())
					{
						log.debug("    PARAM [" + arg.name + "] " + i + " = [" + v + "] ("+arg.length+")");					
					}
					if (v == null)
					{
						v = "";
					}
					types[i] = new AS400Text(arg.length);
					params[i] = new ProgramParameter(types[i].toBytes(v), arg.length);
					i++;
				} else {
					throw new Exception("Arg [" + arg.name + "] with type [" + arg.type + "] is not supported.");
				}
			}
			
			String user = rpgCall.user;
			String password = rpgCall.password;
			
			// With an "xpath:" user, the user name is read from the path after the prefix, and the
			// configured password is also treated as a path, without a prefix. Example:
			// "xpath:Hdr/User" with "Hdr/Pass".
			if (user.startsWith("xpath:"))
			{
				MbElement mbx = nmsg.getRootElement().getLastChild().getFirstElementByPath(user.substring(6));
				user = (mbx != null ? mbx.getValueAsString() : null);
				mbx = nmsg.getRootElement().getLastChild().getFirstElementByPath(password);
				password = (mbx != null ? mbx.getValueAsString() : null);
			}
			
			// Running on a separate thread bounds the wait by rpgCall.timeout ms; a timeout of 0
			// makes join wait indefinitely.
			RunMe runme = new RunMe(types, params, rpgCall, user, password);
			Thread t = new Thread(runme);
			t.start();
			t.join(rpgCall.timeout);
			
			// On timeout the worker is interrupted and its host services are disconnected, which
			// can unblock the call before the failure is raised.
			if (t.isAlive()) {
				t.interrupt();
				runme.close();
				throw new RuntimeException("Process timeout.");				
			}
			
			// Exceptions raised on the worker are stored there and rethrown here; join makes the
			// write visible.
			if (runme.ex != null)
				throw runme.ex;

			// Each output buffer is decoded with the same AS400Text type and written back under
			// the same argument name; a null buffer writes null.
			i = 0;
			for (Arg arg : rpgCall.args)
			{
				byte[] vb = params[i].getOutputData();
				String v = (vb != null ? types[i].toObject(vb).toString() : null);
				if (log.isDebugEnabled())
				{
					log.debug("    RESULT [" + arg.name + "] " + i + " = [" + v + "]");					
				}
		        
		        UtilMQ.setMbField(me, arg.name, v);
		        i++;
			}
			
			this.getOutputTerminal("out").propagate(nassembly);

		} catch (Throwable ex) {
			log.warn(ex.getMessage(), ex);
			// Failure propagation uses the original assembly, not the modified copy.
			UtilMQ.propagateFailure(this, ex.getMessage(), ex, assembly, null);
		} finally {
			nmsg.clearMessage();
		}
    }
    
    
    /**
     * Performs one connect, call and disconnect; params are filled in place, so evaluate reads the
     * results from the same array.
     */
    class RunMe implements Runnable
    {
    	AS400DataType[] types;
    	ProgramParameter[] params;
    	
    	RPGCall rpgCall;
    	String user, password;
    	
    	Throwable ex;
    	String err;
    	
    	AS400 as400;
    	
    	public RunMe(AS400DataType[] types, ProgramParameter[] params, RPGCall rpgCall, String user, String password)
    	{
    		super();
    		this.types = types;
    		this.params = params;
    		this.rpgCall = rpgCall;
    		this.user = user;
    		this.password = password;
    	}
    	
    	/**
    	 * Called from the evaluate thread on timeout; as400 may still be null if the worker has
    	 * not created it yet.
    	 */
    	public void close()
    	{
    		if (as400 != null)
    		{
				try {	
		            as400.disconnectAllServices();
					log.info("timeout -- disconnected");
				} catch (Exception ex) {
					log.warn("Error disconnected from as400 " + ex.getMessage(), ex);
				}
    		}
    	}

		@Override
		public void run() {
			boolean                    result;
			try {
			
				if (log.isTraceEnabled())
				{
					log.trace("CALL [" + rpgCall.cmd+ "] @ [" + rpgCall.host + "] with (" + rpgCall.user + "/*********)");
				} else if (log.isDebugEnabled())
				{
					log.debug("CALL [" + rpgCall.cmd+ "] @ [" + rpgCall.host + "] with " + rpgCall.user + "/*********");					
				}
	
	
				try {
					
					as400 = new AS400(rpgCall.host);
					as400.setGuiAvailable(false);
					as400.addConnectionListener(new ConnectionListener() {
		
						@Override
						public void connected(ConnectionEvent evt) {
							log.info("AS400 ~~~~~~ CONNECTED >>> " + evt.getService() + "  " + evt.getSource());
						}
		
						@Override
						public void disconnected(ConnectionEvent evt) {
							log.info("AS400 ~~~~~~ DISCONNECTED >>> " + evt.getService() + "  " + evt.getSource());
						}
		
					});
					as400.setUserId(this.user);
					as400.setPassword(this.password);
					as400.connectService(AS400.COMMAND);
					if (log.isDebugEnabled())
					{
						log.debug("connected to as400");
					}
	
					String xcmd;
					// A command containing "${" is evaluated as a Groovy string template with lib
					// bound to the context parameter, e.g. "${lib}" with context "MYLIB" gives
					// "MYLIB".
					if (rpgCall.cmd.indexOf("${") >= 0) {
						Binding binding = new Binding();
						
						binding.setVariable("lib", rpgCall.hostCtx);
						
						GShell gshell = new GShell(binding);
						
						xcmd = gshell.evaluate("def value = \"\"\"" + rpgCall.cmd + "\"\"\"; return value").toString();
						
						gshell.clear();
						
					} else {
						xcmd = rpgCall.cmd;
					}
		
					ProgramCall pgm = new ProgramCall(as400, xcmd, params);
		
		            // Run the program.
					if (log.isDebugEnabled())
					{
						log.debug("calling pgm");
					}
					result = pgm.run();
					
					if (log.isDebugEnabled())
					{
						log.debug("return call pgm " + result);
					}
	
					// A false result gathers the host's message texts into one exception, one line
					// per message after "ERROR:".
					if (result != true)
					{
			            AS400Message[] msgList = pgm.getMessageList();
			            StringBuffer sb = new StringBuffer("ERROR:");
			            for (int m = 0, msgCount = msgList.length; m != msgCount; m++)
			            {
			            	sb.append('\n').append(msgList[m].getText());
			            }
						throw new Exception(sb.toString());
					}
		        } finally {
					// Runs whether the call succeeded or failed, so each call releases its host
					// connection.
					if (as400 != null)
					{
						try {	
				            as400.disconnectService(AS400.COMMAND);
				            as400.disconnectAllServices();
							log.info("disconnected");
						} catch (Exception ex) {
							log.warn("Error disconnected from as400 " + ex.getMessage(), ex);
						}
					} 
		        }
			} catch (Exception ex) {
				// Stored for evaluate, which rethrows it after join.
				this.ex = ex;
			} finally {
				if (log.isDebugEnabled())
				{
					log.debug("CALL-EXIT [" + rpgCall.cmd+ "] @ [" + rpgCall.host + "] with " + rpgCall.user + "/*********");					
				}
			}	
		}
    	
    }
    
    static class RPGCall
    {
    	int timeout;
    	
    	String host;
    	String user;
    	String password;

    	String hostCtx;
    	String cmd;
    	
    	List<Arg> args = new LinkedList<Arg>();
    	
    	
    	public RPGCall(Config config)
    	{
    		this.cmd = config.getStringValue("param[@id = 'cmd']");
    		// Defaults to 60000 ms when the config has no timeout parameter.
    		this.timeout = config.getIntegerValue("param[@id = 'timeout']", 60000);
    		this.args.clear();
    		for (Iterator<Config> itr = config.getList("arg").iterator(); itr.hasNext();)
    		{
    			Config c = itr.next();
    			
    			// Each arg element gives the parameter name (@id), type and byte length, in call
    			// order.
    			Arg arg = new Arg(c.getStringValue("@id"), c.getStringValue("param[@id = 'type']"), c.getIntegerValue("param[@id = 'length']"));
    			
    			this.args.add(arg);
    		}
    		
    		this.host = config.getStringValue("param[@id = 'host']");
    		this.user = config.getStringValue("param[@id = 'username']");
    		this.password = config.getStringValue("param[@id = 'password']");

    		this.hostCtx = config.getStringValue("param[@id = 'context']");
    	}
    }
    
    static class Arg {
    	String name, type;
    	int length;
    	public Arg(String name, String type, int length)
    	{
    		this.name = name;
    		this.type = type;
    		this.length = length;
    	}
    }
    
}
