/*
 * Server-side counterpart of the client output node: it writes flow messages onto channels
 * accepted by the TCPIPServerInputNode selected by the config file name. The "close" terminal
 * drops the channel found by "!sid". "control" edits the listening ports' offtimer deadlines or a
 * channel's sign-on flag. "in" encodes the message map and writes it to the channel keyed by the
 * port id for async ports, or by sid otherwise, then sends a rebuilt copy to "out". Port lookups
 * run under the input node's serverLock read lock. This node writes without checking the sign-on
 * flag.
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TCPIPServerOutputNode extends MbNode implements MbNodeInterface
{
	// Log
	Logger log = Logger.getLogger(getClass());

	// Adaptor configuration file name
	protected String configFileName;

	// Constructor
	public TCPIPServerOutputNode() throws MbException
	{
		LoggerNode.initLog(this);
		createInputTerminal("in");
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
		return "ZenlabexTCPIPServerOutputNode";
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
		// Declared outside the try so the catch blocks can see them; request in particular lets
		// failures carry whatever request list was built.
		TCPIPServerInputNode.ChannelData channelData = null;
		TCPIPServerInputNode.ServerPort serverPort = null;

		List request = null;
		Date startTime = new Date();

		try
		{
			LoggerNode.tlog(this, "evaluate");

			// get main module
			TCPIPServerInputNode inputNode = 
				TCPIPServerInputNode.instance(configFileName);

			// main module is started?
			if(inputNode == null)
			{
				// Raised as IOException, so it is handled by the first catch; both catches act the
				// same.
				throw new IOException("TCPIPServerInputNode with adaptor " + 
				configFileName + " does not exist.");
			}

			// message as map
			Map msg = new HashMap();;
			UtilMQ.convertMb2Map(assembly.getMessage(), msg);

			// sid of the message
			String sid = (String) msg.get("!sid");

			// input terminal close
			if("close".equals(in.getName()))
			{
				channelData = inputNode.getChannelData(sid);
				if(channelData != null)
				{
					// close
					channelData.close("close command");
					// remove
					inputNode.removeChannelData(channelData, "close command");
				}
				if(log.isTraceEnabled()) log.trace("Command 'close' " + 
						Util.dumpBean(assembly.getMessage()));
			}
			// input terminal control: port.listen, port.close, sign on, sign off, connect failed
			else if("control".equals(in.getName()))
			{
				String controlName = (String) msg.get("!control");
				if("port.listen".equals(controlName))
				{
					// A missing or non-numeric "!port" throws here, before the inner try, so the
					// outer handlers report it as a failure.
					int port = Integer.parseInt((String) msg.get("!port"));
					try
					{
						// A read lock is enough because the map itself is not changed, only the
						// offtimer fields of its entries.
						inputNode.serverLock.readLock().lockInterruptibly();
						try
						{
							for(Iterator iterator = inputNode.servers.values().iterator();
								iterator.hasNext();)
							{	
								serverPort = 
									(TCPIPServerInputNode.ServerPort) iterator.next();
								// Every entry listening on that port number is reset, not just the
								// first one found.
								if(serverPort.port == port) serverPort.offtimer = 0;
							}
						}
						finally
						{
							inputNode.serverLock.readLock().unlock();
						}
					}
					catch(Throwable ex)
					{
						// Errors while scanning, such as interruption, are only logged; control
						// commands never propagate a message.
						log.warn(ex.getMessage(), ex);
					}
				}
				else if("port.close".equals(controlName))
				{
					int port = Integer.parseInt((String) msg.get("!port"));
					try
					{
						inputNode.serverLock.readLock().lockInterruptibly();
						try
						{
							for(Iterator iterator = inputNode.servers.values().iterator();
								iterator.hasNext();)
							{	
								serverPort = 
									(TCPIPServerInputNode.ServerPort) iterator.next();
								if(serverPort.port == port)
								{
									// The deadline is set relative to now: with inputNode.offtimer
									// at 30000 it lies 30 seconds ahead.
									serverPort.offtimer = 
										System.currentTimeMillis() + inputNode.offtimer;
								}
							}
						}
						finally
						{
							inputNode.serverLock.readLock().unlock();
						}
					}
					catch(Throwable ex)
					{
						log.warn(ex.getMessage(), ex);
					}
				}
				else if("sign on".equals(controlName))
				{
					try
					{
						inputNode.serverLock.readLock().lockInterruptibly();
						serverPort = inputNode.servers.get(msg.get("!source"));
					}
					finally
					{
						inputNode.serverLock.readLock().unlock();
					}

					// Async ports share one channel keyed by the port's id; otherwise the
					// message sid is the key.
					channelData = inputNode.getChannelData(serverPort != null && serverPort.async ? 
							serverPort.id : sid);
					// An unknown source or channel leaves nothing to update, and the command is
					// silently ignored.
					if(channelData != null)	channelData.signOn = true;
				}
				else if("sign off".equals(controlName))
				{
					try
					{
						inputNode.serverLock.readLock().lockInterruptibly();
						serverPort = inputNode.servers.get(msg.get("!source"));
					}
					finally
					{
						inputNode.serverLock.readLock().unlock();
					}
					channelData = inputNode.getChannelData(serverPort != null && serverPort.async ? 
							serverPort.id : sid);
					if(channelData != null)	channelData.signOn = false;
				}
				else if("connect failed".equals(controlName))
				{
					String source = (String) msg.get("!source");
					// Only sources beginning with "core-bds-" are handled; any other
					// connect-failed command does nothing.
					if(source != null && source.startsWith("core-bds-"))
					{
						// The first five characters are dropped, so "core-bds-x1" gives "bds-x1",
						// which is then matched against each port's id.
						String id = source.substring(5);
						inputNode.serverLock.readLock().lockInterruptibly();
						try
						{
							for(Iterator iterator = inputNode.servers.values().iterator();
								iterator.hasNext();)
							{	
								serverPort = (TCPIPServerInputNode.ServerPort) iterator.next();
								if(id.equals(serverPort.id))
								{
									// Matching ports get a deadline of now plus
									// inputNode.reconnectDelay.
									serverPort.offtimer = 
										System.currentTimeMillis() + inputNode.reconnectDelay;
									log.info("~~~~~~~~~~~~~~~~~~~~~~~~ KILL PORT " + serverPort.port);
								}
							}
						}
						finally
						{
							inputNode.serverLock.readLock().unlock();
						}
					}
				}
				else
				{
					if(log.isDebugEnabled()) log.debug("Command 'control' " + Util.dumpBean(assembly.getMessage()));
				}
			}
			// input terminal 'in': send target message
			else
			{
				// Built before the channel lookup, so a missing channel still reports the request
				// in its failure output.
				request = new LinkedList();
				UtilMQ.convertMb(request, assembly.getMessage().getRootElement().getLastChild().getLastChild());

				// get server port
				try
				{
					inputNode.serverLock.readLock().lockInterruptibly();
					// The port is found by "!source". If it is missing, that is only logged at
					// debug level, and the channel key below falls back to sid.
					serverPort = inputNode.servers.get(msg.get("!source"));
				}
				finally
				{
					inputNode.serverLock.readLock().unlock();
				}
				if(serverPort == null)
				{
					if(log.isDebugEnabled()) log.debug("MESSAGE SOURCE NOT FOUND [" + 
							msg.get("!source") +  "]  [" + configFileName + "]  [" + 
							Util.dumpBean(inputNode.servers.keySet()) + "] " + "\n" +
							"MESSAGE " + Util.dumpBean(msg));
				}

				String channelKey = serverPort != null && serverPort.async ? 
					serverPort.id : sid;
				channelData = inputNode.getChannelData(channelKey);
				// The full list of known channel keys goes into the error only when trace logging
				// is on.
				if(channelData == null)
					throw log.isTraceEnabled() ? new Exception("No channel data [" + channelKey + "] ---> " + Util.dumpBean(inputNode.channelDataMap.keySet())) :
						new Exception("No channel data [" + channelKey + "]");

				LoggerNode.getLogger(this, channelData);

				// get codex
				String codexName = (String) msg.get("!codex");
				if(codexName == null || codexName.length() == 0)
				{
					String type = (String) msg.get("!type");
					if(type == null || type.length() == 0) codexName = "outgoing";
					else codexName = "outgoing." + type;
				}
				// The codex comes from the channel's own port factory, not from the port looked up
				// above; the default naming matches the client node ("outgoing" or
				// "outgoing.<type>").
				Codex codex = channelData.serverPort.codexFactory.getCodex(codexName, "outgoing");
				if(log.isDebugEnabled()) log.debug("codex [" + codexName + "]  [" + 
						codex.getFullName() + "]");
				if(log.isDebugEnabled()) log.debug("sending " + 
						channelData + "\n" + Util.dumpBean(msg));
				// encode the message
				CodexContext codexContext = new CodexContext();
				codex.encode(codexContext, msg);
				byte[] data = codexContext.toByteArray();
				// keep data
				String type = (String) msg.get("!type");
				String mid = (String) msg.get("!mid");
				// The reply id is "!mid" when present and "!sid" otherwise, and it is passed with
				// the bytes to the channel.
				if(mid == null) mid = (String) msg.get("!sid");

				// send
				channelData.reply(data, mid);

				// build mb message
				MbMessage newMsg = new MbMessage(assembly.getMessage());
				// As in the client node, the copied body is emptied and rebuilt from the map, then
				// stamped with source, group, direction, type, raw bytes and a timestamp.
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
					UtilMQ.setMbField(msgRoot, "source", channelData.serverPort.id);
					UtilMQ.setMbField(msgRoot, "group", channelData.serverPort.group);
					UtilMQ.setMbField(msgRoot, "dir", "O");
					if(type != null) UtilMQ.setMbField(msgRoot, "type", type);
					if(msgRoot.getFirstElementByPath("raw") == null) UtilMQ.setMbField(msgRoot, "raw", Util.base64Encode(data));
					UtilMQ.setMbField(msgRoot, "timestamp", String.valueOf(System.currentTimeMillis()));

					// logging
					if(LoggerNode.imlog.isInfoEnabled())
					{
						// Timing entries use LoggerNode's message log; earlier entries are copied
						// over before the node's start and propagation times are added.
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
							for(logElement = logElement.getFirstChild(); logElement != null ; logElement = logElement.getNextSibling())
							{
								newLog.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, logElement.getName(), logElement.getValue());
							}
						}

						newLog.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "TCPIPServerOutput", Util.userFormat(startTime) + " " + nodeId + " " + channelData.connid);
						newLog.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "TCPIPServerOutput_out", Util.userFormat(new Date()) + " " + nodeId);
					}

					// finalize the message
					newMsg.finalizeMessage(1);
					// to out
					getOutputTerminal("out").propagate(outAssembly);
				}
				finally
				{
					// clear the message
					newMsg.clearMessage();
				}
			}
		}
		catch(IOException ex)
		{
			// Both handlers pass an empty user-property map and the request list, if one was
			// built, to propagateFailure.
			log.warn(ex.getMessage(), ex);
			// failure
			Map userProperties = new HashMap();
			UtilMQ.propagateFailure(this, ex.getMessage(), ex, assembly, userProperties, request);
		}
		catch(Throwable ex)
		{
			log.warn(ex.getMessage(), ex);
			// failure
			Map userProperties = new HashMap();
			UtilMQ.propagateFailure(this, ex.getMessage(), ex, assembly, userProperties, request);
		}
	}
}
