/*
 * Decodes a raw, base64-encoded payload carried in the incoming broker message, using a codex
 * chosen by the message's type field, and sends the decoded fields on to the "out" terminal. Each
 * evaluate call first runs initConfig, which reloads configuration only when it has changed.
 * Before any reload, initConfig checks a signed license file, and that check gates all
 * configuration. A static lock serialises reloads across every instance of the node. When no codex
 * matches or decoding fails, the original message is passed through unchanged, and exceptions are
 * routed to the "failure" terminal.
 */
package id.co.zenlabex.mbplugin;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbInputTerminal;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbNode;
import com.ibm.broker.plugin.MbNodeInterface;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.ConfigFactory;
import id.co.zenlabex.config.LicenseException;
import id.co.zenlabex.config.Stopwatch;
import id.co.zenlabex.config.Util;
import id.co.zenlabex.config.UtilMQ;
import id.co.zenlabex.config.db.DBPool;
import id.co.zenlabex.mbplugin.codex.Codex;
import id.co.zenlabex.mbplugin.codex.CodexContext;
import id.co.zenlabex.mbplugin.codex.CodexFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Decodes the raw message payload with the codex selected by the message type
 * and propagates the decoded fields.
 */
public class ParserNode extends MbNode implements MbNodeInterface {
	/**
	 * Cleared once a license check fails, after which this node never reloads its configuration
	 * again.
	 */
	boolean validLicense = true;

	/**
	 * Static, so reloads from all node instances are serialised on one lock.
	 */
	private static final Lock configLock = new ReentrantLock();
	protected boolean logf = true;
	protected Logger log = Logger.getLogger(this.getClass());
	protected Logger logce = Logger.getLogger(this.getClass().getName() + ".ignoreCodexError");
	protected Config config;
	protected String configStr;
	protected CodexFactory codexFactory;
	protected boolean ignoreCodexError;
	/**
	 * Timestamp of the configuration last loaded; 0 forces a load once a configuration reports a
	 * positive timestamp.
	 */
	protected long timestamp;

	int systemDelay = 2000;
	int configLockDelay = 1000 * 5 * 60;

	public ParserNode() throws MbException {
		createInputTerminal("in");
		createOutputTerminal("out");
		createOutputTerminal("failure");
	}

	public static String getNodeName() {
		return "ZenlabexParserNode";
	}

	public String getConfig() {
		return configStr;
	}

	public void setConfig(String config) {
		this.configStr = config;
	}

	public void onInitialize() {
		log = LoggerNode.getLogger(this, null);
		timestamp = 0;
		LoggerNode.initNode(this);
		initConfig();
	}

	public void onDelete() {
		DBPool.clean();
		LoggerNode.deleteNode(this);
	}

	public void initConfig() {
		try {
			// Renames the logger after the flow and node only once, the first time the flow name
			// is available.
			if (logf && getMessageFlow().getName() != null) {
				log = Logger.getLogger("ParserNode." + Util.normid(getMessageFlow().getName()) + "." + Util.normid(getName()));
				logf = false;
			}

			// If the lock is not obtained within configLockDelay, the reload is skipped silently
			// and the old configuration stays in use.
			if (configLock.tryLock(configLockDelay, TimeUnit.MILLISECONDS)) {
				try {
					systemDelay = Util.getPropertyInt("systemDelay", Util.getPropertyInt("systemDelay", 2000));
					configLockDelay = Util.getPropertyInt("configLockDelay", Util.getPropertyInt("configLockDelay", 1000 * 5 * 60));

					// Reloads only when there is no configuration yet, when its timestamp is -1,
					// or when it is newer than the one last loaded.
					if (validLicense && configStr != null && (config == null || config.getTimestamp() == -1 || timestamp < config.getTimestamp())) {
						if (log.isDebugEnabled())
							log.debug("RELOAD CONFIG [" + getBroker().getName() + ":" + getMessageFlow().getName() + ":" + getNodeName() + "] " + (config != null ? config.getTimestamp() : "NULL"));

						try {
							File dir = Util.path;
							File licences[] = dir.listFiles(new FilenameFilter() {
								public boolean accept(File dir, String name) {
									return name.startsWith("id.co.zenlabex.") && name.endsWith(".license");
								}
							});
							// Exactly one matching license file must exist in Util.path; none or
							// several both fail.
							if (licences == null || licences.length != 1) {
								throw new LicenseException();
							}
							byte[] licenseCrypt = new byte[5 * 64];
							String line1 = null;
							try {
								String line;
								StringBuffer buf = new StringBuffer();
								// The signed text starts with two fixed header lines, the second
								// being the license file name, followed by every body line up to
								// the signature marker.
								buf.append("licensing@company.example\n");
								buf.append(licences[0].getName()).append('\n');
								boolean found = true;
								BufferedReader sr = null;
								Date licvaliduntil = null;
								try {
									sr = new BufferedReader(new InputStreamReader(new FileInputStream(licences[0])));
									while (found && (line = sr.readLine()) != null) {
										String tline = line.trim();
										if (line1 == null) {
											line1 = tline;
										}
										// An unparseable expiry date is ignored, so the license is
										// then treated as having no expiry.
										if (tline.startsWith("LICENSE VALID UNTIL ")) {
											try {
												licvaliduntil = new SimpleDateFormat("dd/MM/yyyy").parse(tline.substring(20).trim());
											} catch (Exception ex) {
											}
										}
										// Passes only if at least one listed IP appears in the
										// interface description as "[HOST-ADDR:ip]"; otherwise the
										// license is rejected.
										if (tline.startsWith("LICENSE VALID IP ")) {
											String ips[] = tline.substring(17).trim().split("\\s+");
											boolean valid = true;
											String ntwi = Util.getNetworkInterface();
											for (String ip : ips) {
												if (valid) {
													if (ntwi.indexOf("[HOST-ADDR:" + ip + "]") >= 0) {
														valid = false;
													}
												}
											}
											if (valid) {
												throw new LicenseException("Invalid [" + tline + "]");
											}
										}
										// Same rule as the IP line, matched against
										// "[HW-ADDR:mac]" entries.
										if (tline.startsWith("LICENSE VALID MAC ")) {
											String ips[] = tline.substring(18).trim().split("\\s+");
											boolean valid = true;
											String ntwi = Util.getNetworkInterface();
											for (String ip : ips) {
												if (valid) {
													if (ntwi.indexOf("[HW-ADDR:" + ip + "]") >= 0) {
														valid = false;
													}
												}
											}
											if (valid) {
												throw new LicenseException("Invalid [" + tline + "]");
											}
										}
										// The marker line is excluded from the signed data, and
										// clearing found ends this loop so the remaining lines are
										// read as the signature.
										if (tline.startsWith("==============") && tline.endsWith("==============") && tline.indexOf(" BEGIN SIGN ") > 0) {
											found = false;
											continue;
										}
										buf.append(line).append('\n');
									}
									if (licvaliduntil != null && licvaliduntil.before(new Date())) {
										throw new LicenseException("Obsolete");
									}

									byte[] data = buf.toString().getBytes("UTF-8");
									buf.setLength(0);
									while ((line = sr.readLine()) != null) {
										buf.append(line).append('\n');
									}
									// Everything after the marker is the base64 signature, which
									// must decode to exactly 320 bytes.
									byte[] licenseDecoded = Util.base64Decode(buf.toString());
									byte[] part;
									MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
									MessageDigest md5 = MessageDigest.getInstance("MD5");

									// Build the expected signature from rotated, repeatedly hashed copies of the license body
									for (int ix = 0; ix < 20; ix++) {
										sha1.update(Util.crix);
										byte[] data2 = new byte[data.length];
										int ix2 = (ix * 5) % (data.length / 2);
										for (int i = ix2, j = 0; i < data.length; i++, j++) {
											data2[j] = data[i];
										}
										for (int i = 0, j = data2.length - ix2; j < data.length; i++, j++) {
											data2[j] = data[i];
										}
										for (int n = 0; n < 5; n++) {
											data2 = sha1.digest(data2);
											sha1.reset();
											data2 = md5.digest(data2);
											md5.reset();
										}

										part = data2;
										for (int i = 0, j = ix * 16; i < part.length && j < licenseCrypt.length; i++, j++) {
											licenseCrypt[j] = part[i];
										}
									}

									if (licenseDecoded.length != licenseCrypt.length) {
										throw new LicenseException();
									}
									for (int i = 0; i < licenseDecoded.length; i++) {
										if (licenseDecoded[i] != licenseCrypt[i]) {
											throw new LicenseException();
										}
									}
								} finally {
									try {
										sr.close();
									} catch (Exception ex) {
									}
								}
							} catch (LicenseException ex) {
								throw ex;
							} catch (Throwable ex) {
								throw new LicenseException();
							}
							if (LoggerNode.liclog.isTraceEnabled()) {
								log.info("LICENSE " + line1 + "\n" + Util.getLocationTrace());
							} else {
								LoggerNode.liclog.info(line1);
							}
						} catch (Exception ex) {
							// Any license failure disables reloading permanently; the outer catch
							// only logs it.
							validLicense = false;
							throw ex;
						}

						log.info("Parse config [" + configStr + "]");
						String cfgstr = configStr;
						log.info("Parse config [" + cfgstr + "]");
						// A config string of the form "abc##p1" loads "abc" and then selects the
						// parser element whose id is "p1".
						int ix = cfgstr.indexOf("##");
						String gid = null;
						if (ix >= 0) {
							gid = cfgstr.substring(ix + 2);
							cfgstr = cfgstr.substring(0, ix);
						}

						config = ConfigFactory.getConfig(this, cfgstr);
						if (config != null) {
							if (gid != null) {
								config = config.getConfig("parser[@id = '" + gid + "']");
								if (config == null) {
									throw new RuntimeException("Parser with gid '" + gid + "' not found.");
								}
							}
							codexFactory = new CodexFactory(this, config);
							ignoreCodexError = config.getBooleanValue("param[@id = 'ignoreCodexError']", false);
						}
						timestamp = config.getTimestamp();
					}
				} finally {
					configLock.unlock();
				}
			}
		} catch (Throwable ex) {
			// Errors are only logged, so evaluate continues with whatever codexFactory was loaded
			// before.
			log.warn(ex.getMessage(), ex);
		}
	}

	public void evaluate(MbMessageAssembly assembly, MbInputTerminal in) throws MbException {
		log = LoggerNode.getLogger(this, assembly);
		try {
			initConfig();
			LoggerNode.tlog(this, "evaluate");

			Stopwatch st = Stopwatch.isDisabled() ? Stopwatch.disabled() : Stopwatch.start("ParserNode.${1}.${2}.GetCodex", new Object[] { getMessageFlow().getName(), getName() });

			MbMessage message = assembly.getMessage();

			// The type is read from the last child of the last child of the message root, which
			// holds the fields "type", "raw" and others.
			String type = message.getRootElement().getLastChild().getLastChild().getFirstElementByPath("type").getValueAsString();
			Codex codex = codexFactory.codex(type);
			// Fall back to wildcard types, dropping trailing segments one by one
			String fields[] = type.split("\\.");
			StringBuffer buf = new StringBuffer();
			for (int i = fields.length - 1; i >= 0 && codex == null; i--) {
				buf.setLength(0);
				for (int j = 0; j < i; j++) {
					if (buf.length() > 0) buf.append('.');
					buf.append(fields[j]);
				}
				if (buf.length() > 0) buf.append('.');
				buf.append('*');
				codex = codexFactory.codex(buf.toString());
			}

			st.stop();

			if (log.isDebugEnabled()) {
				log.debug("PARSER TYPE VALUE [" + type + "]  CODEX [" + codex + "]");
			}

			if (codex != null) {
				st = Stopwatch.isDisabled() ? Stopwatch.disabled() : Stopwatch.start("ParserNode.${1}.${2}.GetRaw", new Object[] { getMessageFlow().getName(), getName() });

				String raw = UtilMQ.getStringValue(message.getRootElement().getLastChild().getLastChild().getFirstElementByPath("raw"));
				byte[] data = Util.base64Decode(raw);
				Map<String, Object> param = new LinkedHashMap<String, Object>();
				MbElement dcmh = message.getRootElement().getLastChild().getLastChild();
				// Every sibling except "body" and unnamed elements is passed to the codex as an
				// input parameter under the key "!" plus the element name; the codex adds its
				// decoded fields to the same map.
				for (MbElement el = dcmh.getFirstChild(); el != null; el = el.getNextSibling()) {
					String nm = el.getName();
					if ("body".equals(nm) || nm == null) {
						continue;
					}
					param.put("!" + nm, el.getValue());
				}

				st.stop();
				st = Stopwatch.isDisabled() ? Stopwatch.disabled() : Stopwatch.start("ParserNode.${1}.${2}.Decode", new Object[] { getMessageFlow().getName(), getName() });

				boolean ok = false;
				try {
					ok = codex.decode(new CodexContext(), param, ByteBuffer.wrap(data));
				} catch (Exception ex) {
					// With ignoreCodexError set, a codex exception is logged and ok stays false,
					// so the original message passes through unchanged.
					if (!ignoreCodexError) {
						throw new Exception("Codex error '" + codex.getFullName() + "' " + ex.getMessage(), ex);
					} else {
						logce.debug("Unable to decode message with '" + type + "' [" + Util.dumpBean(data) + "] " + ex.getMessage(), ex);
					}
				}

				st.stop();

				if (ok) {
					// The decoded map is written into a copy of the input message, which is
					// cleared after propagation even if propagation throws.
					MbMessage outMessage = new MbMessage(message);
					try {
						MbMessageAssembly outAssembly = new MbMessageAssembly(assembly, outMessage);

						st = Stopwatch.isDisabled() ? Stopwatch.disabled() : Stopwatch.start("ParserNode.${1}.${2}.convertMap2Mb", new Object[] { getMessageFlow().getName(), getName() });

						UtilMQ.convertMap2Mb(param, outMessage);

						st.stop();
						getOutputTerminal("out").propagate(outAssembly);
					} finally {
						outMessage.clearMessage();
					}
					return;
				} else {
					log.info("Unable to decode message with '" + type + "' [" + Util.dumpBean(data) + "]");
				}
			}

			// Reached when no codex matches or decoding returns false; the input assembly goes to
			// "out" untouched.
			getOutputTerminal("out").propagate(assembly);
		} catch (MbException ex) {
			log.warn(ex.getMessage(), ex);
			// Both branches route the error message and exception to the failure terminal instead
			// of rethrowing it to the broker.
			UtilMQ.propagateFailure(this, ex.getMessage(), ex, assembly, null);
		} catch (Throwable ex) {
			log.warn(ex.getMessage(), ex);
			UtilMQ.propagateFailure(this, ex.getMessage(), ex, assembly, null);
		}
	}

}
