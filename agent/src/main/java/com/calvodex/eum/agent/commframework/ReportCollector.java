package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.util.EUMLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reports are kept in one static map shared by all callers, keyed by report id.
 */
public class ReportCollector {
	private static ConcurrentHashMap<String,String> idVsReport = new ConcurrentHashMap<String,String>();
	
	public static ReportCollector rp = null;
	public static ReportCollector getInstance(){
		if(rp == null)
			rp = new ReportCollector();
		return rp;
	}
	
	public static void updateReport(String id,String report){
		INFO("[ ReportCollector ] [ Report Received for "+id+"]");
		idVsReport.put(id,report);
	}
	public static void INFO(String msg){
		EUMLog.log("AGENT",msg);
	}
	public static String getReport(String id){
		// Removing the entry means each report can be fetched only once.
		String report = idVsReport.remove(id);
		if(report != null)
			return(report);
		else 
			return "REPORT NOT AVAILABLE";
	}
	public static boolean isReportAvailable(String id){
		return idVsReport.containsKey(id);
	}
	
	
	
	/*
	 * To Find all the reports of reports for a Host
	 * Find all the reports starts with Host name and returns the concantanated string of reports
	 * As well as removes it from idVsReport HashMap
	 * i.e <DC><TC><UR a=""/><UR /></TC></DC>
	 */
	public static String getReportForHost(String app,String hp){
		String reportXMLData = "";
		boolean reportAvail = false;
		ArrayList<String> listToRemove = new ArrayList<String>();
		EUMLog.log("AGENT","Getting report for "+hp+" ==> "+idVsReport);
		//Search in the idVsReport
		
		try{
			hp = app+"_"+hp+"_";
			Set<String> st = idVsReport.keySet();
			Iterator<String> itr = st.iterator();
			while(itr.hasNext()){
				try{
					String id = itr.next();
					// Ids match by prefix app + "_" + hp + "_", so app "A" and hp "h_80" collect every
					// id starting with "A_h_80_", and not those of "h_8080".
					if(id.startsWith(hp)){
						reportAvail = true;
						String temp = ""+idVsReport.get(id);
						// The id is queued for removal before parsing, so a report with no "<DC"
						// is still discarded even though the substring throws.
						listToRemove.add(id);
						temp = temp.substring(temp.indexOf("<DC"));
						reportXMLData += temp;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			reportXMLData = "<?xml version=\"1.0\" standalone=\"no\"?>" + "<APP>"+reportXMLData+"</APP>";
			EUMLog.log("AGENT","Report for "+hp+" Available -\n"+reportXMLData);
		}catch(Exception e){
			e.printStackTrace();
		}
		finally{
			try{
				EUMLog.log("AGENT","LIST TO REMOVE REPORT => "+listToRemove);
				// Runs in finally so matched reports are removed even if building the XML fails.
				idVsReport.keySet().removeAll(listToRemove);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}		
		// Returns an empty string, not an empty <APP> document, when nothing matched.
		if(reportAvail)
			return reportXMLData;
		else
			return "";
	}
	
}
