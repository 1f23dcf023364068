/*
 * Runs a Groovy script against each message passing through a node built on IBM's broker plugin
 * API. The node's config string names a config source and, after "##", a semicolon-separated list
 * of script ids. initConfig checks a license file under Util.path, loads the config through
 * ConfigFactory, joins the matching script elements and compiles them into a GScript. evaluate
 * calls initConfig for every message, so a newer config timestamp triggers a reload, then binds
 * the assembly and logger, runs the script and propagates the result to "out", sending errors to
 * the failure path through UtilMQ.
 */
package id.co.zenlabex.mbplugin;

import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbInputTerminal;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbNode;
import com.ibm.broker.plugin.MbNodeInterface;

import groovy.lang.Binding;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.ConfigFactory;
import id.co.zenlabex.config.GScript;
import id.co.zenlabex.config.LicenseException;
import id.co.zenlabex.config.Util;
import id.co.zenlabex.config.UtilMQ;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class ScriptNode extends MbNode implements MbNodeInterface {
	/**
	 * Once a license check fails this stays false, and later initConfig calls never reload, so the
	 * node keeps whatever script it already had.
	 */
	boolean validLicense = true;
	
	/**
	 * Static, so only one reload runs at a time across every ScriptNode in the JVM; if tryLock
	 * times out after configLockDelay, the reload is skipped without an error.
	 */
	private static final Lock configLock = new ReentrantLock();
	
	protected boolean logf = true; 
	protected Logger log = Logger.getLogger(getClass());


	protected Config config;
	protected String configStr;
	protected GScript script;
	/**
	 * Timestamp of the config the current script was built from; a config reporting a later
	 * timestamp causes a reload.
	 */
	protected long timestamp;

	int systemDelay = 2000;
	int configLockDelay = 300000;


	public ScriptNode() throws MbException {
		LoggerNode.initLog(this);
		createInputTerminal("in");
		createOutputTerminal("out");
		createOutputTerminal("failure");
	}

	public static String getNodeName() {
		return "ZenlabexScriptNode";
	}

	public String getConfig() {
		return configStr;
	}

	public void setConfig(String config) {
		this.configStr = config;
		initConfig();
	}

	public void initConfig()  {
		try {
			// The flow name can be null before the node belongs to a flow, so the per-flow logger
			// is created on the first call where the name exists.
			if (logf && getMessageFlow().getName() != null) {
				log = Logger.getLogger("ScriptNode."+Util.normid(getMessageFlow().getName())+"."+Util.normid(getName()));
				logf = false;
			}

			if (configLock.tryLock(configLockDelay, TimeUnit.MILLISECONDS)) {
				try {
					// Re-read on every reload, so a changed configLockDelay only affects later
					// tryLock waits.
					systemDelay = Util.getPropertyInt("systemDelay", Util.getPropertyInt("systemDelay", 2000));
					configLockDelay = Util.getPropertyInt("configLockDelay", Util.getPropertyInt("configLockDelay", 300000));

					// Reload when nothing is loaded yet, when the config reports -1, or when its
					// timestamp is newer than the loaded one.
					if (validLicense && configStr != null && (config == null || config.getTimestamp() == -1 || timestamp < config.getTimestamp())) {
						if (log.isDebugEnabled()) log.debug("RELOAD CONFIG [" + getBroker().getName() + ":" + getMessageFlow().getName() + ":" + getNodeName() + "] " + (config != null ? config.getTimestamp() : "NULL"));

						try {
							// Check License
							File f = Util.path;
							File[] fs = f.listFiles(new FilenameFilter() {
								public boolean accept(File dir, String name) {
									return name.startsWith("id.co.zenlabex.") && name.endsWith(".license");
								}
							});
							
							// Exactly one matching license file must exist; none or several both
							// fail.
							if (fs == null || fs.length != 1) throw new LicenseException();
							BufferedReader fin = null;
							byte expected[] = new byte[320];
							String licenseTitle = null;
							byte licenseData[];
							try {
								StringBuffer sb = new StringBuffer();
								sb.append("licensing@vendor.example").append('\n');
								// The signed text includes the license file name, so renaming the
								// file changes the expected signature.
								sb.append(fs[0].getName()).append('\n');

								fin = new BufferedReader(new InputStreamReader(new FileInputStream(fs[0])));

								boolean ndone = true;
								
								Date validLicenseDate = null;
								String trimmed, ln;
								// Header lines are read up to the BEGIN SIGN separator, and each
								// of them, directives included, becomes part of the signed text.
								while (ndone && (ln = fin.readLine()) != null) {
									trimmed = ln.trim();
									if (licenseTitle == null) licenseTitle = trimmed; 
									
									if (trimmed.startsWith("LICENSE VALID UNTIL ")) {
										try {
											// Offset 20 skips "LICENSE VALID UNTIL "; a value not
											// in dd/MM/yyyy is ignored, leaving the license
											// without an expiry.
											validLicenseDate = new SimpleDateFormat("dd/MM/yyyy").parse(trimmed.substring(20).trim());
										} catch (Exception ign) {
										}
									}
									
									if (trimmed.startsWith("LICENSE VALID IP ")) {
										// At least one of the whitespace-separated addresses must
										// appear as "[HOST-ADDR:x]" in the text from
										// Util.getNetworkInterface.
										String ip[] = trimmed.substring(17).trim().split("\\s+");

										boolean nf = true;
										String nif = Util.getNetworkInterface();
										for (int i = 0, il = ip.length; i < il && nf; i++) {
											if (nif.indexOf("[HOST-ADDR:"+ip[i]+"]") >= 0) {
												nf = false;
											}
										}
										
										if (nf) throw new LicenseException("Invalid ["+trimmed+"]");
									}

									if (trimmed.startsWith("LICENSE VALID MAC ")) {
										String ip[] = trimmed.substring(18).trim().split("\\s+");

										boolean nf = true;
										String nif = Util.getNetworkInterface();
										for (int i = 0, il = ip.length; i < il && nf; i++) {
											if (nif.indexOf("[HW-ADDR:"+ip[i]+"]") >= 0) {
												nf = false;
											}
										}
										
										if (nf) throw new LicenseException("Invalid ["+trimmed+"]");
									}
									
									// The separator line itself is not added to the signed text.
									if (trimmed.startsWith("==============") && trimmed.endsWith("==============")) {
										if (trimmed.indexOf(" BEGIN SIGN ") > 0) {
											ndone = false;
											continue;
										}
										
									}
									
									sb.append(ln).append('\n');
								}
								
								if (validLicenseDate != null) {
									// The date parses to midnight, so the license stops being
									// valid at the start of the given day.
									if (validLicenseDate.before(new Date())) {
										throw new LicenseException("Obsolete");
									}
								}
								
								byte arrInfo[] = sb.toString().getBytes("UTF-8");
								
								sb.setLength(0);
								// Everything after the separator is read as the base64 signature.
								while ((ln = fin.readLine()) != null) {
									sb.append(ln).append('\n');
								}

								licenseData = Util.base64Decode(sb.toString());

								MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
								MessageDigest md5 = MessageDigest.getInstance("MD5");

								// Derive the expected signature: 20 rotated, repeatedly hashed blocks of 16 bytes
								byte bi[];
								// Twenty 16-byte MD5 results fill the 320-byte expected array:
								// block h is written at h*16, so h=19 covers bytes 304 to 319.
								for (int h = 0; h < 20; h++) {
									sha1.update(Util.crix);

									bi = new byte[arrInfo.length];

									// The rotation start steps by 5 but wraps within the first
									// half of the text; with 100 bytes, h=12 gives 60 % 50 = 10.
									int offset = (h * 5) % (arrInfo.length / 2);
									for (int i = offset, j = 0, il = arrInfo.length; i < il; i++, j++) {
										bi[j] = arrInfo[i];
									}

									// Copies the bytes before offset to the tail, completing a
									// left rotation of the signed text.
									for (int i = 0, j = (bi.length - offset), il = arrInfo.length; j < il; i++, j++) {
										bi[j] = arrInfo[i];
									}

									// Alternates SHA-1 and MD5 five times; the first SHA-1 also
									// covers Util.crix, fed in before the copy.
									for (int i = 0; i < 5; i++) {
										bi = sha1.digest(bi);
										sha1.reset();
										bi = md5.digest(bi);
										md5.reset();
									}

									for (int i = 0, j = (h * 16), il = bi.length, jl = expected.length; i < il && j < jl; i++, j++) {
										expected[j] = bi[i];
									}
								}
							} catch (LicenseException ex) {
								// A LicenseException keeps its message; any other failure, such as
								// an unreadable file or bad base64, becomes a plain
								// LicenseException.
								throw ex;
							} catch (Throwable ex) {
								throw new LicenseException();
							} finally {
								try {
									fin.close();
								} catch (Exception ign) {

								}
							}

							// The decoded signature must equal the derived one in length and in
							// every byte.
							if (licenseData.length != expected.length) throw new LicenseException();

							for (int i = 0, il = licenseData.length; i < il; i++) {
								if (licenseData[i] != expected[i]) throw new LicenseException();
							}
							
							Logger loglic = Logger.getLogger("id.co.zenlabex.License");
							if (loglic.isTraceEnabled()) {
								log.info("LICENSE " + licenseTitle + "\n" + Util.getLocationTrace());
							} else {
								loglic.info(licenseTitle);
							}
						} catch (Exception ex) {
							// Marks this node unlicensed for good; the outer catch then logs the
							// error.
							validLicense = false;
							throw ex;
						}

						log.info("Parse config [" + configStr + "]");

						String cs = configStr;
						log.info("Parse config [" + cs + "]");

						String gid;

						// Text before the first "##" goes to ConfigFactory, and the text after it
						// is the list of script ids.
						int ix = cs.indexOf("##");
						if (ix >= 0) {
							gid = cs.substring(ix + 2);
							cs = cs.substring(0, ix);
						} else {
							gid = null;
						}

						config = ConfigFactory.getConfig(this, cs);

						if (config != null) {
							if (gid == null) throw new RuntimeException("Script id not exists.");

							String sc[] = gid.split(";");

							StringBuffer sb = new StringBuffer();
							for (int i = 0, il = sc.length; i < il; i++) {

								// Each id selects a script element under any root element, and the
								// bodies are joined in the listed order with no separator, so
								// "a;b" runs script a and then script b.
								Config scriptConfig = config.getConfig("/*/script[@id = '" + sc[i] + "']");

								if (scriptConfig != null) {
									sb.append(scriptConfig.getStringValue("."));
								} else {
									throw new RuntimeException("Script '" + sc[i] + "' from '" + gid + "' not exist.");
								}
							}

							String scr = sb.toString();

							if (log.isDebugEnabled()) log.debug("===== SCRIPT =====\n" + scr + "\n===== END SCRIPT =====");
							// Reached only when every id resolved; a missing id throws before
							// this, leaving timestamp unchanged so the next call tries again.
							script = new GScript(scr);
						}
						timestamp = config.getTimestamp();
					}
				} finally {
					configLock.unlock();
				}
			}
		} catch (Throwable ex) {
			// Failures are only logged, never rethrown, so the caller goes on with the previously
			// loaded script.
			log.warn(ex.getMessage(), ex);
		}
	}

	@Override
	public void evaluate(MbMessageAssembly assembly, MbInputTerminal in) throws MbException {
		// Replaces the node's logger with one LoggerNode gives for this assembly.
		log = LoggerNode.getLogger(this, assembly);

		try {
			// Called per message so config changes apply without redeploying; it may wait up to
			// configLockDelay while another node reloads.
			initConfig();
			LoggerNode.tlog(this,"evaluate");

			Binding b = script.getBinding();
			b.setVariable("assembly", assembly);
			// "message" is the message wrapped by Util.proxyMe, while "omessage" is the plain one.
			b.setVariable("message", Util.proxyMe(assembly.getMessage()));
			b.setVariable("omessage", assembly.getMessage());

			b.setVariable("log", log);
			b.setVariable("inputTerminal", in.getName());

			script.run();

			// The script may replace "assembly" in the binding, and whatever it holds after the
			// run is what gets propagated.
			getOutputTerminal("out").propagate((MbMessageAssembly) b.getVariable("assembly"));

		} catch (MbException ex) {
			log.warn(ex.getMessage(), ex);
			UtilMQ.propagateFailure(this, ex.getMessage(), ex, assembly, null);
		} catch (Throwable ex) {
			log.warn(ex.getMessage(), ex);
			UtilMQ.propagateFailure(this, ex.getMessage(), ex, assembly, null);
		}
	}
}
