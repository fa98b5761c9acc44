/*
 * Declares two notify callbacks: one takes field items, the other takes histogram items with a
 * handler and returns a string.
 */
package com.milefen.log.alert.report;

import com.milefen.log.space.agg.ClientHistoItem;

import java.util.List;

public interface HistoListener  {
	public void notify(String subscriberReady,  List<FieldItem> loadLogSummary);
	public String notify(String subscriberReady, List<ClientHistoItem> histoItems, HistogramHandler histoHandler);
}
