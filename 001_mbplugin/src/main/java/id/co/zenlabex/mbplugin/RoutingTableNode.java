/*
 * Routes broker messages to MQ queues using a route table loaded from a config string. The chosen
 * queue name is written into the local environment's destination data before each propagate to the
 * out terminal. initConfig rebuilds the normal, additional and default route tables when the
 * config is missing or newer. getQueueName, under the class-wide configLock, matches a message's
 * group (as channel) and code against those tables, recursing through checkRoute when a route
 * names a subcodex that decodes the raw payload to a new code. Messages on the close and control
 * terminals skip the table and go to queue sets supplied by the TCPIP server and client input
 * nodes, while non-broker errors go to the failure terminal.
 */
package id.co.zenlabex.mbplugin;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbInputTerminal;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbNode;
import com.ibm.broker.plugin.MbNodeInterface;

import groovy.lang.GroovyClassLoader;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.ConfigFactory;
import id.co.zenlabex.config.Stopwatch;
import id.co.zenlabex.config.Util;
import id.co.zenlabex.config.UtilMQ;
import id.co.zenlabex.config.db.DBPool;
import id.co.zenlabex.mbplugin.codex.Codex;
import id.co.zenlabex.mbplugin.codex.CodexContext;
import id.co.zenlabex.mbplugin.codex.CodexFactory;

import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class RoutingTableNode extends MbNode implements MbNodeInterface
{
	/**
	 * Replaced by LoggerNode.getLogger in onInitialize and at the start of each evaluate, so later
	 * log calls use the node- or message-specific logger.
	 */
	Logger log = Logger.getLogger( getClass());
	private static final String ACTIVE = "ACTIVE";
	
	/**
	 * Static, so one lock is shared by every instance of this node in the JVM: reloads and route
	 * lookups of all instances exclude one another. Being reentrant lets getQueueName take it
	 * again when checkRoute recurses.
	 */
	static final Lock configLock = new ReentrantLock();
	
	Config config;
	String configStr;
	/**
	 * Normal routes in config order; phase one of getQueueName stops at the first that yields a
	 * result.
	 */
	List<Route> list= new LinkedList<Route>();
	/**
	 * Routes flagged additional; each is also in list, and any that match are added after the
	 * phase-one result.
	 */
	List<Route> additionalRoutes= new LinkedList<Route>();
	
	/**
	 * Catch-all routes keyed by channel; the key "*" serves any source without its own entry, and
	 * a later row with the same channel replaces an earlier one.
	 */
	Map<String, Route> defaultRoute = new LinkedHashMap<String, Route>();
	/**
	 * CodexFactory per parser id, keyed "parser:" plus the id; built lazily in checkRoute, cleared
	 * on reload and delete, and used only under its own monitor.
	 */
	Map<String, CodexFactory> cfmap = new LinkedHashMap<String, CodexFactory>();

	GroovyClassLoader gcl;
	/**
	 * Config timestamp recorded at the last completed load; a held config reporting a larger one
	 * triggers a reload.
	 */
	long timestamp;

	int systemDelay=2000;
	/**
	 * Milliseconds initConfig waits for configLock before giving up on the reload for that call.
	 */
	int configLockDelay = 300000;

	/**
	 * Terminals evaluate dispatches on: in for table routing, close and control for the TCPIP
	 * nodes' queue sets; out carries routed messages and failure carries errors.
	 */
	public RoutingTableNode() throws MbException
	{
		createInputTerminal( "in" );
		createInputTerminal( "close" );
		createInputTerminal( "control" );
		createOutputTerminal( "out" );
		createOutputTerminal( "failure" );
	}
	
	/**
	 * One routing row. A message matches when its code lies in [codeStart, codeEnd] by string
	 * order, its group equals channel ignoring case, the current time is at or after startDate and
	 * before endDate (none means open), and status trims to ACTIVE ignoring case. A non-empty
	 * subcodex of the form parser/name makes the match depend on a code decoded from the payload.
	 */
	public class Route
	{
		private String channel;
		private String codeStart;
		private String codeEnd;
		private Timestamp startDate;
		private Timestamp endDate;
		private String subcodex;
		private String status;
		private String queue;
		private String replyTo;
		private String replyToQMgr;
		
		public String getChannel()
		{
			return channel;
		}
		public void setChannel( String channel )
		{
			this.channel = channel;
		}
		public String getCodeStart()
		{
			return codeStart;
		}
		public void setCodeStart( String codeStart )
		{
			this.codeStart = codeStart;
		}
		public String getCodeEnd()
		{
			return codeEnd;
		}
		public void setCodeEnd( String codeEnd )
		{
			this.codeEnd = codeEnd;
		}
		public Timestamp getStartDate()
		{
			return startDate;
		}
		public void setStartDate( Timestamp startDate )
		{
			this.startDate = startDate;
		}
		public Timestamp getEndDate()
		{
			return endDate;
		}
		public void setEndDate( Timestamp endDate )
		{
			this.endDate = endDate;
		}
		public String getSubcodex()
		{
			return subcodex;
		}
		public void setSubcodex( String subcodex )
		{
			this.subcodex = subcodex;
		}
		public String getQueue()
		{
			return queue;
		}
		public void setQueue( String queue )
		{
			this.queue = queue;
		}
		public String getStatus()
		{
			return status;
		}
		public void setStatus( String status )
		{
			this.status = status;
		}
		public String getReplyTo()
		{
			return replyTo;
		}
		public void setReplyTo( String replyTo )
		{
			this.replyTo = replyTo;
		}
		public String getReplyToQMgr()
		{
			return replyToQMgr;
		}
		public void setReplyToQMgr( String replyToQMgr )
		{
			this.replyToQMgr = replyToQMgr;
		} 
		
	}
	
	public String getConfig()
	{
		return configStr;
	}

	
	/**
	 * Only stores the text; routes are rebuilt from it on the next initConfig.
	 */
	public void setConfig( String config )
	{
		this.configStr = config;
	}

	
	public void initConfig()
	{
		try
		{
			// If another thread holds the lock past the wait, the reload is skipped for this call
			// and the current tables stay in use.
			if( configLock.tryLock(configLockDelay, TimeUnit.MILLISECONDS))
		    {
				try
				{
					if( gcl==null )
						gcl = new GroovyClassLoader( getClass().getClassLoader());
					
					// Read on every call, so changed properties apply at the next message;
					// defaults are 2000 and 300000 ms.
					systemDelay = Util.getPropertyInt( "systemDelay", Util.getPropertyInt( "systemDelay", 2000 ));
					configLockDelay = Util.getPropertyInt( "configLockDelay", Util.getPropertyInt( "configLockDelay", 300000 ));

					// Reloads only when a config string exists and nothing is loaded yet, the held
					// config reports -1, or it is newer than the last load.
					if( configStr!=null && (config==null  || config.getTimestamp() == -1 || timestamp < config.getTimestamp()))
					{
						// Parser factories are dropped so checkRoute rebuilds them from the new
						// config's parser elements.
						synchronized( cfmap )
							{cfmap.clear();}

						SimpleDateFormat sdff=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

						if( log.isDebugEnabled())
							log.debug("RELOAD CONFIG [" + getBroker().getName() +":" + getMessageFlow().getName() + ":" + getNodeName() + "] " + (config==null ? "NULL" : config.getTimestamp()));

						// config is replaced before the rows parse; if a row fails, timestamp
						// keeps its old value and the reload condition is checked against this new
						// config on the next call.
						config = ConfigFactory.getConfig( this, configStr );
						// The rows fill new tables, which replace the loaded ones only once every row
						// has parsed; a failed reload leaves the loaded routes in use.
						List<Route> list = new LinkedList<Route>();
						List<Route> additionalRoutes = new LinkedList<Route>();
						Map<String, Route> defaultRoute = new LinkedHashMap<String, Route>();

						List<Config> lc = config.getList( "routing" );
						for( int j=0; j < lc.size(); j++)
						{
							Config cn = lc.get(j);
							try
							{
								Route rp = new Route();
								// A row with "*" as both code_start and code_end becomes the
								// default for its channel; subcodex and additional are not read,
								// so default routes never recurse and are never additional.
								if( "*".equals(cn.getStringValue("param[@id='code_start']")) && "*".equals(cn.getStringValue("param[@id='code_end']")) )
								{
									Route dr = new Route();
									dr.setCodeStart( "*" );
									dr.setCodeEnd( "*" );
									
									String channel = cn.getStringValue("param[@id='channel']");
									dr.setChannel( channel );

									dr.setQueue(cn.getStringValue("param[@id='queue']"));
									dr.setStatus(cn.getStringValue("param[@id='status']"));
									// start_date must parse as yyyy-MM-dd HH:mm:ss.SSS; a missing
									// or malformed value aborts the whole reload.
									dr.setStartDate( new Timestamp( sdff.parse( cn.getStringValue("param[@id='start_date']")).getTime()));

									dr.setReplyTo(cn.getStringValue("param[@id='replyTo']"));
									dr.setReplyToQMgr(cn.getStringValue("param[@id='replyToQMgr']"));
									// An absent or blank end_date leaves endDate null, making the
									// route open-ended.
									if( cn.getStringValue("param[@id='end_date']") != null && !"".equals( cn.getStringValue("param[@id='end_date']").trim() ))
										dr.setEndDate(new Timestamp( sdff.parse( cn.getStringValue("param[@id='end_date']")).getTime()));
									
									if( log.isTraceEnabled())
										log.trace( "default route " + Util.dumpBean(dr));

									defaultRoute.put(channel, dr);
								}
								else
								{
									rp.setCodeStart(cn.getStringValue("param[@id='code_start']"));
									rp.setCodeEnd(cn.getStringValue("param[@id='code_end']"));
									rp.setChannel(cn.getStringValue("param[@id='channel']"));
									rp.setQueue(cn.getStringValue("param[@id='queue']"));
									rp.setStatus(cn.getStringValue("param[@id='status']"));
									rp.setSubcodex(cn.getStringValue("param[@id='subcodex']"));

									rp.setStartDate( new Timestamp( sdff.parse( cn.getStringValue("param[@id='start_date']")).getTime()));

									rp.setReplyTo(cn.getStringValue("param[@id='replyTo']"));
									rp.setReplyToQMgr(cn.getStringValue("param[@id='replyToQMgr']"));
									if( cn.getStringValue("param[@id='end_date']") != null && !"".equals( cn.getStringValue("param[@id='end_date']").trim() ))
										rp.setEndDate(new Timestamp( sdff.parse( cn.getStringValue("param[@id='end_date']")).getTime()));

									if( log.isTraceEnabled())
										log.trace( "route " + Util.dumpBean(rp));

									list.add( rp );
									// A flagged row sits in both list and additionalRoutes, so it
									// can be the phase-one match and is also checked in phase two.
									if( cn.getBooleanValue("param[@id='additional']", false))
										additionalRoutes.add(rp);
								}
								}catch( Exception ex)
									{
									log.error(ex.getMessage() + " " + Util.dumpBean(cn.toXML()));
									// Rethrown after logging the row so the loop stops and the
									// swap below is skipped; the outer catch only logs it.
									throw ex;
									}
						}

						if( log.isTraceEnabled())
							log.trace("list route " + list.size());

						// Whole tables are swapped at once under configLock, which lookups also
						// hold, so a lookup never sees a half-built table.
						this.list = list;
						this.additionalRoutes = additionalRoutes;
						this.defaultRoute = defaultRoute;
						timestamp = config.getTimestamp();
					}
				}finally
					{configLock.unlock();}
			}
		}catch( Exception ex )
		{
			// Failures are logged, not thrown, so evaluate goes on with the tables already loaded.
			log.warn(ex.getMessage(), ex );
		}
	}
	
	public static String getNodeName()
	{
		return "ZenlabexRoutingNode";
	}
	
	/**
	 * Resets timestamp to 0 so any positive config timestamp counts as newer, registers with
	 * LoggerNode, then loads the routes.
	 */
	public void onInitialize()
	{
		log = LoggerNode.getLogger( this, null );
		timestamp = 0;
		LoggerNode.initNode( this );
		initConfig();
	}

	/**
	 * Drops cached parser factories, then calls DBPool.clean and deregisters from LoggerNode.
	 */
	public void onDelete()
	{
		synchronized( cfmap )
		{ cfmap.clear(); }

		DBPool.clean();
		LoggerNode.deleteNode(this );
	}

	public void evaluate( MbMessageAssembly assembly, MbInputTerminal mbInputTerminal) throws MbException 
	{
		log = LoggerNode.getLogger(this, assembly);
		// Timed under a label built from the flow and node names unless Stopwatch is disabled.
		Stopwatch sw = Stopwatch.isDisabled() ? Stopwatch.disabled() : Stopwatch.start( "RoutingTableNode.${1}.${2}", new Object[]{ getMessageFlow().getName(), getName() });
		
		// Holds the latest reply-to copy so it can be cleared before the next copy is made and in
		// finally.
		MbMessage mb=null; 
		try
		{
			// Called per message so a changed config is picked up before routing.
			initConfig();
			
			LoggerNode.tlog( this, "evaluate" );

			MbMessage mbm = assembly.getMessage();
			// sid is used only in log output.
			String sid = (String) mbm.evaluateXPath( "string(/data/sid)" );
			if( log.isTraceEnabled())
				log.trace("sid [" + sid + "]");

			String itn = mbInputTerminal.getName();			 
			if( "close".equals(itn) )
			{
				// Filled by TCPIPServerInputNode with the close queues for the message's source;
				// being a set, each queue receives one copy.
				Set<String> lst = new HashSet<String>();
				String src = (String) mbm.evaluateXPath("string(/data/source)");
				TCPIPServerInputNode.getCloseQueues( src, lst );

				if( log.isTraceEnabled())
				{	
					log.trace("CLOSE QUEUE >>>>>> [" + sid + "] ---- " + Util.dumpBean(lst));
				}

				if( lst!=null )
				{	
					MbElement md=null;	
					Iterator<String> itr = lst.iterator();
					// The same assembly is propagated once per queue, with queueName set in the
					// destination data folder before each propagate.
					while(itr.hasNext() )
					{
						String cd = itr.next();
				
						if( md == null )
							md = UtilMQ.getMbFolder( assembly.getLocalEnvironment().getRootElement(), "Destination/MQDestinationList/DestinationData", true);
				
						UtilMQ.setMbField(md, "queueName", cd);

						if( log.isTraceEnabled())
							log.trace( "FORWARD BY CLOSE-QUEUE '" + itn + "' TO '" + cd + "'");
	
						getOutputTerminal("out").propagate(assembly);
					}
				}
			}
			else
			if( "control".equals(itn) )
			{
				// Control messages go to each queue the TCPIP client input node reports; a null
				// set sends nothing.
				Set<String> lst = TCPIPClientInputNode.getControlQueues();

				if( log.isTraceEnabled())
				{	
					log.trace("CONTROL QUEUE >>>>>> [" + sid + "] ---- " + Util.dumpBean(lst));
				}

				if( lst!=null )
				{	
					MbElement md=null;	
					Iterator<String> itr = lst.iterator();
					while(itr.hasNext() )
					{
						String cd = itr.next();
				
						if( md == null )
							md = UtilMQ.getMbFolder( assembly.getLocalEnvironment().getRootElement(), "Destination/MQDestinationList/DestinationData", true);
				
						UtilMQ.setMbField(md, "queueName", cd);

						if( log.isTraceEnabled())
							log.trace( "FORWARD BY CONTROL-QUEUE '" + itn + "' TO '" + cd + "'");
		
						getOutputTerminal("out").propagate(assembly);
					}
				}
			}
			else
			{
				// The group value is passed to getQueueName as the source, so it is compared with
				// each route's channel.
				String group = (String) mbm.evaluateXPath("string(/data/group)" );
				if( log.isDebugEnabled())
					log.debug("group [" + group + "]");
				String code = (String) mbm.evaluateXPath("string(/data/code)" );
				if( log.isDebugEnabled())
					log.debug("code [" + code + "]");
			
				
				List<Route> queues = new LinkedList<Route>();
				
				// Starts at depth 0; on return queues holds at least one route, since an empty
				// phase one either adds a default or throws.
				getQueueName( queues, 0, group, code, mbm);

				MbElement md=null;
			
				Iterator<Route> is = queues.iterator();
				while( is.hasNext())
				{
					Route r = is.next();
					if( log.isDebugEnabled())
						log.debug("Route to [" + r.getQueue() + "]");
				
					if( md == null )
						md = UtilMQ.getMbFolder( assembly.getLocalEnvironment().getRootElement(), "Destination/MQDestinationList/DestinationData", true);
				
					UtilMQ.setMbField(md, "queueName", r.getQueue());
					
					// Routes with replyTo get a copy of the message with MQMD ReplyToQ and
					// ReplyToQMgr set; the others send the incoming assembly unchanged.
					if( r.getReplyTo() != null )
					{
						// Keeps one copy alive at a time: the previous one is cleared once its
						// propagate has returned.
						if( mb!=null )
							mb.clearMessage();
						mb=new MbMessage(assembly.getMessage());
						MbElement mbf=UtilMQ.getMbFolder(mb.getRootElement(), "MQMD/ReplyToQ", false);
						mbf.setValue(r.getReplyTo());
						mbf=UtilMQ.getMbFolder(mb.getRootElement(), "MQMD/ReplyToQMgr", false);
						mbf.setValue(r.getReplyToQMgr());

						getOutputTerminal("out").propagate( new MbMessageAssembly(assembly,mb));
					}
					else
						getOutputTerminal("out").propagate( assembly);
				}
			}
		}
		catch( MbException ex)
		{
			// Broker exceptions are logged and rethrown; any other error, including no matching
			// default route, goes to the failure terminal and the message counts as handled.
			log.warn(ex.getMessage(), ex );
			throw ex;
		}catch( Throwable ex)
		{
			log.warn(ex.getMessage(), ex );
			UtilMQ.propagateFailure(this, ex.getMessage(), ex, assembly, null);		
			return;
		}
		finally
		{
			// Frees the last reply-to copy whether routing succeeded or failed.
			if( mb!=null )
				mb.clearMessage();
			
			sw.stop();
		}
	}
	
	
	/**
	 * Adds type to result when it matches; a subcodex route instead adds whatever the decoded code
	 * routes to. Codes compare by String.compareTo, so with codeStart "100" and codeEnd "199" the
	 * code "150" matches, "1500" matches too because '5' < '9', and "2" fails because '2' > '1'
	 * puts it past codeEnd.
	 */
	private void checkRoute(Route type, List<Route> result, Date dt, int depth, String source, String code, MbMessage mbm) throws Exception
	{
		if( log.isTraceEnabled())
		{
			log.trace( "ROUTE " + type + "  " 				
					+ (source.equalsIgnoreCase(type.getChannel()) ) + "  "
					+ (type.getCodeStart()==null || (code.compareTo(type.getCodeStart()) >= 0)) + "   "
					+ (type.getCodeEnd()==null   || (code.compareTo(type.getCodeEnd())   <= 0)) + "   "  
					+ (dt.compareTo( type.getStartDate()) >= 0) + "   "
					+ (type.getEndDate() == null || (dt.compareTo( type.getEndDate()) < 0)) + "   "
					+ (ACTIVE.equalsIgnoreCase( type.getStatus().trim() )));
		}
		// A null bound leaves that end of the code range open; startDate is inclusive, endDate
		// exclusive.
		if( (type.getCodeStart()==null || (code.compareTo(type.getCodeStart()) >= 0)) 
				&& (type.getCodeEnd()==null   || (code.compareTo(type.getCodeEnd())   <= 0)) 
				&& source.equalsIgnoreCase(type.getChannel())
				&& dt.compareTo( type.getStartDate()) >= 0 
				&& (type.getEndDate() == null || (dt.compareTo( type.getEndDate()) < 0))
				&& ACTIVE.equalsIgnoreCase( type.getStatus().trim() ))
		{
			String sc;
			if(    (sc=type.getSubcodex())!=null &&  sc.length() > 0 )
			{
				if( log.isTraceEnabled())
					log.trace("SC IS >>>>>> [" + sc + "]");

				// Text before the first "/" names the parser and the rest names its codex; a
				// subcodex without "/" makes substring throw.
				int ix = sc.indexOf("/");
				String parser = sc.substring(0,ix);
				sc=sc.substring(ix+1);

				CodexFactory cf;

				synchronized( cfmap )
				{
					// Built once per parser from the matching parser element of config and reused
					// until the next reload or delete.
					cf = cfmap.get("parser:" + parser );
					if( cf == null )
						cfmap.put("parser:" + parser, cf=new CodexFactory( this, config.getConfig("/*/parser[@id = '" + parser + "']")));
				}

				// If the factory has no such codex, this route adds nothing and phase one moves to
				// the next route.
				Codex cx = cf.getCodex(sc);
				if( log.isDebugEnabled())
					log.debug("SUBCODEX [" + parser + "] [" + sc + "]  CODEX [" + cx + "]");
				if( cx != null )
				{
					String raw = (String) mbm.evaluateXPath("string(/data/raw)");
					// The payload is carried base64-encoded in /data/raw and decoded whole into
					// msg.
					byte[] b=Util.base64Decode(raw);
					Map<String, Object> msg = new LinkedHashMap<String,Object>();
					if( cx.decode( new CodexContext(), msg, ByteBuffer.wrap(b)) )
					{
						if( log.isDebugEnabled())
							log.debug("SUBCODEX" + Util.dumpBean(msg));

						// The decoded "!code" replaces the code while source stays the same; the
						// nested lookup adds its own routes, default and additional included, to
						// the same result.
						String scode = (String) msg.get("!code");
						if( log.isDebugEnabled())
							log.debug("scode " + scode);

						getQueueName( result, depth+1, source, scode, mbm);
					}
					else
						log.warn("Unable to decode >>> " + Util.dumpBean(msg) );
				}
			}
			else
			{       
				if( log.isDebugEnabled())
				{
					log.debug("type queue return " + type.getQueue());
					log.debug("type replyTo return " + type.getReplyTo());
					log.debug("type replyToQMgr return " + type.getReplyToQMgr());
				}
				
				result.add(type);
			}
		}		
	}
	
	/**
	 * Fills result for one source and code in two phases: the first matching normal route or else
	 * a default, then every matching additional route. lockInterruptibly waits with no time limit,
	 * keeping reloads out for the whole lookup.
	 */
	private void getQueueName( List<Route> result, int depth, String source, String code, MbMessage mbm) throws Exception
	{
		configLock.lockInterruptibly();
		try
		{
			// Each subcodex hop adds one to depth, so at most 11 nested lookups (depths 0 to 10)
			// run before this throws, cutting off routes that lead back to themselves.
			if( depth > 10 ) //to detect loop routing
				throw new Exception("FATAL TOO DEEP " + depth);

			// One instant for the whole pass, so every route's date window is judged against the
			// same time.
			Date dt = new Date();
		
			//1st phase normal route 
			Iterator<Route> iterator =list.iterator();
			// Stops at the first route that adds anything, so config order decides which normal
			// route wins.
			while( iterator.hasNext() && result.isEmpty() )
			{
				Route type = iterator.next();
				
				checkRoute(type,  result, dt, depth,  source,  code,  mbm);
			}
			if( result.isEmpty())
			{
				// Falls back to the default for this source, then to the "*" default; with
				// neither, the exception sends the message to failure via evaluate.
				Route dr=defaultRoute.get(source);
				if( dr==null )
					dr=defaultRoute.get("*");
				
				if( dr == null )
					throw new Exception("No defaultRoute or '" + source +"'");
				
				result.add( dr );
			}
			
			//2nd phase additional route
			Iterator<Route> iterator2nd =additionalRoutes.iterator();
			while( iterator2nd.hasNext() )
			{
				Route type = iterator2nd.next();
				
				// An additional route that already matched as the first-phase route is not added twice.
				if( !result.contains(type))
					checkRoute(type,  result, dt, depth,  source,  code,  mbm);
			}
		}
		finally
			{configLock.unlock();}
	}
}
