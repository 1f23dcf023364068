/*
 * Sends messages from a flow over TCP/IP client connections that belong to the
 * TCPIPClientInputNode found by this node's config file name. Each incoming message is flattened
 * into a map whose "!"-prefixed keys carry routing data, and the input terminal picks the action.
 * "close" shuts a channel, "connect" opens one, and "control" changes a channel's sign-on flag or
 * queues a connection check. "in" encodes the map with a codex and writes the bytes to the
 * channel. For each send, a MessageData entry is stored on the channel and a rebuilt copy of the
 * message goes to "out", or to "failure" when the channel is not signed on. Exceptions are logged
 * and handed to UtilMQ.propagateFailure.
 */
package id.co.zenlabex.mbplugin;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbInputTerminal;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbNode;
import com.ibm.broker.plugin.MbNodeInterface;

import id.co.zenlabex.config.Util;
import id.co.zenlabex.config.UtilMQ;
import id.co.zenlabex.config.db.DBPool;
import id.co.zenlabex.mbplugin.codex.Codex;
import id.co.zenlabex.mbplugin.codex.CodexContext;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TCPIPClientOutputNode extends MbNode implements MbNodeInterface
{
	// Message log
	static Logger imlog = Logger.getLogger("id.co.zenlabex.InMessageLog");

	// Log
	Logger log = Logger.getLogger(getClass());

	// Adaptor configuration file name
	protected String configFileName;

	// Constructor
	public TCPIPClientOutputNode() throws MbException
	{
		LoggerNode.initLog(this);
		// "in" sends a payload, "connect" opens a connection, "close" drops a channel and
		// "control" carries commands; sends made while not signed on leave through "failure"
		// instead of "out".
		createInputTerminal("in");
		createInputTerminal("connect");
		createInputTerminal("close");
		createInputTerminal("control");
		createOutputTerminal("out");
		createOutputTerminal("failure");
		createOutputTerminal("catch");
		setAttribute("firstParserClassName", "XMLNSC");
	}

	// Node name
	public static String getNodeName()
	{
		return "ZenlabexTCPIPClientOutputNode";
	}

	// Get config file name
	public String getConfig()
	{
		return configFileName;
	}

	// Set config file name
	public void setConfig(String config)
	{
		this.configFileName = config;
	}

	//------------- Callbacks ---------------------
	
	// Node initialize
	@Override
	public void onInitialize()
	{
		// Replaces the class-based logger with one supplied by LoggerNode, passing no channel.
		log = LoggerNode.getLogger(this, null);
		LoggerNode.initNode(this);
	}

	// Node delete
	@Override
	public void onDelete()
	{
		DBPool.clean();
		LoggerNode.deleteNode(this);
	}

	// Main processing - message come here
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void evaluate( MbMessageAssembly assembly, MbInputTerminal in) throws MbException
	{
		// Anything thrown outside the send path, including a missing input node, reaches the outer
		// handlers, which pass no user properties and no request list.
		try
		{
			// Taken before any lookup, so the "TCPIPClientOutput" log entry shows when the node
			// started work on this message.
			Date startTime = new Date();
			LoggerNode.tlog(this, "evaluate");

			// get main module
			TCPIPClientInputNode inputNode = TCPIPClientInputNode.instance(configFileName);

			// main module is started?
			if(inputNode == null)
			{
				throw new Exception("TCPIPClientInputNode with adaptor " + configFileName + " does not exist.");
			}

			// get correlid
			MbElement correlElement = assembly.getMessage().getRootElement().getFirstElementByPath("MQMD/CorrelId");
			// If MQMD has no CorrelId, the LocalEnvironment's CorrelId element is tried instead.
			if(correlElement == null) correlElement = assembly.getLocalEnvironment().getRootElement().getFirstElementByPath("CorrelId");

			Object correlObj = correlElement != null  ? correlElement.getValue() : null;

			// Byte-array values go through Util.getString and other values through toString; a
			// missing element leaves correlId null.
			String correlId = correlObj instanceof byte[] ?  Util.getString((byte[]) correlObj) : (correlObj != null ? correlObj.toString() : null);

			if(log.isDebugEnabled()) log.debug("CORRELID [" + correlId +"]");

			// message as map
			Map msg = new HashMap();;
			// Fills msg from the broker message; the "!" keys read below come from this map.
			UtilMQ.convertMb2Map(assembly.getMessage(), msg);

			String dest = (String) msg.get("!destination");
			String source = (String) msg.get("!source");
			// With no "!source", the destination is used as the source, which is what the close
			// check compares against.
			if(source == null) source = dest;
			String reqtimestamp = (String) msg.get("!reqtimestamp");
			String reqsid = (String) msg.get("!mid");
			// "!mid" takes priority over "!sid"; this id keys the channel lookup for close and for
			// sync control, and is passed to connect.
			if(reqsid == null) reqsid = (String) msg.get("!sid");

			if(log.isDebugEnabled()) log.debug("CORRELID [" + correlId +"] [" + in.getName() + "]");

			// input terminal close
			if("close".equals(in.getName()))
			{
				// A channel is closed only when the requester's source equals the reqsource stored
				// on it by an earlier send. A mismatch is just logged, and an unknown id does
				// nothing.
				TCPIPClientInputNode.ChannelData channelData = inputNode.getChannelData(reqsid);
				if(channelData != null && source !=null && source.equals(channelData.reqsource))
				{
					LoggerNode.getLogger(this, channelData);
					// close
					channelData.close("close command");
					// remove
					inputNode.removeChannelData(channelData, "close command");
				}
				else if(channelData != null)
				{
					log.info("Invalid close command [" + source + "]  [" + channelData.reqsource + "]" );
				}
				if(log.isTraceEnabled()) log.trace("Command 'close' " + Util.dumpBean(assembly.getMessage()));
			}
			// input terminal connect
			else if("connect".equals(in.getName()) )
			{
				// A connect request looks the target up by "!destination" and connects with no
				// request list and no code.
				TCPIPClientInputNode.ClientTarget clientTarget = inputNode.getClientTarget(dest);
				if(clientTarget == null) throw new Exception("Client target '" + dest + "' not found.");
				inputNode.connect(clientTarget, reqtimestamp, reqsid, null, false, null, null);
				log.info("Command 'connect' " + Util.dumpBean(assembly.getMessage()));
			}
			// input terminal control: check available, sign on, sign off
			else if("control".equals(in.getName()))
			{
				String controlName = (String) msg.get("!control");
				// This lookup uses the raw "!source" key, not the source variable with its
				// destination fallback, so a message without "!source" finds no target and uses
				// the sid key.
				TCPIPClientInputNode.ClientTarget clientTarget = inputNode.getClientTarget((String) msg.get("!source"));
				// Async targets share one channel keyed by the target's id; sync targets are
				// looked up by the request sid.
				TCPIPClientInputNode.ChannelData channelData = inputNode.getChannelData(clientTarget != null && clientTarget.async ? clientTarget.id : reqsid);
				if("check available".equals(controlName))
				{
					if(channelData != null)
					{
						// A check task is queued in both cases; only the status string differs,
						// and in the failed case the channel passed is null.
						inputNode.addTask(inputNode.newConnectionCheckTask(channelData, "ok"));
					} else {
						inputNode.addTask(inputNode.newConnectionCheckTask(channelData, "failed"));
					}
				}
				else if("sign on".equals(controlName))
				{
					// Sign on and sign off only flip the flag, and an unknown channel is ignored.
					// The flag later decides whether sends reach the wire.
					if(channelData != null) channelData.signOn = true;
				}
				else if("sign off".equals(controlName))
				{
					if(channelData != null) channelData.signOn = false;
				} else {
					if(log.isDebugEnabled()) log.debug("Command 'control' " + Util.dumpBean(assembly.getMessage()));
				}
			}
			// input terminal 'in': send target message
			else
			{
				// The send path resolves the target from "!destination"; an unknown target fails
				// before any connection attempt.
				TCPIPClientInputNode.ClientTarget target = inputNode.getClientTarget(dest);

				if(target == null) throw new Exception("Client target '" + dest + "' not found.");

				// message data
				TCPIPClientInputNode.MessageData messageData = null;

				List request = null;

				// is connected
				boolean connected = false;

				// Failures from here on are reported with the target's id and adaptor, plus the
				// correlation id and timestamp once MessageData exists.
				try
				{
					Date requestStart = new Date();
					request = new LinkedList();
					// Both the request list and the "code" element come from the body's top
					// element (the root's last child's last child), and both are handed to
					// connect.
					UtilMQ.convertMb(request, assembly.getMessage().getRootElement().getLastChild().getLastChild());
					MbElement codeElement = assembly.getMessage()
													.getRootElement()
													.getLastChild()
													.getLastChild()
													.getFirstElementByPath("code");
					String reqcode = codeElement != null ? codeElement.getValueAsString() : null;
					// connected becomes true only after connect returns a channel, so an exception
					// thrown earlier is reported as "failed to connect".
					TCPIPClientInputNode.ChannelData channelData = inputNode.connect(target, reqtimestamp, reqsid,  null, false, request, reqcode);
					Date connectDone = new Date();
					// Stored so that a later close command from the same source is accepted.
					channelData.reqsource = source;
					connected = true;

					LoggerNode.getLogger(this, channelData);

					// signed on or nosignon flag is received
					boolean signOn = channelData.signOn || msg.get("!nosignon") != null;

					// get codex
					String codexName = (String) msg.get("!codex");
					// With no "!codex", the name comes from "!type": no type gives "outgoing", and
					// type "x" gives "outgoing.x".
					if(codexName == null || codexName.length() == 0)
					{
						String type = (String) msg.get("!type");
						if(type == null || type.length() == 0) codexName = "outgoing";
						else codexName = "outgoing." + type;
					}
					Codex codex = target.getCodex(codexName, "outgoing");
					if(log.isTraceEnabled()) log.trace("codex [" + codexName + "]   [" + codex.getFullName() + "]");
					if(log.isTraceEnabled()) log.trace("sending " + channelData + "\n" + Util.dumpBean(msg));
					// encode the message
					CodexContext codexContext = new CodexContext();
					codex.encode(codexContext, msg);
					// Only the bytes written so far are copied. If the encoder leaves the buffer
					// position at 120, data is exactly 120 bytes, however large the backing array
					// is.
					byte[] data = new byte[codexContext.buffer().position()];
					System.arraycopy(codexContext.buffer().array(), 0, data, 0, data.length);
					if(log.isTraceEnabled()) log.trace("sending [" + codexName + "] [" + dest +"] " + channelData + "] " + data.length + " bytes  " + Util.dumpBean(data));
					// keep data
					String mid;
					// Async targets key each MessageData by the message's non-empty "!mid", so
					// several messages can be pending on one channel. Sync targets use the single
					// key "*", which a new send overwrites.
					if(target.async)
					{
						mid = (String) msg.get("!mid");
						if(mid == null || mid.length() == 0) throw new Exception("Message mid is not defined\n" + Util.dumpBean(msg));
					}
					else
					{
						mid = "*";
					}
					// MessageData is recorded before sending and keeps reply-routing details:
					// correlation id, reply queue manager and queue, source, adaptor and the
					// request.
					channelData.data.put(mid, messageData = new TCPIPClientInputNode.MessageData());
					messageData.lastActivity = System.currentTimeMillis();
					messageData.request = request;
					messageData.reqsid = reqsid;
					// "!sid" is overwritten with reqsid so that the rebuilt outgoing message
					// carries the id used for the channel.
					msg.put("!sid", reqsid);
					messageData.requestTS = (String) msg.get("!timestamp");
					messageData.source = target.id;
					messageData.adaptor = target.adaptorId;
					// A CorrelId from MQMD or LocalEnvironment wins over the map's "!CorrelID".
					messageData.correlID = correlId != null ? correlId : (String) msg.get("!CorrelID");
					messageData.replyToQMgr = (String) msg.get("!replyToQMgr");
					messageData.replyToQ = (String) msg.get("!replyToQ");
					// sign on
					if(signOn)
					{
						// The bytes are written only when signed on; otherwise the message is
						// still rebuilt and routed to "failure" with an error field.
						channelData.reply(data, reqsid);
					}
					else
					{
						log.warn("send [" + codexName + "] [" + dest +"] --- not sign-on");
					}
	
					// build mb message
	
					// get the message type
					String mtype = (String) msg.get("!type");
	
					// The input message is copied, its body is emptied by the loop below, and the
					// body is then refilled from the map, which now includes "!sid".
					MbMessage newMsg = new MbMessage(assembly.getMessage());
	
					try
					{
						// remove all child
						MbElement child;
						while((child = newMsg.getRootElement().getLastChild().getLastChild().getFirstChild()) != null)
						{
							child.detach();
						}
				
						// make Mb message
						UtilMQ.convertMap2Mb(msg, newMsg);
						MbMessageAssembly outAssembly = new MbMessageAssembly(assembly, newMsg);
						MbElement msgRoot = newMsg.getRootElement().getLastChild().getLastChild();
						UtilMQ.setMbField(msgRoot, "source", target.id);
						UtilMQ.setMbField(msgRoot, "adaptor", target.adaptorId);
						UtilMQ.setMbField(msgRoot, "dir", "O");
						if(mtype != null) UtilMQ.setMbField(msgRoot, "type", mtype);
						// "raw" (base64 of the encoded bytes) and "mid" are added only if the map
						// did not already produce them, and "mid" is added only for async sends.
						if(msgRoot.getFirstElementByPath("raw") == null) UtilMQ.setMbField(msgRoot, "raw", Util.base64Encode(data));
						if(msgRoot.getFirstElementByPath("mid") == null && mid != null && !"*".equals(mid)) UtilMQ.setMbField(msgRoot, "mid", mid);
						if(!signOn)
						{
							// The not-signed-on error is also kept on MessageData, not only in the
							// outgoing message.
							messageData.error = "not signed on";
							UtilMQ.setMbField(msgRoot, "error", "not signed on");
						}
						UtilMQ.setMbField(msgRoot, "timestamp", String.valueOf(System.currentTimeMillis()));
	
						// logging
						if(imlog.isInfoEnabled())
						{
							// The node id takes the form broker.executionGroup.flow.node and tags
							// each timing entry.
							String nodeId = getBroker().getName() + "." + getExecutionGroup().getName() + "." + getMessageFlow().getName() +  "." + getName();
	
							MbElement newLog;
							newLog = UtilMQ.getMbFolder(newMsg.getRootElement().getLastChild().getLastChild(), "log", true);
	
							MbElement logElement;
							logElement = assembly.getMessage()
												 .getRootElement()
												 .getLastChild()
												 .getLastChild()
												 .getFirstElementByPath("log");
	
							if(logElement != null)
							{
								// Earlier log entries from the input message are copied first, so
								// the timing trail accumulates across nodes.
								for(logElement = logElement.getFirstChild(); logElement != null ; logElement = logElement.getNextSibling())
								{
									newLog.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, logElement.getName(), logElement.getValue());
								}
							}
	
							// Timing entries follow in order: node start, connection fetched and
							// established (when those times exist), request start, connect return,
							// and propagation time.
							newLog.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "TCPIPClientOutput", Util.userFormat(startTime) + " " + nodeId + " " + channelData.connid);
							if(channelData.connectionGet != null) newLog.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "TCPIPClientOutput_connTarget", Util.userFormat(channelData.connectionGet) + " " + nodeId);
							if(channelData.connectionEstablish != null) newLog.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "TCPIPClientOutput_connect", Util.userFormat(channelData.connectionEstablish) + " " + nodeId);
							newLog.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "TCPIPClientOutput_conn2", Util.userFormat(requestStart) + " " + nodeId);
							newLog.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "TCPIPClientOutput_conn3", Util.userFormat(connectDone) + " " + nodeId);
							newLog.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "TCPIPClientOutput_out", Util.userFormat(new Date()) + " " + nodeId);
						}
	
						// finalize the message
						newMsg.finalizeMessage(1);
						// to out
						getOutputTerminal(signOn ? "out" : "failure").propagate(outAssembly);
					}
					finally
					{
						// clear
						newMsg.clearMessage();
					}
				}
				catch(IOException ex)
				{
					// The IOException and Throwable handlers act the same; both pass the request
					// list so the failure output can include it.
					log.warn(ex.getMessage(), ex);
					// failure
					Map userProperties = new HashMap();
					userProperties.put("!source", target.id);
					userProperties.put("!adaptor", target.adaptorId);
					if(messageData != null)
					{
						userProperties.put("!CorrelID", messageData.correlID);
						userProperties.put("!reqtimestamp", messageData.requestTS);
					}
					UtilMQ.propagateFailure(this, connected ? ex.getMessage() : "failed to connect", ex, assembly, userProperties, request);
				}
				catch(Throwable ex)
				{
					log.warn(ex.getMessage(), ex);
					// failure
					Map userProperties = new HashMap();
					userProperties.put("!source", target.id);
					userProperties.put("!adaptor", target.adaptorId);
					if(messageData != null)
					{
						userProperties.put("!CorrelID", messageData.correlID);
						userProperties.put("!reqtimestamp", messageData.requestTS);
					}
					UtilMQ.propagateFailure(this, connected ? ex.getMessage() : "failed to connect", ex, assembly, userProperties, request);
				}
			}
		}
		catch(IOException ex)
		{
			log.warn(ex.getMessage(), ex);
			// failure
			UtilMQ.propagateFailure(this, ex.getMessage(), ex, assembly, null);
		}
		catch(Throwable ex)
		{
			log.warn(ex.getMessage(), ex);
			// failure
			UtilMQ.propagateFailure(this, ex.getMessage(), ex, assembly, null);
		}
	}
}
