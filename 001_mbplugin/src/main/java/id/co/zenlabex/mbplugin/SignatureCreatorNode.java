/*
 * Adds an RSA signature to each message that passes through a broker message-flow node. On
 * initialization, initConfig reads the config string and pulls a key alias and a password from the
 * selected config section. While Util.cryptKey is null, it first checks a license file and derives
 * that shared AES key from it; it then uses the key to unwrap the stored password and loads a
 * PKCS12 keystore blob from the database. loadKeys turns that keystore into the private key held
 * in pk. evaluate concatenates the values of the fields listed in signComponent under path, signs
 * them, hex-encodes the result and writes it at destination before propagating on "out". The
 * static configLock serializes config reloads across every instance in the JVM.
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
import id.co.zenlabex.config.Util;
import id.co.zenlabex.config.UtilMQ;
import id.co.zenlabex.config.db.ConfigDb;
import id.co.zenlabex.config.db.DBPool;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

/**
 * The getter/setter pairs expose the node properties config, path, signComponent and destination,
 * which evaluate and initConfig read.
 */
public class SignatureCreatorNode extends MbNode implements
		MbNodeInterface {

	String configStr; 
	String path;
	String signComponent;
	String destination;
	/**
	 * Keystore alias; a value starting with "xpath:" skips the password unwrap step in initConfig.
	 */
	String keyIndex;
	/**
	 * Holds the base64 AES ciphertext read from config until initConfig replaces it with the
	 * unwrapped plain password that loadKeys uses.
	 */
	String keyPassword;
	/**
	 * Null until loadKeys succeeds; getDigitalSignature signs with whatever key is here.
	 */
	private PrivateKey pk;
	/**
	 * Replaced by each row the certificate query returns, so with several rows the last one wins.
	 */
	InputStream keyInputStream;
	Logger log = Logger.getLogger(getClass());
	/**
	 * Static, so reloads by all instances in the JVM run one at a time; initConfig waits up to
	 * configLockDelay ms and skips the whole reload if the lock is not obtained.
	 */
	static final Lock configLock = new ReentrantLock();

	/**
	 * Config timestamp recorded at the last reload; onInitialize resets it to 0 so the first
	 * initConfig call reloads.
	 */
	long timestamp;
	Config config;
	int systemDelay = 2000;
	int configLockDelay = 300 * 1000; // 5 min

	public String getConfig() {
		return configStr;
	}

	public void setConfig(String config) {
		configStr = config;
	}
 	
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
 
	public String getSignComponent() {
		return signComponent;
	}

	public void setSignComponent(String signComponent) {
		this.signComponent = signComponent;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}
 

 
	public static String getNodeName() {
		return "ZenlabexSignatureCreatorNode";
	}

	/**
	 * evaluate later looks up "out" by name, so these terminal names must stay in step with it.
	 */
	public SignatureCreatorNode() throws MbException {
		createInputTerminal("in");
		createOutputTerminal("out");
		createOutputTerminal("failure");
	}

	/**
	 * Every exception is logged as a warning and swallowed, so a failed reload leaves the previous
	 * keyPassword, keyInputStream and pk in place.
	 */
	public void initConfig() {
		try {
			if (configLock.tryLock(configLockDelay, TimeUnit.MILLISECONDS)) {
				try {
					// reset system delay & config lock delay
					systemDelay = Util.getPropertyInt("systemDelay", Util
							.getPropertyInt("systemDelay", 2000));
					configLockDelay = Util.getPropertyInt("configLockDelay",
							Util.getPropertyInt("configLockDelay", 5 * 60000));

					// Reloads when there is no config yet, when its timestamp is -1, or when it is
					// newer than the last load; e.g. timestamp 0 against config timestamp 1500
					// reloads, after which timestamp is 1500 and the next call skips.
					if (configStr != null
							&& (config == null || config.getTimestamp() == -1 || timestamp < config
									.getTimestamp())) {
						if (log.isDebugEnabled())
							log.debug("RELOAD CONFIG ["
									+ getBroker().getName() + ":"
									+ getMessageFlow().getName() + ":"
									+ getNodeName() + "] "
									+ (config != null ? config.getTimestamp()
											: "NULL"));

						log.info("Parse config " + configStr);

						String configSpec;
						String configId;
						// Example: "cfgA##cert01" gives spec "cfgA" and id "cert01"; without "##"
						// the id is null and the "db" section is read instead of a certificate
						// entry.
						int separatorIndex = configStr.indexOf("##");
						if (separatorIndex >= 0) {
							configSpec = configStr.substring(0, separatorIndex);
							configId = configStr.substring(separatorIndex + 2);
						} else {
							configSpec = configStr;
							configId = null;
						}
						config = ConfigFactory.getConfig(this, configSpec);

						if (config != null) {

							try {
								Config tempCfg = config.getConfig(configId != null?"certificate[@id = '"+configId+"']":"db");
								keyIndex = tempCfg.getStringValue("param[@id = 'keyIndex']");
								keyPassword = tempCfg.getStringValue("param[@id = 'password']");
							} catch (Exception npe) {
								throw npe;
							}
							
							// After the XOR pass below, this array serves as the PBKDF2 salt and
							// as the CBC IV for both unwrapping and the hint, so all three uses
							// must keep the same bytes.
							byte[] iv = { (byte) 0x00, (byte) 0x01, (byte) 0x02,
									(byte) 0x03, (byte) 0x04, (byte) 0x05,
									(byte) 0x06, (byte) 0x07, (byte) 0x08,
									(byte) 0x09, (byte) 0x0A, (byte) 0x0B,
									(byte) 0x0C, (byte) 0x0D, (byte) 0x0E,
									(byte) 0x0F };

							for (int i = 0, ii = iv.length; i < ii; i++) {
								iv[i] ^= 0x1B;
							}

							// License Activation
							if (Util.cryptKey == null) {
								// load & verify license
								File[] licenseFiles = Util.path
										.listFiles(new FilenameFilter() {

											@Override
											public boolean accept(File dir,
													String name) {
												return name
														.startsWith("id.co.zenlabex.")
														&& name.endsWith(".license");
											}
										});
								// only a single license file is verified; otherwise activation is skipped
								if ((licenseFiles != null)
										&& (licenseFiles.length == 1)) {

								// 320 bytes are 20 hash rounds of 16 MD5 bytes each; the loop
								// below fills it, and it is then compared byte for byte with the
								// decoded signature block.
								byte[] expectedLicense = new byte[320];
								byte[] license;
								String licenseTitle = null;

								try {
									{
										// The hashed text is a fixed first line, the license file
										// name and every header line up to the BEGIN SIGN
										// delimiter, appended untrimmed; renaming the file or
										// editing any header line changes the expected bytes.
										StringBuffer licenseBuilder = new StringBuffer();
										licenseBuilder
												.append("licensing@vendor.example\n");
										licenseBuilder.append(
												licenseFiles[0].getName())
												.append('\n');

										{
											// Stays null when the date does not parse as
											// dd/MM/yyyy, and then no expiry check is made.
											Date validLicenseDate = null;
											BufferedReader reader = null;

											try {
												reader = new BufferedReader(
														new InputStreamReader(
																new FileInputStream(
																		licenseFiles[0])));
												String line;
												String trimmed;
												boolean readingHeader = true;
												while (readingHeader
														&& ((line = reader
																.readLine()) != null)) {
													trimmed = line.trim();
													// The first trimmed line becomes the PBKDF2 password
													// below, so it fixes Util.cryptKey and therefore
													// every encrypted password stored in config.
													if (licenseTitle == null)
														licenseTitle = trimmed;

													// 20 is the length of "LICENSE VALID UNTIL ";
													// likewise 17 and 18 below are the lengths of the IP
													// and MAC prefixes.
													if (trimmed
															.startsWith("LICENSE VALID UNTIL ")) {
														try {
															validLicenseDate = new SimpleDateFormat(
																	"dd/MM/yyyy")
																	.parse(trimmed
																			.substring(
																					20)
																			.trim());
														} catch (Exception ex) {
															// ignored
														}
													}

													if (trimmed
															.startsWith("LICENSE VALID IP ")) {
														// The license passes if any listed address appears
														// as "[HOST-ADDR:ip]" in the network interface text;
														// otherwise it fails with the offending line in the
														// message.
														String[] ips = trimmed
																.substring(17)
																.trim()
																.split("\\s+");
														boolean notFound = true;
														String networkInfo = Util
																.getNetworkInterface();
														for (int i = 0, ii = ips.length; (i < ii)
																&& notFound; i++) {
															if (networkInfo
																	.indexOf("[HOST-ADDR:" + ips[i]
																			+ "]") >= 0)
																notFound = false;
														}
														if (notFound)
															throw new LicenseException(
																	"Invalid ["
																			+ trimmed
																			+ "]");
													}
													if (trimmed
															.startsWith("LICENSE VALID MAC ")) {
														// Same rule as the IP line, matched against
														// "[HW-ADDR:mac]" entries.
														String[] macs = trimmed
																.substring(18)
																.trim()
																.split("\\s+");
														boolean notFound = true;
														String networkInfo = Util
																.getNetworkInterface();
														for (int i = 0, ii = macs.length; (i < ii)
																&& notFound; i++) {
															if (networkInfo
																	.indexOf("[HW-ADDR:" + macs[i]
																			+ "]") >= 0)
																notFound = false;
														}
														if (notFound)
															throw new LicenseException(
																	"Invalid ["
																			+ trimmed
																			+ "]");
													}

													// The delimiter line is not hashed; clearing
													// readingHeader ends the loop, and the remaining
													// lines are read as the signature block.
													if (trimmed
															.startsWith("==============")
															&& trimmed
																	.endsWith("==============")
															&& (trimmed
																	.indexOf(" BEGIN SIGN ") > 0)) {
														readingHeader = false;
														continue;
													}
													licenseBuilder
															.append(line)
															.append('\n');
												}

												// The parsed date is midnight at the start of that
												// day, so a license dated 31/12/yyyy already fails
												// during 31/12.
												if ((validLicenseDate != null)
														&& validLicenseDate
																.before(new Date()))
													throw new LicenseException(
															"Obsolete");
												byte[] licenseText = licenseBuilder
														.toString().getBytes(
																"UTF-8");

												// The builder is reused to collect the base64
												// signature lines that follow the delimiter.
												licenseBuilder.setLength(0);
												while ((line = reader
														.readLine()) != null)
													licenseBuilder.append(line)
															.append('\n');
												license = Util
														.base64Decode(licenseBuilder
																.toString());

												MessageDigest sha1 = MessageDigest
														.getInstance("SHA-1");
												MessageDigest md5 = MessageDigest
														.getInstance("MD5");
												byte[] rotated;
												// Each round h rotates the text left by (h*5) mod
												// (length/2) bytes, then applies SHA-1 and MD5 five
												// times in turn; Util.crix prefixes only the first
												// SHA-1 input. Example: with length 100 and h=3, the
												// offset is 15, giving text[15..99] followed by
												// text[0..14].
												for (int h = 0; h < 20; h++) {
													sha1.update(Util.crix);
													rotated = new byte[licenseText.length];
													for (int i = h * 5
															% (licenseText.length / 2), j = 0, jj = licenseText.length; i < jj; i++, j++)
														rotated[j] = licenseText[i];
													for (int i = 0, j = rotated.length
															- h
															* 5
															% (licenseText.length / 2), jj = licenseText.length; j < jj; j++, i++)
														rotated[j] = licenseText[i];

													for (int k = 0; k < 5; k++) {
														rotated = sha1
																.digest(rotated);
														sha1.reset();
														rotated = md5
																.digest(rotated);
														md5.reset();
													}

													// Copies one 16-byte MD5 result to offset h*16;
													// round 19 fills bytes 304 to 319, the last of the
													// 320.
													for (int i = 0, j = h * 16, jj = rotated.length, kk = expectedLicense.length; (i < jj)
															&& (j < kk); i++, j++)
														expectedLicense[j] = rotated[i];
												}
											} finally {
												try {
													reader.close();
												} catch (Exception ex) {
													// ignored exception
												}
											}
										}

									}
								} catch (LicenseException e) {
									// A LicenseException passes through unchanged; any other
									// failure, such as I/O, bad base64 or a missing algorithm,
									// becomes a bare LicenseException. Either one reaches the
									// outer catch, and Util.cryptKey stays null.
									throw e;
								} catch (Throwable e) {
									throw new LicenseException();
								}

								// Activation needs an exact match: equal length and every byte
								// equal.
								if (license.length != expectedLicense.length)
									throw new LicenseException();
								for (int i = 0, ii = license.length; i < ii; i++) {
									if (license[i] != expectedLicense[i])
										throw new LicenseException();
								}

								Logger licenseLog = Logger
										.getLogger("id.co.zenlabex.License");
								if (licenseLog.isTraceEnabled())
									log.info("LICENSE " + licenseTitle + "\n"
											+ Util.getLocationTrace());
								else
									licenseLog.info(licenseTitle);

								// 1000 iterations and 128 bits give a 16-byte AES key, stored in
								// static Util.cryptKey so that later initConfig calls skip
								// activation.
								PBEKeySpec pbeSpec = new PBEKeySpec(
										licenseTitle.toCharArray(), iv, 1000,
										128); // License Activation:
												// Cipher key
												// initialization
												// start up
												// parameter
								SecretKeyFactory keyFactory = SecretKeyFactory
										.getInstance("PBKDF2WithHmacSHA1");
								PBEKey pbeKey = (PBEKey) keyFactory
										.generateSecret(pbeSpec);
								Util.cryptKey = new SecretKeySpec(
										pbeKey.getEncoded(), "AES");
								}
							}
							// end of License Activation

							if (!keyIndex.startsWith("xpath:")) {
								// The decrypted text must read "alias|password"; e.g. keyIndex
								// "signer" and plain "signer|pw1" leave keyPassword "pw1". On any
								// failure, the catch encrypts "keyIndex|keyPassword" and reports
								// the base64 ciphertext to put in config.
								try {
									Cipher decipher = Cipher
											.getInstance("AES/CBC/PKCS5Padding");
									decipher.init(Cipher.DECRYPT_MODE,
											Util.cryptKey, new IvParameterSpec(
													iv));
									String plain = Util
											.getString(decipher
													.doFinal(Util
															.base64Decode(keyPassword)));
									if (!plain.startsWith(keyIndex + "|"))
										throw new Exception("Invalid password.");
									keyPassword = plain.substring((keyIndex + "|")
											.length());
								} catch (Exception ex) {
									Cipher encipher = Cipher
											.getInstance("AES/CBC/PKCS5Padding");
									encipher.init(Cipher.ENCRYPT_MODE,
											Util.cryptKey, new IvParameterSpec(
													iv));
									String hint = Util
											.base64Encode(encipher
													.doFinal((keyIndex + "|" + keyPassword)
															.getBytes()));
									throw new Exception("Your password should be '"
											+ hint + "'");
								}
							}
							
							// Only a ConfigDb config yields a connection; the certificate file is
							// looked up by configId, and any failure is rethrown as a
							// RuntimeException that carries the cause.
							ConfigDb dbConfig = null;
							Connection conn = null;
							PreparedStatement ps = null;
				            ResultSet rs = null;
							try {
								if (config instanceof ConfigDb)
									dbConfig = ((ConfigDb) config);
								
								conn = dbConfig.getConnection();
								ps = conn.prepareStatement("SELECT CERTIFICATE_FILE FROM MWCONFIG.CERTIFICATE WHERE ID =?");
				    			ps.setString(1, configId);
				    			rs = ps.executeQuery();
				    			while (rs.next()) {
				    				Blob blob = rs.getBlob(1);
				    				// Blob positions start at 1, so this copies the whole blob
				    				// into memory.
				    				keyInputStream = new ByteArrayInputStream(blob.getBytes(1, (int) blob.length()));
				    			}
							} catch (Throwable e) {
								throw new RuntimeException(e.getMessage(), e);
							} finally {
								if (rs != null)
									try {
										rs.close();
									} catch (Exception ignored) {
									}
								if (ps != null)
									try {
										ps.close();
									} catch (Exception ignored) {
									}
								if (conn != null)
									try {
										conn.close();
									} catch (Exception ignored) {
									}
							}
							
						}
						
						// Recording the timestamp makes later calls skip reloading until the
						// config timestamp advances.
						timestamp = config.getTimestamp();
					}
					
					log.info("Loading Private Key...");
					// Runs every time the lock is obtained, reloaded or not, using the current
					// keyInputStream and keyPassword.
					loadKeys(keyInputStream);
					
				} finally {
					configLock.unlock();
				}
			}

		} catch (Exception ex) {
			log.warn(ex.getMessage(), ex);
		}
	}
	
	/**
	 * load Keys From Keystore
	 * 
	 * @param keyInputStream
	 * @throws InvalidKeySpecException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws IOException
	 * @throws UnrecoverableKeyException
	 * @throws CertificateException
	 */
	public void loadKeys(InputStream keyInputStream) throws InvalidKeySpecException, NoSuchAlgorithmException, 
	KeyStoreException, IOException,
	UnrecoverableKeyException,
	CertificateException{
		
		// The same keyPassword unlocks both the store and the entry for alias keyIndex.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(keyInputStream, keyPassword.toCharArray());
		
		Key key = ks.getKey(keyIndex, keyPassword.toCharArray());
		if (key==null) throw new RuntimeException("Key Not Found in Keystore.");

		// A key that is not an RSA CRT key throws ClassCastException here.
		RSAPrivateCrtKey priv = (RSAPrivateCrtKey) key;

		BigInteger modulus = priv.getModulus();
		BigInteger privateExponent = priv.getPrivateExponent();

		// The key is rebuilt from the modulus and private exponent only; RSA signing with n and d
		// gives the same signatures as the CRT form.
		RSAPrivateKeySpec privateSpec = new RSAPrivateKeySpec(modulus,
				privateExponent);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		pk = keyFactory.generatePrivate(privateSpec);

	}
	
	/**
	 * getDigitalSignature, Generate digital signature with a given string and private key
	 * @param plainText
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 */
	public byte[] getDigitalSignature(String plainText)
			throws NoSuchAlgorithmException, InvalidKeyException,
			SignatureException {
		byte[] result = new byte[1];
		
		Signature sign = Signature.getInstance("MD5withRSA");
		sign.initSign(pk);

		// getBytes() uses the platform default charset, so non-ASCII field values are signed
		// differently on JVMs with different defaults.
		byte[] byteMessage = plainText.getBytes();

		sign.update(byteMessage, 0, byteMessage.length);

		result = sign.sign();
		
		return result;

	}

	/**
	 * Return digital Signature as an String
	 * @param str
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 */
	public String getDigitalSignatureAsString(String str)
			throws NoSuchAlgorithmException, InvalidKeyException,
			SignatureException {
		byte[] sign = getDigitalSignature(str);
 
		// Lowercase hex, two characters per byte; a 2048-bit key gives 256 bytes and 512
		// characters.
		return new String(Hex.encodeHex(sign));
	}

	@Override
	public void onInitialize() {
		log = LoggerNode.getLogger(this, null);
		timestamp = 0;
		LoggerNode.initNode(this);
		initConfig();
	}

	@Override
	public void onDelete() {
		DBPool.clean();
		LoggerNode.deleteNode(this);
	}

	@Override
	public void evaluate(MbMessageAssembly inAssembly, MbInputTerminal in)
			throws MbException {
		MbMessage inMessage = inAssembly.getMessage();
		// The signature is added to this copy, so the input message tree is left unchanged.
		MbMessage outMessage = new MbMessage(inMessage);
		MbMessageAssembly outAssembly = new MbMessageAssembly(inAssembly,
				outMessage);

		
		try {

			String comp = getSignComponent();
			// Expects the form "{a}{b}": "{Hdr/Id}{Amount}" becomes ["Hdr/Id", "Amount"]. An empty
			// property makes substring throw, and the message goes to the failure path.
			comp = comp.substring(1, comp.length() - 1);
			List<String> params = new LinkedList<String>();
			while (comp.indexOf("}{") > 0) {
				params.add(comp.subSequence(0, comp.indexOf("}{")).toString());

				comp = comp.substring(comp.indexOf("}{") + 2);

			}

			params.add(comp);

			String signComponent = "";

			// The walk starts at the last child of the root, the body domain. An "ns:name" segment
			// is looked up as "name", while segments with more than one ':' are used whole; e.g.
			// "soap:Envelope/soap:Body" looks up "Envelope" and then "Body".
			MbElement src = inAssembly.getMessage().getRootElement()
					.getLastChild();

			String[] srcArr = path.split("/");

			for (int i = 0; i < srcArr.length; i++) {
				String[] test = srcArr[i].split(":");
			
				if (test.length == 2) {
					src = src.getFirstElementByPath(test[1]);
				} else {
					src = src.getFirstElementByPath(srcArr[i]);
				}
			}
			Iterator<String> itr = params.iterator();
			int i = 0;
			while (itr.hasNext()) {
				String pn = itr.next();
				String[] ft = pn.split("/");
				// Each field is resolved relative to src, and values are joined with no separator.
				// A missing field throws, is logged, and adds nothing, so a signature is still
				// produced over the remaining fields.
				try {
					if (ft.length > 1) {
						MbElement te = src;
						for (int x = 0; x < ft.length ; x++) {
							String[] tt = ft[x].split(":");
							if (tt.length == 2) {
									te = te.getFirstElementByPath(tt[1]);
							} else {
								te = te.getFirstElementByPath(ft[x]);
							}
						}
						signComponent = signComponent + te.getValueAsString();
					} else {
						String []test = pn.split(":");
						if (test.length == 2) {
							signComponent = signComponent+ src.getFirstElementByPath(test[1]).getValueAsString();
						} else {
							signComponent = signComponent + src.getFirstElementByPath(pn).getValueAsString();
						}				
					}
				} catch (Exception e) {
					signComponent = signComponent +"";
					log.error(e);
				}
				i++;
			}

			MbElement dest = outAssembly.getMessage().getRootElement()
					.getLastChild();
			// Every segment but the last is walked on the output tree. A missing one is created
			// under its raw segment text, prefix included, even though the lookup used the
			// stripped name.
			String[] dstArr = destination.split("/");
			for (int j = 0; j < dstArr.length - 1; j++) {
				String[] test = dstArr[j].split(":");
				MbElement mx;
				if (test.length == 2) {
					mx = dest.getFirstElementByPath(test[1]);
				} else {
					mx = dest.getFirstElementByPath(dstArr[j]);
				}
				if (mx == null) {
					mx = dest.createElementAsLastChild(dstArr[j]);
				}
				dest = mx;
			}
			String signature  = getDigitalSignatureAsString(signComponent);
			// The last destination segment becomes a new value element holding the hex signature,
			// added as a last child even if one of that name exists.
			dest.createElementAsLastChild(MbElement.TYPE_VALUE, dstArr[dstArr.length-1], signature);
		} catch (Exception e) {
			// On any failure the message is handed to UtilMQ.propagateFailure, and the return
			// keeps it from also going to "out".
			log.error(e);
			UtilMQ.propagateFailure(this, e.getMessage(), e, inAssembly, null);
			return;
		}

		getOutputTerminal("out").propagate(outAssembly);		
	}
}
