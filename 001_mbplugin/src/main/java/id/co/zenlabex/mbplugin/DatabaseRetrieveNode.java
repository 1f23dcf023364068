/*
 * A message-flow node for the broker plugin API that runs one configured SQL query per message and
 * appends the rows under a LocalEnvironment path, or, in two special query modes, encrypts or
 * decrypts a field in place. initConfig loads the JDBC settings and named queries from an external
 * config, checks a license file once per JVM to build the shared key in Util.cryptKey, and
 * decrypts the stored password with that key. evaluate reloads the config if needed and resolves
 * Groovy expressions and ?{name} placeholders into a prepared statement. It then runs the
 * statement on a RunMe worker thread bounded by the configured timeout. Results go to "out"; any
 * error goes through UtilMQ.propagateFailure.
 */
package id.co.zenlabex.mbplugin;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbInputTerminal;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbNode;
import com.ibm.broker.plugin.MbNodeInterface;

import groovy.lang.Binding;
import groovy.lang.GString;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.ConfigFactory;
import id.co.zenlabex.config.GShell;
import id.co.zenlabex.config.GroovyValue;
import id.co.zenlabex.config.LicenseException;
import id.co.zenlabex.config.Util;
import id.co.zenlabex.config.UtilMQ;
import id.co.zenlabex.config.db.DBPool;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.engines.RijndaelEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * A node instance holds the config it last loaded and reuses it across messages until the config's
 * timestamp moves past the local one.
 */
public class DatabaseRetrieveNode extends MbNode implements MbNodeInterface {
	Logger log = Logger.getLogger(getClass());
	/**
	 * Static, so every instance of this node in the JVM shares one lock; config loads are
	 * serialized, and each waits at most configLockDelay ms before giving up.
	 */
	final static Lock configLock = new ReentrantLock();
	Config config;
	String configStr;
	/**
	 * Timestamp of the config last applied; 0 after onInitialize, so any config with a positive
	 * timestamp is loaded on first use.
	 */
	long timestamp;
	String jdbcClass;
	String jdbcURL;
	String jdbcUser;
	String jdbcPass;
	String jdbcSchema;
	String query;
	Map<String, String> queryCache = new HashMap<String, String>();
	String path;
	String destination;
	/**
	 * Milliseconds evaluate waits for the query thread, from the "timeout" param with a default of
	 * 60000.
	 */
	int timeout;
	int systemDelay = 2000;
	/**
	 * Milliseconds initConfig waits for configLock; reread from properties on each successful
	 * load.
	 */
	int configLockDelay = 300000;

	/**
	 * Only "out" and "failure" are created here; evaluate writes to "out" and hands errors to
	 * UtilMQ.propagateFailure.
	 */
	public DatabaseRetrieveNode() throws MbException {
		createInputTerminal("in");
		createOutputTerminal("out");
		createOutputTerminal("failure");
	}

	public String getConfig() {
		return configStr;
	}

	/**
	 * Expected form is "source" or "source##dbId"; initConfig splits it at the first "##".
	 */
	public void setConfig(String config) {
		configStr = config;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Loads settings when there is a config string and the loaded config is missing, marked -1, or
	 * newer than the local timestamp. Every exception, including license and password errors, is
	 * only logged, so evaluate goes on with whatever fields are already set.
	 */
	public void initConfig() {
		try {
			// If the lock is not acquired within configLockDelay, this whole reload is skipped
			// without any log line.
			if (configLock.tryLock(configLockDelay, TimeUnit.MILLISECONDS)) {
				try {
					systemDelay = Util.getPropertyInt("systemDelay", Util.getPropertyInt("systemDelay", 2000));
					configLockDelay = Util.getPropertyInt("configLockDelay", Util.getPropertyInt("configLockDelay", 300000));
					// A timestamp of -1 forces a reload on every call; otherwise a reload happens
					// only when the config changed after the last one applied.
					if (configStr != null && (config == null || config.getTimestamp() == -1 || timestamp < config.getTimestamp())) {
						if (log.isDebugEnabled()) {
							log.debug("RELOAD CONFIG [" + getBroker().getName() + ":" + getMessageFlow().getName() + ":" + getNodeName() + "] " + (config != null ? config.getTimestamp() : "NULL"));
						}
						log.info("Parse config " + configStr);
						String cs;
						String csid;
						// For example "app.xml##main" gives cs "app.xml" and csid "main",
						// selecting db[@id = 'main']; with no "##", the first db element is used.
						int ix = configStr.indexOf("##");
						if (ix >= 0) {
							cs = configStr.substring(0, ix);
							csid = configStr.substring(ix + 2);
						} else {
							cs = configStr;
							csid = null;
						}
						config = ConfigFactory.getConfig(this, cs);
						if (config != null) {
							// From here on, config refers to the selected db element, not the
							// whole loaded document.
							config = config.getConfig(csid != null ? "db[@id = '" + csid + "']" : "db");
							jdbcClass = config.getStringValue("param[@id = 'driver']");
							jdbcURL = config.getStringValue("param[@id = 'url']");
							jdbcUser = config.getStringValue("param[@id = 'username']");
							jdbcSchema = config.getStringValue("param[@id = 'schema']");
							jdbcPass = config.getStringValue("param[@id = 'password']");
							timeout = config.getIntegerValue("param[@id = 'timeout']", 60000);
							queryCache.clear();
							for (Iterator<Config> icfg = config.getList("/*/dbquery").iterator(); icfg.hasNext();) {
								Config dbquery = icfg.next();
								queryCache.put(dbquery.getStringValue("@id"), dbquery.getStringValue("."));
							}
							// Loads the driver class, so a wrong driver name fails the reload here
							// before any password handling.
							Class.forName(jdbcClass);
							// The IV is built at runtime from this table; the encrypt mode in
							// evaluate builds it the same way, and both must match for stored
							// passwords to decrypt.
							byte[] iv = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
							for (int i = 0, ic = iv.length; i < ic; i++) {
								iv[i] ^= 27;
							}
							// The key is static and shared, so the license is verified only once
							// per JVM; if no single license file is found it stays null, and the
							// password steps below then fail.
							if (Util.cryptKey == null) {
								File dir = Util.path;
								File[] licenseFiles = dir.listFiles(new FilenameFilter() {
									@Override
									public boolean accept(File dir, String name) {
										return name.startsWith("id.co.zenlabex.") && name.endsWith(".license");
									}
								});
								// Zero or several matching files skip the license step entirely
								// instead of raising an error.
								if (licenseFiles != null && licenseFiles.length == 1) {
									byte[] b;
									byte[] expected = new byte[320];
									String licenseTitle = null;
									try {
										StringBuffer sb = new StringBuffer();
										// The signed text starts with two fixed header lines, the
										// second being the file name, so renaming the license file
										// changes the expected signature.
										sb.append("license@vendor.example").append('\n');
										sb.append(licenseFiles[0].getName()).append('\n');
										BufferedReader reader = null;
										try {
											reader = new BufferedReader(new InputStreamReader(new FileInputStream(licenseFiles[0])));
											Date validLicenseDate = null;
											boolean reading = true;
											String line;
											// The first trimmed line is the license title, which
											// later becomes the key password; reading stops at the
											// BEGIN SIGN marker, which is left out of the signed
											// text.
											while (reading && (line = reader.readLine()) != null) {
												String s = line.trim();
												if (licenseTitle == null) {
													licenseTitle = s;
												}
												// An unparsable date is ignored, leaving no expiry
												// check.
												if (s.startsWith("LICENSE VALID UNTIL "))
													try {
														validLicenseDate = new SimpleDateFormat("dd/MM/yyyy").parse(s.substring("LICENSE VALID UNTIL ".length()).trim());
													} catch (Exception ex) {
													}
												// Passes if any one of the listed addresses appears
												// as a [HOST-ADDR:...] entry in
												// Util.getNetworkInterface(); otherwise loading
												// stops with LicenseException.
												if (s.startsWith("LICENSE VALID IP ")) {
													String[] ips = s.substring("LICENSE VALID IP ".length()).trim().split("\\s+");
													boolean notFound = true;
													String interfaces = Util.getNetworkInterface();
													for (int ii = 0, ic = ips.length; ii < ic && notFound; ii++) {
														if (interfaces.indexOf("[HOST-ADDR:" + ips[ii] + "]") >= 0)
															notFound = false;
													}
													if (notFound) {
														throw new LicenseException("Invalid [" + s + "]");
													}
												}
												// Same test as the IP line, but against
												// [HW-ADDR:...] entries.
												if (s.startsWith("LICENSE VALID MAC ")) {
													String[] ips = s.substring("LICENSE VALID MAC ".length()).trim().split("\\s+");
													boolean notFound = true;
													String interfaces = Util.getNetworkInterface();
													for (int ii = 0, ic = ips.length; ii < ic && notFound; ii++) {
														if (interfaces.indexOf("[HW-ADDR:" + ips[ii] + "]") >= 0)
															notFound = false;
													}
													if (notFound) {
														throw new LicenseException("Invalid [" + s + "]");
													}
												}
												if (s.startsWith("==============") && s.endsWith("==============") && s.indexOf(" BEGIN SIGN ") > 0) {
													reading = false;
												} else {
													sb.append(line).append('\n');
												}
											}
											// The date check runs only after the whole signed part
											// has been read, so an IP or MAC mismatch is reported
											// first.
											if (validLicenseDate != null && validLicenseDate.before(new Date()))
												throw new LicenseException("Obsolete");
											// The signed text is taken as UTF-8 bytes; everything
											// after the marker line is joined and base64-decoded
											// as the signature.
											byte[] licenseText = sb.toString().getBytes("UTF-8");
											sb.setLength(0);
											while ((line = reader.readLine()) != null) {
												sb.append(line).append('\n');
											}
											b = Util.base64Decode(sb.toString());
											// Derive the expected signature from the license text
											MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
											MessageDigest md5 = MessageDigest.getInstance("MD5");
											// 20 rounds of 16 bytes each fill all 320 bytes of
											// expected.
											for (int ti = 0, ic = 20; ti < ic; ti++) {
												sha1.update(Util.crix);
												byte[] bti = new byte[licenseText.length];
												// The text is rotated left by ix1 bytes; for a
												// 100-byte text and ti = 3, ix1 = 15 % 50 = 15, so
												// bti holds text[15..99] followed by text[0..14].
												int ix1 = (ti * 5) % (licenseText.length / 2);
												for (int to = 0, ix2 = ix1, ic2 = licenseText.length; ix2 < ic2; ix2++, to++)
													bti[to] = licenseText[ix2];
												for (int to = 0, ix2 = bti.length - ix1, ic2 = licenseText.length; ix2 < ic2; ix2++, to++)
													bti[ix2] = licenseText[to];
												// Util.crix is fed to SHA-1 only before the first
												// digest of each round; after five SHA-1 then MD5
												// passes, bti ends as 16 MD5 bytes.
												for (int k = 0; k < 5; k++) {
													bti = sha1.digest(bti);
													sha1.reset();
													bti = md5.digest(bti);
													md5.reset();
												}
												// Round ti fills expected[ti*16 .. ti*16+15].
												for (int to = ti * 16, from = 0, ic2 = bti.length, tc = expected.length; from < ic2 && to < tc; to++, from++)
													expected[to] = bti[from];
											}
										} finally {
											try {
												reader.close();
											} catch (Exception ex) {
											}
										}
									} catch (LicenseException ex) {
										throw ex;
									} catch (Throwable ex) {
										throw new LicenseException();
									}
									// The decoded signature must equal all 320 expected bytes
									// exactly; any difference stops the key from being built.
									if (b.length != expected.length)
										throw new LicenseException();
									for (int i = 0, ic = b.length; i < ic; i++) {
										if (b[i] != expected[i]) {
											throw new LicenseException();
										}
									}
									if (LoggerNode.liclog.isTraceEnabled()) {
										LoggerNode.liclog.trace("LICENSE " + licenseTitle + "\n" + Util.getLocationTrace());
									} else {
										LoggerNode.liclog.info(licenseTitle);
									}
									// The key comes only from the license title (PBKDF2-HMAC-SHA1,
									// 1000 iterations, 128 bits), with the runtime IV used as
									// salt.
									PBEKeySpec password = new PBEKeySpec(licenseTitle.toCharArray(), iv, 1000, 128);
									SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
									PBEKey pkey = (PBEKey) factory.generateSecret(password);
									Util.cryptKey = new SecretKeySpec(pkey.getEncoded(), "AES");
								}
							}
							// With an "xpath:" user, credentials come from each message, so the
							// configured password is not decrypted.
							if (!jdbcUser.startsWith("xpath:")) {
								try {
									// Decrypt
									Cipher dcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
									dcipher.init(Cipher.DECRYPT_MODE, Util.cryptKey, new IvParameterSpec(iv));
									// The stored password must decrypt to "user|password" for the
									// configured user; a different user name or a wrong key counts
									// as invalid.
									String xp = Util.getString(dcipher.doFinal(Util.base64Decode(jdbcPass)));
									if (!xp.startsWith(jdbcUser + "|"))
										throw new Exception("Invalid password.");
									jdbcPass = xp.substring((jdbcUser + "|").length());
								} catch (Exception ex) {
									// Encrypt
									Cipher ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
									ecipher.init(Cipher.ENCRYPT_MODE, Util.cryptKey, new IvParameterSpec(iv));
									String et = Util.base64Encode(ecipher.doFinal((jdbcUser + "|" + jdbcPass).getBytes()));
									throw new Exception("Your password should be '" + et + "'");
								}
							}
							// Upper-cased because it replaces ${schema} in query text.
							jdbcSchema = jdbcSchema != null ? jdbcSchema.toUpperCase() : null;
						}
						// Set only at the end, so a failure earlier in this block leaves the old
						// timestamp and forces another reload next time.
						timestamp = config.getTimestamp();
					}
				} finally {
					configLock.unlock();
				}
			}
		} catch (Exception ex) {
			log.warn(ex.getMessage(), ex);
		}
	}

	public static String getNodeName() {
		return "ZenlabexDatabaseRetrieveNode";
	}

	/**
	 * Resets timestamp so the first initConfig always loads the config.
	 */
	public void onInitialize() {
		log = LoggerNode.getLogger(this, null);
		timestamp = 0;
		LoggerNode.initNode(this);
		initConfig();
	}

	/**
	 * Clears the shared connection pool and removes this node's logger registration.
	 */
	public void onDelete() {
		DBPool.clean();
		LoggerNode.deleteNode(this);
	}

	/**
	 * Called from Groovy query expressions, where "xpath(" is rewritten to "ctx.xpath(msg,";
	 * accepts a wrapped or raw MbElement. Returns the first node of a node-set, an element's
	 * string value, or the toString of a scalar result, and null for an empty set.
	 */
	public String xpath(Object obj, String path) throws MbException {
		Object o = obj instanceof UtilMQ.MbElementWrap ? ((UtilMQ.MbElementWrap) obj).mb().evaluateXPath(path) : ((MbElement) obj).evaluateXPath(path);
		if (o instanceof Collection) {
			Iterator i = ((Collection) o).iterator();
			if (i.hasNext())
				o = i.next();
			else
				o = null;
		}
		return o instanceof MbElement ? ((MbElement) o).getValueAsString() : (o != null ? o.toString() : null);
	}

	/**
	 * The query property picks the mode: "encrypt" and "decrypt.net" transform a field of a copied
	 * message, and anything else is SQL. initConfig runs first on every message so config changes
	 * are picked up.
	 */
	public void evaluate(final MbMessageAssembly assembly, MbInputTerminal in) throws MbException {
		log = LoggerNode.getLogger(this, assembly);
		Connection conn = null;
		try {
			initConfig();
			// Encrypt mode needs Util.cryptKey, which only a successful license load sets.
			if ("encrypt".equals(query)) {
				MbMessage nmsg = new MbMessage(assembly.getMessage());
				try {
					MbMessageAssembly nassembly = new MbMessageAssembly(assembly, nmsg);

					// path must point to an element with "username" and "password" children; the
					// password value is replaced by base64 of encrypted "username|password", the
					// form initConfig decrypts.
					MbElement target = nmsg.getRootElement().getLastChild().getFirstElementByPath(path);
					String user = target.getFirstElementByPath("username").getValueAsString();
					MbElement passwordElement = target.getFirstElementByPath("password");
					String plainPassword = passwordElement.getValueAsString();
					log.info("ENCRYPT [" + user + "]  [*****]");
					byte[] iv = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
					for (int i = 0, ic = iv.length; i < ic; i++) {
						iv[i] ^= 27;
					}
					Cipher ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					ecipher.init(Cipher.ENCRYPT_MODE, Util.cryptKey, new IvParameterSpec(iv));
					String et = Util.base64Encode(ecipher.doFinal((user + "|" + plainPassword).getBytes()));
					passwordElement.setValue(et);

					getOutputTerminal("out").propagate(nassembly);
				} finally {
					// The copy is cleared after propagation returns; the return then skips the
					// final propagate of the original assembly.
					nmsg.clearMessage();
				}
				return;
			} else if ("decrypt.net".equals(query)) {
				MbMessage nmsg = new MbMessage(assembly.getMessage());
				MbMessageAssembly nassembly = new MbMessageAssembly(assembly, nmsg);
				try {
					MbElement target = nmsg.getRootElement().getLastChild().getFirstElementByPath(path);

					byte[] pwd = Util.getBytes(assembly.getLocalEnvironment().getRootElement().getFirstElementByPath("decrypt/phrase").getValueAsString());
					byte[] salt = Util.getBytes(assembly.getLocalEnvironment().getRootElement().getFirstElementByPath("decrypt/salt").getValueAsString());
					byte[] cipherStr = Util.base64Decode(target.getValueAsString());
					byte[] iv = Util.getBytes(assembly.getLocalEnvironment().getRootElement().getFirstElementByPath("decrypt/vector").getValueAsString());

					if (log.isTraceEnabled()) {
						log.trace("PHRASE [*****]");
						log.trace("SALT [" + Util.getString(salt) + "]");
						log.trace("TEXT-STR [" + target.getValueAsString() + "]");
						log.trace("TEXT-STR [" + Util.dumpBean(cipherStr) + "]");
						log.trace("IV [" + Util.getString(iv) + "]");
					}

					final PBEParametersGenerator generator = new PKCS5S2ParametersGenerator();
					// PKCS#5 v2 key derivation with 2 iterations, giving a 256-bit key.
					generator.init(pwd, salt, 2);

					final CipherParameters param = new ParametersWithIV(generator.generateDerivedParameters(256), iv);

					final RijndaelEngine engine = new RijndaelEngine();
					// Rijndael with its default 128-bit block in CBC mode with padding; doFinal
					// strips the padding, and len is the real plaintext length.
					final BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine));
					cipher.init(false, param);
					byte[] out = new byte[cipher.getOutputSize(cipherStr.length)];
					int len = cipher.processBytes(cipherStr, 0, cipherStr.length, out, 0);
					len += cipher.doFinal(out, len);

					// Only the first len bytes are used; out may be longer because getOutputSize
					// allows for padding.
					target.setValue(Util.getString(out, 0, len));

					getOutputTerminal("out").propagate(nassembly);
				} finally {
					nmsg.clearMessage();
				}
				return;
			}

			// Locals, so per-message credentials never overwrite the configured fields.
			String user = jdbcUser;
			String password = jdbcPass;
			// The user value after "xpath:" is a path in the message body, and the password value
			// is then used as a path in the same way; a missing element gives null.
			if (user.startsWith("xpath:")) {
				MbElement elem = assembly.getMessage().getRootElement().getLastChild().getFirstElementByPath(user.substring("xpath:".length()));
				user = elem != null ? elem.getValueAsString() : null;
				elem = assembly.getMessage().getRootElement().getLastChild().getFirstElementByPath(password);
				password = elem != null ? elem.getValueAsString() : null;
			}

			String query = this.query;
			Object[] values = null;
			// "id:" means the rest is a Groovy expression that yields the key of a dbquery in
			// queryCache, not the SQL itself.
			if (query.startsWith("id:")) {
				// The mapping script text is cached on the config loader so later messages skip
				// the lookup.
				String mappingScript = (String) config.getLoader().getParam("/*/attribute[@id = 'mapping-script']");
				if (mappingScript == null) {
					config.getLoader().setParam("/*/attribute[@id = 'mapping-script']", mappingScript = config.getStringValue("/*/attribute[@id = 'mapping-script']", ""));
				}
				// Scripts see ctx (this node), msg (message body), head (message root) and local
				// (LocalEnvironment root).
				GroovyValue queryGV = GroovyValue.init(config.getLoader().getGCL(), this, mappingScript, query.substring("id:".length()).replaceAll("xpath\\s*\\(", "ctx.xpath(msg,"), new String[] { "ctx", "msg", "head", "local" });
				String qid = queryGV.evalString(this, Util.proxyMe(assembly.getMessage().getRootElement().getLastChild()), Util.proxyMe(assembly.getMessage().getRootElement()), Util
						.proxyMe(assembly.getLocalEnvironment().getRootElement()));
				// An unknown id is an error here, not an empty result.
				if (!queryCache.containsKey(qid))
					throw new Exception("Query with id [" + qid + "] from [" + query + "] not found.");
				query = queryCache.get(qid);
				if (log.isDebugEnabled())
					log.debug("QUERY [" + query + "]");
				// ${schema} is replaced by plain text before any Groovy evaluation.
				query = query.replaceAll("\\$\\{schema\\}", jdbcSchema);
				// Remaining ${...} are evaluated as a Groovy GString with msg and lenv bound, so
				// their values can be bound as parameters.
				if (query.indexOf("${") >= 0) {
					Binding binding = new Binding();
					binding.setVariable("msg", assembly.getMessage().getRootElement().getLastChild());
					binding.setVariable("lenv", assembly.getLocalEnvironment().getRootElement());
					GShell gshell = new GShell(binding);
					// The query sits inside a triple-quoted string, so it must not itself contain
					// three double quotes in a row.
					Object value = gshell.evaluate("def value = \"\"\"" + query + "\"\"\"; return value");
					gshell.clear();
					if (value instanceof GString) {
						// Each ${...} value becomes a ?{=n} parameter, bound below instead of pasted
						// into the SQL text; quotes written around it are dropped.
						String[] strings = ((GString) value).getStrings();
						values = ((GString) value).getValues();
						StringBuilder sb = new StringBuilder(strings[0]);
						for (int k = 0; k < values.length; k++) {
							// For "WHERE a = '${x}'", strings are ["WHERE a = '", "'"] and values
							// [x], so the result is "WHERE a = ?{=0}".
							boolean quoted = strings[k].endsWith("'") && strings[k + 1].startsWith("'");
							if (quoted)
								sb.setLength(sb.length() - 1);
							sb.append("?{=").append(k).append('}').append(quoted ? strings[k + 1].substring(1) : strings[k + 1]);
						}
						query = sb.toString();
					} else {
						// With no interpolation left, Groovy returns a plain String, used as is.
						query = value.toString();
					}
				}
			} else {
				// Unlike the "id:" branch, ${...} here is evaluated by GroovyValue into one
				// string, which becomes the SQL text itself, so values are not bound as
				// parameters.
				query = query.replaceAll("\\$\\{schema\\}", jdbcSchema);
				if (query.indexOf("${") >= 0) {
					String mappingScript = (String) config.getLoader().getParam("/*/attribute[@id = 'mapping-script']");
					if (mappingScript == null) {
						config.getLoader().setParam("/*/attribute[@id = 'mapping-script']", mappingScript = config.getStringValue("/*/attribute[@id = 'mapping-script']", ""));
					}
					GroovyValue queryGV = GroovyValue.init(config.getLoader().getGCL(), this, mappingScript, query.replaceAll("xpath\\s*\\(", "ctx.xpath(msg,"), new String[] { "ctx", "msg", "head", "local" });
					query = queryGV.evalString(this, Util.proxyMe(assembly.getMessage().getRootElement().getLastChild()), Util.proxyMe(assembly.getMessage().getRootElement()), Util
							.proxyMe(assembly.getLocalEnvironment().getRootElement()));
				}
			}
			// Turn each ?{name} into a ? placeholder and collect the parameter names
			List<String> params = new LinkedList<String>();
			// At most 100 placeholders are converted; any beyond that stay in the text as
			// "?{...}".
			for (int ix, retry = 100; (ix = query.indexOf("?{")) >= 0 && retry-- > 0;) {
				int iy = query.indexOf('}', ix);
				if (iy > ix) {
					// For "a = ?{id} AND b = ?{!hdr/x}" the query becomes "a = ? AND b = ?" and
					// params is ["id", "!hdr/x"], in order of appearance.
					params.add(query.substring(ix + 2, iy));
					query = query.substring(0, ix + 1) + query.substring(iy + 1);
				} else {
					// An unclosed "?{" takes the rest of the query as the name and cuts the query
					// after its "?".
					params.add(query.substring(ix + 2));
					query = query.substring(0, ix + 1);
				}
			}

			if (log.isTraceEnabled()) {
				log.trace("QUERY (" + user + "/*****) [" + query + "]");
			} else if (log.isDebugEnabled()) {
				log.debug("QUERY (" + user + "/*****) [" + query + "]");
			}

			MbElement msgElement = assembly.getMessage().getRootElement().getLastChild();
			MbElement target = msgElement.getFirstElementByPath(path);

			String[] qparam = new String[params.size()];
			int i = 0;
			for (Iterator<String> itr = params.iterator(); itr.hasNext(); i++) {
				String paramName = itr.next();
				MbElement paramElement;
				// "=n" names refer to GString values and apply only when a GString was produced; a
				// null value is bound as SQL NULL.
				if (values != null && paramName.startsWith("=")) {
					qparam[i] = Objects.toString(values[Integer.parseInt(paramName.substring(1))], null);
					continue;
				}
				// "LocalEnv:" reads from LocalEnvironment, "!" from the message body root, and any
				// other name from the element at path.
				if (paramName.startsWith("LocalEnv:")) {
					paramElement = assembly.getLocalEnvironment().getRootElement().getFirstElementByPath(paramName.substring("LocalEnv:".length()));
				} else if (paramName.startsWith("!")) {
					paramElement = msgElement.getFirstElementByPath(paramName.substring(1));
				} else {
					// Depends on path resolving; if target is null this throws and the message
					// goes to failure.
					paramElement = target.getFirstElementByPath(paramName);
				}
				// A missing element binds NULL instead of failing.
				qparam[i] = paramElement != null ? paramElement.getValueAsString() : null;
			}

			List<String[]> result = new LinkedList<String[]>();
			// RunMe fills result and ex on its own thread; evaluate reads them only after join.
			RunMe runMe = new RunMe(jdbcURL, user, password, query, qparam, result);
			Thread thread = new Thread(runMe);
			thread.start();
			// A timeout of 0 makes join wait with no limit.
			thread.join(timeout);
			// On timeout the worker is interrupted and its JDBC objects are closed from this
			// thread before failing the message.
			if (thread.isAlive()) {
				thread.interrupt();
				runMe.close();
				throw new RuntimeException("Process timeout.");
			}
			// Errors from the worker thread are rethrown here so they reach the failure path.
			if (runMe.ex != null)
				throw runMe.ex;

			Iterator<String[]> ritr = result.iterator();
			// RunMe adds nothing when there are no rows, so an empty query propagates the
			// unchanged message.
			if (!ritr.hasNext()) {
				getOutputTerminal("out").propagate(assembly);
				return;
			}
			// Row 0 is column names and row 1 column types; a header with no type row counts as
			// malformed.
			String[] cn = ritr.next();
			if (!ritr.hasNext())
				throw new Exception("Invalid result size");
			// skip the column type row
			ritr.next();

			MbElement e = assembly.getLocalEnvironment().getRootElement();
			// Every destination segment but the last is found or created under LocalEnvironment;
			// for "Result/Row" this makes or reuses Result.
			for (int idx = 0, ic = destination.split("/").length - 1; idx < ic; idx++) {
				MbElement t = e.getFirstElementByPath(destination.split("/")[idx]);
				if (t == null)
					t = e.createElementAsLastChild(MbElement.TYPE_NAME, destination.split("/")[idx], null);
				e = t;
			}
			// The last segment names one element per row, such as Row, with one name/value child
			// per column.
			String rn = destination.split("/")[destination.split("/").length - 1];
			while (ritr.hasNext()) {
				String[] val = ritr.next();
				// Rows are always appended, so an existing destination keeps its earlier entries.
				MbElement en = e.createElementAsLastChild(MbElement.TYPE_NAME, rn, null);
				for (int idx = 0, ic = val.length; idx < ic; idx++)
					en.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, cn[idx], val[idx]);
			}
		} catch (Throwable ex) {
			log.warn(ex.getMessage(), ex);
			// Every failure, including timeouts and errors from the database or Groovy, goes to
			// UtilMQ.propagateFailure with the original assembly; the return skips the normal
			// propagate.
			UtilMQ.propagateFailure(this, ex.getMessage(), ex, assembly, null);
			return;
		} finally {
			if (conn != null)
				try {
					conn.close();
				} catch (Exception ex) {
				}
		}
		// Reached only by the SQL path with rows; the LocalEnvironment additions travel with the
		// original assembly.
		getOutputTerminal("out").propagate(assembly);
	}

	/**
	 * Runs one query on a worker thread; conn, ps and rs are fields so evaluate can close them on
	 * timeout.
	 */
	class RunMe implements Runnable {
		String jdbcURL;
		String user;
		String password;
		String query;
		String[] qparam;
		Connection conn;
		PreparedStatement ps;
		ResultSet rs;
		/**
		 * Any failure during the query, left for evaluate to rethrow.
		 */
		Throwable ex;
		/**
		 * Filled only if there is at least one row: names, then types, then one String[] per row.
		 */
		List<String[]> result;

		public RunMe(String jdbcURL, String user, String password, String query, String[] qparam, List<String[]> result) {
			this.jdbcURL = jdbcURL;
			this.user = user;
			this.password = password;
			this.query = query;
			this.qparam = qparam;
			this.result = result;
		}

		/**
		 * Each close is attempted and its errors ignored; it can be called both by run and by
		 * evaluate on timeout.
		 */
		public void close() {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ex) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
				}
			}
		}

		public void run() {
			if (log.isTraceEnabled()) {
				log.trace("start get connection...(" + user + "/*****)");
			} else if (log.isDebugEnabled()) {
				log.debug("start get connection...(" + user + "/*****)");
			}
			try {
				// The driver class comes from the node's current config, read from the outer
				// instance when this line runs.
				conn = DBPool.getConnection(jdbcClass, jdbcURL, user, password);
				// Auto-commit is off, so even a read ends with an explicit commit or a rollback.
				conn.setAutoCommit(false);
				ps = conn.prepareStatement(query);
				for (int i = 0, ic = qparam.length; i < ic; i++)
					ps.setString(i + 1, qparam[i]);
				if (log.isDebugEnabled())
					log.debug("start execute query...");
				rs = ps.executeQuery();
				if (log.isDebugEnabled())
					log.debug("end execute query...");
				if (rs.next()) {
					ResultSetMetaData md = rs.getMetaData();
					int columnCount = md.getColumnCount();
					String[] cn = new String[columnCount];
					String[] ctype = new String[columnCount];
					Class<?>[] rsclass = new Class[columnCount];
					for (int i = 0; i < columnCount; i++) {
						cn[i] = md.getColumnName(i + 1);
						ctype[i] = md.getColumnTypeName(i + 1);
						// Column class names are loaded so Blob columns can be found; a class that
						// cannot be loaded fails the query.
						rsclass[i] = Class.forName(md.getColumnClassName(i + 1));
					}
					result.add(cn);
					result.add(ctype);
					if (log.isDebugEnabled()) {
						log.debug("FIELD NAME " + Util.dumpBean(cn));
						log.debug("FIELD TYPE " + Util.dumpBean(ctype));
					}
					do {
						String[] rowValues = new String[columnCount];
						for (int i = 0; i < columnCount; i++) {
							if (Blob.class.isAssignableFrom(rsclass[i])) {
								InputStream blobStream = null;
								try {
									blobStream = rs.getBlob(i + 1).getBinaryStream();
									ByteArrayOutputStream bout = new ByteArrayOutputStream();
									Util.pump(blobStream, bout);
									// Blob content is read fully into memory and stored as base64
									// text.
									rowValues[i] = Util.base64Encode(bout.toByteArray());
								} finally {
									try {
										blobStream.close();
									} catch (Exception ex) {
									}
								}
							} else {
								rowValues[i] = rs.getString(i + 1);
							}
						}
						result.add(rowValues);
					} while (rs.next());
				}
				// Commit runs even when no rows came back.
				conn.commit();
			} catch (Throwable ex) {
				try {
					// If getting the connection failed, conn is null, and that error is also
					// ignored.
					conn.rollback();
				} catch (Exception e) {
				}
				this.ex = ex;
			} finally {
				if (log.isDebugEnabled())
					log.debug("QUERY-EXIT [" + DatabaseRetrieveNode.this.query + "] @ with " + user + "/*********");
				close();
			}
		}
	};

	/**
	 * Encrypts a sample with the same PBKDF2 and Rijndael-CBC scheme that the decrypt.net mode
	 * reverses, and prints the base64 result.
	 */
	public static void main(String[] args) {
		try {
			byte[] pwd = Util.getBytes("PASSPHRASE_PLACEHOLDER");
			byte[] salt = Util.getBytes("SALT_PLACEHOLDER");
			byte[] iv = Util.getBytes("@1B2c3D4e5F6g7H8");
			byte[] cipherStr = Util.getBytes("PLAINTEXT_PLACEHOLDER");

			final PBEParametersGenerator generator = new PKCS5S2ParametersGenerator();
			generator.init(pwd, salt, 2);

			final CipherParameters param = new ParametersWithIV(generator.generateDerivedParameters(256), iv);

			final RijndaelEngine engine = new RijndaelEngine();
			final BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine));
			cipher.init(true, param);
			byte[] out = new byte[cipher.getOutputSize(cipherStr.length)];
			int len = cipher.processBytes(cipherStr, 0, cipherStr.length, out, 0);
			len += cipher.doFinal(out, len);

			System.out.println(">>> [" + Util.base64Encode(out) + "]");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
