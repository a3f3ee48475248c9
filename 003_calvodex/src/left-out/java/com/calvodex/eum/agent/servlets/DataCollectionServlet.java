/*
 * Serves data-collection requests over HTTP POST. It counts requests per hour window in static
 * fields and, when enabled, restricts callers to an IP allow-list. It then passes the XML from the
 * urlinfo parameter to the monitor configuration held by ObjectHolder, waits for the resulting
 * reports from ReportCollector and writes them back. Each returned report is also inspected, so
 * that a down monitor raises the current hour's down count. GET requests and blocked IPs receive a
 * small XML error document instead. The counters are static, shared by every request, and updated
 * under the class lock.
 */
package com.calvodex.eum.agent.servlets;

import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.agent.commframework.ReportCollector;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataCollectionServlet extends HttpServlet 
{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Built on the first filtered request and then cached for the life of the class. Entries are
	 * separated by "|", so the whole string also serves as a regex alternation.
	 */
	private static String iplist = null;
	
	public static  int prevCount=0; //request count of the previous hour
	
	/**
	 * Requests seen in the current hour window, which began at starttime.
	 */
	public static  int count=0;
	
	/**
	 * Number of hour windows since the last reset. It is set to 1 during hour 0 and raised on each
	 * rollover outside hour 0.
	 */
	public static  int hour=0;
	
	/**
	 * Sum of the request counts of completed windows since the last hour-0 reset; the running
	 * window is not included.
	 */
	public static  int totalReq=0;
	
	/**
	 * Start of the current counting window. It is first set when the class loads, then reset to
	 * the time of each request that rolls the window over.
	 */
	public static long starttime=System.currentTimeMillis();
	
	/**
	 * lastHrDown and currHrDown mirror prevCount and count, but for responses whose report showed
	 * availability 0. totDown sums completed windows in the same way totalReq does.
	 */
	public static int lastHrDown=0; 
	
	public static int currHrDown=0;
	
	public static int totDown=0; 
	
	/**
	 * Number of doPost calls in progress. Both the blocked-IP return and the finally block
	 * decrement it.
	 */
	public static int activeThreads=0;
	
	/**
	 * @see HttpServlet#doGet(HttpServletRequest req, HttpServletResponse resp)
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
	{
		// GET is always answered with the 5006 "Method Not Supported" document, whatever the
		// request holds. A write failure is only logged.
		EUMLog.log("AGENT", "Get Request is Not Allowed in DC. So Returned Back" );                                                           
        try
        {
        	resp.getWriter().print(InvalidRequestErrorXmlResponse());
        }
        catch (Exception e)
        {
        	EUMLog.log("AGENT", "Exception while write the Get Request is Not Allowed in DC msg : "+Util.getStackTrace(e));
        }

	}
	
	/**
	 * @see HttpServlet#doPost(HttpServletRequest req, HttpServletResponse resp)
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
	{
		resp.setCharacterEncoding("UTF-8");
        String requestip = req.getRemoteAddr();                                                                                            
        
        Logger.getLogger("default").info("[ DataCollectorServlet ] [ Request from Remost Host : "+requestip+"]");
        
        // Counted before the try/finally, so the blocked-IP return below must undo this increment
        // itself.
        synchronized(DataCollectionServlet.class) { activeThreads++; }
        
        String currentthread = Thread.currentThread().getName();
    	Long start=System.currentTimeMillis();
    	// The worker thread is renamed with the request start time so log lines can be tied to one
    	// request. The original name is restored on every exit that undoes the count.
    	String threadname = "DCServlet - "+new Date(start);
    	Thread.currentThread().setName(threadname);
    	
    	EUMLog.log( "AGENT", "DC Started in DC Servlet. CurrentThreadName : "+currentthread+" - Assign new ThreadName="+threadname);
    	
		// Rolls the hourly counters under the class lock. A request in the same clock hour as
		// starttime, and less than an hour after it, only bumps count. Otherwise the finished
		// window's count and down tally become prevCount and lastHrDown and are added to the
		// totals (except in hour 0), and a new window starts at this request with count 1. For
		// example, with starttime 10:15, a request at 10:50 raises count, while one at 11:05 rolls
		// over and increments hour.
		synchronized(DataCollectionServlet.class)
		{
		Calendar clr= Calendar.getInstance();
         
        clr.setTimeInMillis(starttime);
        
        int startHour=clr.get(Calendar.HOUR_OF_DAY);
        
        clr= Calendar.getInstance();
        
        clr.setTimeInMillis(System.currentTimeMillis());
        
        int curHour= clr.get(Calendar.HOUR_OF_DAY);
        // During hour 0, every request resets hour and the totals, so the daily figures restart
        // after midnight and the rollover below skips adding to them.
        if(curHour==0)
        {
                hour=1;
                totalReq=0;
                totDown=0;
        }
        if(startHour==curHour && System.currentTimeMillis()-starttime < 60*60*1000L)
        {
                count++;
        }
        else
        {
                        prevCount=count;
                        lastHrDown=currHrDown;
                        if(curHour!=0)
                        {
                               hour++;
                               totalReq+=prevCount;
                               totDown+=lastHrDown;
                        }
                        count=1;
                        currHrDown=0;
                        starttime=System.currentTimeMillis();


         
        }
        }
        // The allow-list applies only when this system property equals "true"; otherwise every
        // caller proceeds.
        if(System.getProperty( "site24x7" ) !=null && System.getProperty( "site24x7" ).equals( "true" ))
        {
        	if(iplist == null)
        	{
        		iplist = "203.0.113.101|203.0.113.102|203.0.113.103|203.0.113.104|203.0.113.105|203.0.113.106|203.0.113.107|203.0.113.108|203.0.113.109|203.0.113.110|203.0.113.111|203.0.113.112|203.0.113.113|203.0.113.114|203.0.113.115|203.0.113.116|203.0.113.117|203.0.113.118|203.0.113.119|203.0.113.120|203.0.113.121|172.31.255.2|203.0.113.122|203.0.113.123|127.0.0.1||203.0.113.124|203.0.113.125|203.0.113.126|203.0.113.127";
        		
            	// Extra entries from agent.allowedips are colon-separated; the colons become "|"
            	// so the entries join the list.
            	if( System.getProperty( "agent.allowedips" ) !=null  )
                {
            		String newips = System.getProperty( "agent.allowedips" );
            		newips = newips.replace( ":", "|" );
                	iplist = iplist +  "|" + newips;
                }
        		
        		EUMLog.log( "AGENT", "ALLOWED IP LIST : "+ iplist  );
        		
        	}
        	
        	// A full regex match against the list is tried first. If that fails, each token is
        	// compared either as an exact address or as a prefix that ends at a dot boundary.
        	if(!requestip.matches(iplist))
        	{
        		boolean blockaccess = true;
        		StringTokenizer tokens = new StringTokenizer(iplist, "|");
        		while(tokens.hasMoreTokens())
        		{
        			String token = tokens.nextToken();
        			// For token "a.b" and caller "a.b.c.d", startsWith holds and the next
        			// character is '.', so access is allowed; caller "a.bc.d" fails that test.
        			// charAt cannot overrun here, because a caller that starts with the token
        			// without equalling it is longer than the token.
        			if(requestip.equals(token) || (requestip.startsWith(token) && (token.endsWith(".") || requestip.charAt(token.length()) == '.')))
        			{
        				blockaccess = false;
        			}
        		}
        		
        		if(blockaccess)
        		{
        			EUMLog.log( "AGENT", requestip + ": Ip is not in the Allowed List. So Returned Back" );
                                                                       
                    try
                    {
                    	resp.getWriter().print(getIpErrorXmlResponse());
                    }
                    catch (Exception e)
                    {
                            EUMLog.log( "AGENT", "Exception while write the Ip Not Present msg : "+e);
                    }
                    Thread.currentThread().setName(currentthread);
                    synchronized(DataCollectionServlet.class) { activeThreads--; }
                    return;
        		}
        		else
        		{
        			EUMLog.log( "AGENT", requestip + ": Ip is not in the Allowed List. But it is Starts With the Allowed IP List. So Proceed for DC" );
        		}

        	}
        	
        }

		// urlinfo carries the monitor configuration as XML. A null value reaches
		// configxml.getBytes() below, and the resulting exception is logged by the outer catch,
		// leaving the response body empty.
		String configxml = req.getParameter("urlinfo");
		
		//WorkAround for Url Encoding problem 
		if(configxml != null && !configxml.startsWith("<?xml"))
		{
			int index = configxml.indexOf("<?xml");
			if(index != -1)
			{
				configxml = configxml.substring(index);
			}
		}
		
		EUMLog.log("AGENT", "[ DataCollectorServlet ]  Incoming Config Details are "+configxml);
		
		try
		{
			
			XMLDataReader x = new XMLDataReader( new ByteArrayInputStream( configxml.getBytes() ) );
			XMLNode node = x.getRootNode();
			String monitorType = (String)node.getAttribute("mt");
			
			// Only these monitor types have the REQUEST_HOST_NAME and REQUEST_HOST_IP placeholders
			// replaced with the caller's XML-escaped host name and address. If the replacement
			// fails, the unreplaced XML is kept and processing continues.
			if(monitorType != null && (monitorType.equals("SCREENSHOT") || monitorType.equals("URL") || monitorType.equals("URL-SEQ")))
			{
				try
				{
			      configxml = Util.findReplace(configxml, "REQUEST_HOST_NAME",Util.escapeXML(req.getRemoteHost())); 
			      configxml = Util.findReplace(configxml, "REQUEST_HOST_IP", Util.escapeXML(requestip));
			      EUMLog.log("AGENT", "[ DataCollectorServlet ]  Incoming Config Details are (after change)"+configxml);
			    }
			    catch(Exception e)
			    {
			       EUMLog.log("AGENT", "[ DataCollectorServlet ]  Exception="+e);
			    }
			
		    }

			EUMLog.log("AGENT", "Going to do DC for MonitorType " +monitorType + "");
			
			String key = "";
			String rep = "";
			ArrayList<String> mids = new ArrayList<String>();
                        // checkAndUpdateMonitor fills mids with the monitor ids whose reports are
                        // to be returned and returns a status string.
                        String status =ObjectHolder.getInstance().getMonitorConfDetails().checkAndUpdateMonitor(configxml, ""+req.getServerName(), ""+req.getServerPort(), "SITE24x7",mids );
			
                        EUMLog.log("AGENT", "[ DataCollectorServlet ]  [ Status Of Parsing ::: ] "+status);
			
			// On SUCCESS the request blocks, polling every 2 seconds for each monitor id in turn,
			// until ReportCollector has a report for it. The wait has no time limit.
			if(status.equalsIgnoreCase("SUCCESS"))
			{
		
				for (int i = 0; i < mids.size(); i++)
				{
					key = ""+mids.get(i);
					EUMLog.log("AGENT", "MIDS == "+ key);
					while(!ReportCollector.isReportAvailable(key))
					{
						try
						{
							EUMLog.log("AGENT", "[ DataCollectorServlet ]  waiting . No report avaliable for : "+ key);
							Thread.sleep(2000);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					
				
				}
			
			
			}
			// These three statuses send the not-in-sync error document instead of reports; the
			// finally block still runs on this return.
			if(status.equalsIgnoreCase("UPDATED_CONFIGURATION_NOT_AVAILABLE") || status.equalsIgnoreCase("CONFIGURATION_NOT_AVAILABLE") || status.equalsIgnoreCase("NO_PARAMETERS_NOT_AVAILABLE"))
			{
				/*Sync Problem with Server agent*/
				mids = new ArrayList<String>();
				resp.getWriter().print(Util.getConfigNotInSyncErrorResponse());
			
				return;
			}
			else
			{
				key = "";
				rep = "";
				// Reports are concatenated in mids order. With no ids, rep stays empty, nothing is
				// counted and an empty body is written.
				for (int i = 0; i < mids.size(); i++)
				{
					key = ""+mids.get(i);
					rep = rep + ReportCollector.getReport(key);
				}
				
				EUMLog.log("AGENT", "[ DataCollectorServlet ]  Report Sent : "+ rep);
				try
				{
					if(!rep.equals(""))
					{
						// Text before the first "<?xml" in the combined reports is dropped, and
						// the trimmed text is both parsed and sent.
						int index = rep.indexOf("<?xml");
						if(index != -1)
						{
							rep = rep.substring(index);
							
							XMLDataReader xmlData = new XMLDataReader( new ByteArrayInputStream( rep.getBytes() ) );
							XMLNode rootNode = xmlData.getRootNode();
				
							Vector<XMLNode> childNodes = (Vector<XMLNode>)rootNode.getChildNodes();
							// When the root has children, the first Url child whose availability
							// parses to 0 adds one down and ends the scan, so a response counts at
							// most once. Without children, the root's own availability is checked
							// instead.
							if(childNodes != null && childNodes.size() > 0)
							{
								for(int i = 0; i < childNodes.size(); i++)
								{
				
									XMLNode subNode = (XMLNode)childNodes.get(i);
									if(subNode.getNodeName().equals("Url"))
									{
										if(subNode.getAttribute("availability") != null)
										{
											int availability = Util.parseInt(subNode.getAttribute("availability")+"", 0);
											
											if(availability == 0)
											{
												synchronized(DataCollectionServlet.class) { currHrDown++; }
												break;
											}
										}
										
									}
								}
							}
							else
							{
								if(rootNode.getAttribute("availability") != null)
								{
									int availability = Util.parseInt(rootNode.getAttribute("availability")+"", 0);
									if(availability == 0)
									{
										synchronized(DataCollectionServlet.class) { currHrDown++; }
									}
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					// A failure while counting only skips the count; the report is still written
					// below.
					EUMLog.log("AGENT", "Exception occured while counting down monitors - "+e);
					EUMLog.log("AGENT", Util.getStackTrace(e));
				}
				
				resp.getWriter().print(rep);
			}
		}
		catch(Exception e)
		{
			// After any failure nothing more is written to the body; the finally block restores
			// the thread name and the active count.
			EUMLog.log("AGENT", "[ DataCollectorServlet ]  Exception while get the DC Response : "+e);
			e.printStackTrace();
			return;
		}
		finally
		{
			EUMLog.log( "AGENT", "DataCollection Finished in DC Servlet. " + "ThreadName="+threadname);
			Thread.currentThread().setName(currentthread);
			synchronized(DataCollectionServlet.class) { activeThreads--; }
		}

		
	}
	
	/**
	 * Reply for callers rejected by the allow-list: a DC element with error code 5004,
	 * availability 0 and the reason text.
	 */
	private String getIpErrorXmlResponse()
	{
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
		sb.append("\n<DC error_code=\"").append(String.valueOf(5004)).append("\"");
		sb.append(" availability=\"").append(String.valueOf(0)).append("\"");
		sb.append(" error_reason=\"").append("Request IP Blocked").append("\"");
		sb.append(">");
		sb.append("\n</DC>");

		return sb.toString();
	}
	
	/**
	 * Reply sent for GET requests. It has the same shape as the IP error, but with code 5006.
	 */
	private String InvalidRequestErrorXmlResponse()
	{
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
		sb.append("\n<DC error_code=\"").append(String.valueOf(5006)).append("\"");
		sb.append(" availability=\"").append(String.valueOf(0)).append("\"");
		sb.append(" error_reason=\"").append("Method Not Supported").append("\"");
		sb.append(">");
		sb.append("\n</DC>");

		return sb.toString();
	}

}
