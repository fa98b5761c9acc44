/*
 * Builds one dashboard report from a list of task runners the first time the histogram notify is
 * called. Paths are fixed at construction from the report directory, the current date and the
 * report's department. Notify writes each task's chart data under the data directory and compiles
 * a sub-report for each task that has results, then hands all sub-reports to MultiChartGenerator.
 * The result can be emailed through AdminSpace, and the caller gets back a path under /reports.
 * The fired flag makes every later call return without doing any work.
 */
package com.milefen.log.alert.report;

import com.milefen.admin.AdminSpace;
import com.milefen.common.DateUtil;
import com.milefen.common.file.FileUtil;
import com.milefen.log.LogProperties;
import com.milefen.log.fields.FieldSet;
import com.milefen.log.jreport.JReport;
import com.milefen.log.jreport.TaskRunner;
import com.milefen.log.space.LogRequest;
import com.milefen.log.space.agg.ClientHistoItem;
import com.llabs.report.MultiChartGenerator;
import com.llabs.report.SubReportTemplater;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTimeUtils;

public class JasperDashboardGenerator implements HistoListener {
	
	private static final Logger LOGGER = Logger.getLogger(JasperDashboardGenerator.class);
	private String emailFrom;
	private boolean isEmailingReport;
	private String emailTo;
	private String emailSubject;
	private String emailMessage;
	/**
	 * Dated with the time this object is built, not the time notify runs; the constructor appends
	 * the department.
	 */
	private String reportDir = LogProperties.getReportDir() + "/" +  DateUtil.shortDateFormat.print(DateTimeUtils.currentTimeMillis())  ;
	private String reportPath = "/reports" + "/" +  DateUtil.shortDateFormat.print(DateTimeUtils.currentTimeMillis());
	/**
	 * Set again in the constructor, once reportDir has the department.
	 */
	private String dataDir = reportDir +"/data";
	private AdminSpace adminSpace;
	/**
	 * Set by the first histogram notify and never reset, so each instance produces at most one
	 * report.
	 */
	private boolean fired = false;
	private String subtitle;
	private final List<TaskRunner> tasks;
	private final JReport jreport;
	private final LogRequest logRequest;


	public JasperDashboardGenerator(LogRequest request, String searchName, String subtitle, 
			boolean isEmailingReport, AdminSpace adminSpace, String emailFrom, String emailTo, String emailSubject, String emailMessage, 
			FieldSet fieldSet, List<TaskRunner> tasks, JReport jreport) {
		this.logRequest = request;
		this.subtitle = subtitle;
		this.tasks = tasks;
		this.isEmailingReport = isEmailingReport;
		this.adminSpace = adminSpace;
		this.emailFrom = emailFrom;
		this.emailTo = emailTo;
		this.emailSubject = emailSubject;
		this.emailMessage = emailMessage;
		this.jreport = jreport;
		reportDir = reportDir +"/"+ jreport.department;
		dataDir = reportDir +"/data";
		reportPath = reportPath +"/" + jreport.department;

	}
	
	

	public String notify(String subscriberReady, List<ClientHistoItem> histoItems, HistogramHandler histoHandler) {
		try {
			// Test-and-set under the lock so that two concurrent calls cannot both generate the
			// report.
			synchronized (this) {
				if (fired) return "Already fired";
				else fired = true;
			}
			LOGGER.info("Generating File:"+ subscriberReady);
	        FileUtil.mkdir(reportDir );
	        FileUtil.mkdir(dataDir);
	        
	        int id = 0;
	        String bogusDSName = null;
	        SubReportTemplater[] reportTemplates = new SubReportTemplater[tasks.size()];
	        for(TaskRunner task : tasks) {
	        	try {
		        	
		        	// continue skips the id increment below, so tasks without results take no
		        	// slot; e.g. tasks A (no results), B and C fill slots 0 and 1 and leave slot 2
		        	// null.
		        	if (! task.hasResults()) continue;
		        	String dataFile = task.writeChartData(dataDir);
		        	SubReportTemplater subReport = new SubReportTemplater(id, task.searchName, task.searchString, dataFile, task.getSearchEventHandler().generatedHisto.get(0).getGroupCount());
		        	subReport.compileJasper();
		        	reportTemplates[id] = subReport;
		        	// Keeps the last non-null data file, which is later passed as the main
		        	// report's data source.
		        	if (dataFile != null) bogusDSName = dataFile;
	        	} catch (Throwable t) {
	        		// A failing task still advances id after this catch, which leaves its slot
	        		// null.
	        		LOGGER.warn("Failed to get data:" + task, t);
	        	}
	        	id++;
	        }
	        
	        LOGGER.info("Tasks:" + tasks.size() + " DSName:"+ bogusDSName);
			// No task wrote a data file, so there is no data source for the main report.
			if(bogusDSName == null) {
				String errorMsg = "Failed to get DataSources from Tasks:"+ tasks;
				LOGGER.error(errorMsg);
				return errorMsg;
	
			}
			
			String reportName = ReportUtils.makeReportFilename(jreport.name);
			String timeRange = logRequest.getStartTime() + " <=> " + logRequest.getEndTime();
			String generatedReport = MultiChartGenerator.generateReport(jreport.name, subtitle,"jrxml-templates/dashboardReport.jrxml", reportDir+"/" + reportName, bogusDSName, reportTemplates, jreport.logo, timeRange);
			
			if (isEmailingReport) {
				// Recipients are split on commas with no trimming, so spaces around addresses are
				// kept.
				adminSpace.sendEmail(emailFrom, Arrays.asList(emailTo.split(",")), emailSubject, emailMessage, new String[]{generatedReport});
			}
			
			
			// The returned path uses the /reports prefix, not the file-system directory where the
			// file was written.
			return reportPath + "/" + reportName;
		} catch (Throwable t) {
			// Any error, including one from sending email, is logged and turned into a message
			// string instead of being thrown.
			LOGGER.error("ERROR!:" + subscriberReady, t);
			return "Failed to execute Report:" + t.getMessage();
		}
	}



	/**
	 * Turns emailing on after construction and overwrites the email settings given to the
	 * constructor.
	 */
	public void setupEmail(AdminSpace adminSpace, String emailFrom,String emailTo, String emailSubject, String emailMessage) {
		isEmailingReport =true;
		this.adminSpace = adminSpace;
		this.emailFrom = emailFrom;
		this.emailTo = emailTo;
		this.emailSubject = emailSubject;
		this.emailMessage= emailMessage;
	}
	/**
	 * Field-summary notifications do nothing; only the histogram variant produces a report.
	 */
	public void notify(String subscriberReady,  List<FieldItem> loadLogSummary) {
	}
		
}
