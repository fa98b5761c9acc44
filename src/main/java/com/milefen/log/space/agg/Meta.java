/*
 * Holds mutable chart metadata in public fields: series setup by name, series names, an XML
 * string, pie data and maximum values keyed by integer.
 */
package com.milefen.log.space.agg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Meta {

	public  Map<String, ClientHistoItem.SeriesValue> seriesSetup = new HashMap<String, ClientHistoItem.SeriesValue>();
	public List<String> allSeriesNames = new ArrayList<String>();
	public String xml;
	/**
	 * Unlike the other collections this starts as null until a caller assigns it.
	 */
	public List<ClientHistoItem.PieValue> pieChartData;
    public Map<Integer, Double> maxValues = new HashMap<Integer, Double>();
}
