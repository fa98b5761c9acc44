/*
 * Collects histogram and summary results that search providers push for each subscriber, merges
 * them into one aggregate per subscriber, and sends batched updates to a listener. It also
 * reshapes the aggregate for the client: it trims series to top limits, assigns series to groups,
 * and adapts the data for table and pie charts. Other helpers turn bucket hit counts into time
 * windows and into ranked host and source summaries. The requests map is shared with the caller,
 * and the handle methods look up each subscriber's request in it, so addSubscriber must run before
 * results arrive. Notifications go nowhere until setListener has been called.
 */
package com.milefen.log.alert.report;

import com.milefen.common.DateUtil;
import com.milefen.log.LogProperties;
import com.milefen.log.fields.FieldSet;
import com.milefen.log.search.Bucket;
import com.milefen.log.search.Query;
import com.milefen.log.space.LogRequest;
import com.milefen.log.space.LogSpace;
import com.milefen.log.space.agg.ClientHistoAssembler;
import com.milefen.log.space.agg.ClientHistoItem;
import com.milefen.log.space.agg.ClientHistoItem.SeriesValue;
import com.milefen.log.space.agg.HistoAssembler2;
import com.milefen.log.space.agg.Meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class HistogramHandler  {
	
	/**
	 * Used in place of a query's top limit when that query reports -1.
	 */
	private static final int DEFAULT_TOP_LIMIT = LogProperties.getDefautTopLimit();
	/**
	 * Milliseconds to wait before a flush, so results arriving close together go out in one
	 * notification per subscriber.
	 */
	private static final int FLEX_NOTIFY_DELAY = 500;
	private static final Logger LOGGER = Logger.getLogger(HistogramHandler.class);
	
	DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm");
	DateTimeFormatter formatter2 = DateTimeFormat.forPattern("MMdd HH:mm");
	DateTimeFormatter formatter3 = DateTimeFormat.shortDateTime();
	
	/**
	 * This is the caller's own map instance. Puts and removes here, and stop(), are visible to the
	 * caller as well.
	 */
	private ConcurrentHashMap<String, LogRequest> requests;
	/**
	 * One aggregate Bucket per subscriber. The first summary bucket received becomes the
	 * aggregate, and later buckets are merged into it.
	 */
	private ConcurrentHashMap<String, Bucket> summary = new ConcurrentHashMap<String,Bucket>();
	

	/**
	 * Per-subscriber aggregate histogram. The monitor of this map guards creating, merging and
	 * removing entries in handle and cancelSubscriber.
	 */
	ConcurrentHashMap<String,List<Map<String,Bucket>>> histos = new ConcurrentHashMap<String,List<Map<String,Bucket>>>();
	/**
	 * Per subscriber, the latest histoSize reported by each provider id. getHistoSizeFor adds
	 * these up.
	 */
	private ConcurrentHashMap<String,ConcurrentHashMap<String,Integer>> histoSizes = new ConcurrentHashMap<String, ConcurrentHashMap<String,Integer>>();
	
	HistoAssembler2 histoReducer = new HistoAssembler2();
	ClientHistoAssembler histoAssembler = new ClientHistoAssembler();

	/**
	 * Subscribers waiting for a flush. A set collapses repeats into one notify per flush, and the
	 * copy-on-write set lets provider threads add while a flush is copying it.
	 */
	CopyOnWriteArraySet<String> histoItemsToNotifyClientWith = new CopyOnWriteArraySet<String>();
	CopyOnWriteArraySet<String> summaryItemsToNotifyClientWith = new CopyOnWriteArraySet<String>();
	private final ScheduledExecutorService scheduler;
	private HistoListener listener;

	private List<FieldSet> fieldSets;
	
	public HistogramHandler(ScheduledExecutorService scheduler, ConcurrentHashMap<String, LogRequest> requestMap, List<FieldSet> fieldSets) {
		super();
		this.scheduler = scheduler;
		this.requests = requestMap;
		this.fieldSets = fieldSets;
	}


	public void addSubscriber(String subscriber) {
	}
	
	public void addSubscriber(final String subscriber, LogRequest request) {
		addSubscriber(subscriber);
		requests.put(subscriber, request);
		
		// Expiry is the request's time-to-live plus one minute, in seconds. For example, 10
		// minutes gives 660 s before cancelSubscriber runs.
		scheduler.schedule(new Runnable() { public void run() { cancelSubscriber(subscriber); }}, (request.getTimeToLiveMins() * 60) + 60, TimeUnit.SECONDS);
	}
	
	public void cancelSubscriber(String subscriber) {
		// Null or blank names are ignored, so nothing is removed for them.
		if (subscriber == null || subscriber.trim().length() == 0) {
			return;
		}
		LOGGER.info("LOGGER OldSubscriber Cancelling:" + subscriber);
		requests.remove(subscriber);
		summary.remove(subscriber);
		// Under the histos lock, so a provider result being handled keeps its size map.
		synchronized(histos) {
			histos.remove(subscriber);
			histoSizes.remove(subscriber);
		}
	}
	
	public void handle(Bucket event) {
	}

	int count = 0;
	
	/**
	 * Merges one provider's histogram into the subscriber's aggregate. The first result for a
	 * subscriber creates an empty aggregate through newHistogram, using the subscriber's request
	 * from the shared map. When no aggregate comes back, the incoming list itself becomes the
	 * aggregate. The provider's size is recorded under the same lock. Marking the subscriber and
	 * scheduling the flush happen outside the lock.
	 */
	@SuppressWarnings("null")
	public void handle(String providerId, String subscriber,  int  histoSize, List<Map<String,Bucket>> inHisto) {
		LOGGER.info(String.format("LOGGER Incoming HistoResults [%s] [%s]", providerId, subscriber));

		synchronized(histos) {
			if (!histos.containsKey(subscriber)) {
				
				LogRequest request = requests.get(subscriber);
				List<Map<String, Bucket>> aggHisto = histoReducer.newHistogram(request);
				histos.put(subscriber, aggHisto);
				histoSizes.put(subscriber, new ConcurrentHashMap<String, Integer>());
			}
			List<Map<String,Bucket>> aggHisto = histos.get(subscriber);
			
			if (aggHisto == null) {
				// The incoming buckets are stored as they are in this branch, so their times are
				// converted with fromUTC first. The merge path hands that conversion to the
				// reducer instead.
				for (Map<String, Bucket> map : inHisto) {
					if (map != null) {
						for (Bucket bucket : map.values()) {
							bucket.fromUTC();
						}
					}
				}
				histos.put(subscriber, inHisto);
	
			} else {
				
				histoReducer.handle(aggHisto, inHisto, requests.get(subscriber));
			}
		
			ConcurrentHashMap<String, Integer> histoSizesFo = histoSizes.get(subscriber);
			// Replaces rather than adds, so a provider that reports twice counts once with its
			// latest size.
			histoSizesFo.put(providerId, histoSize);
		}
		
		histoItemsToNotifyClientWith.add(subscriber);
		scheduler.schedule(new Runnable() { public void run() { flushNotificationsToTheClient(); }}, FLEX_NOTIFY_DELAY, TimeUnit.MILLISECONDS);	
	}
	
	/**
	 * Synchronized on this, so flushes run one at a time and never overlap the merge block in
	 * handleSummary.
	 */
	private synchronized void flushNotificationsToTheClient() {
			try {
				// clones the subscriber lists to prevent iteration concurrency
				// problems, and removes only what was cloned, so a subscriber added
				// while the clients are notified waits for the next flush
				HashSet<String> copyOfTags = new HashSet<String>(histoItemsToNotifyClientWith);
				histoItemsToNotifyClientWith.removeAll(copyOfTags);
				HashSet<String> copyOfSummaries = new HashSet<String>(summaryItemsToNotifyClientWith);
				summaryItemsToNotifyClientWith.removeAll(copyOfSummaries);
				
				for (String subscriberReady : copyOfTags) {

					// The subscriber has already been taken off the pending set, so with no
					// listener its update is dropped, not retried.
					if (listener == null) {
						LOGGER.error("HistHandler.Listener is not set:" + subscriberReady);
						continue;
					}

					listener.notify(subscriberReady, getHistogramForClient(subscriberReady, "SCHEDULE_FIRE", fieldSets), this);
				}
				for (String subscriberReady : copyOfSummaries) {
					// Summary updates go through the listener's other notify overload, built with
					// the constructor's field sets.
					if (listener != null) listener.notify(subscriberReady, loadLogSummary(subscriberReady, null, fieldSetSpace));
				}
			} catch (Throwable t) {
				LOGGER.warn("Failed to notify client:" + t.getMessage(), t);
			}
	}

	/**
	 * Gives loadLogSummary the field sets handed to the constructor.
	 */
	private final LogSpace fieldSetSpace = new LogSpace() {
		// Finds a field set by linear search over the constructor's list and returns null when no
		// id matches.
		public FieldSet getFieldSet(String id) {
			for (FieldSet fieldSet : fieldSets) {
				if (fieldSet.getId().equals(id)) return fieldSet;
			}
			return null;
		}
	};

	public void setListener(HistoListener listener) {
		this.listener = listener;
	}
	
	
	/**
	 * Builds the client view of a subscriber's aggregate. It returns null when the request is no
	 * longer in the map, for example after expiry; context only appears in that log line. The
	 * assembler fills functionTags, keyed by query source position, and the overload below uses it
	 * for grouping and eviction.
	 */
	public List<ClientHistoItem> getHistogramForClient(final String subscriber, String context, List<FieldSet> fieldSets) {
		LogRequest request = requests.get(subscriber);

		if (request == null) {
			LOGGER.warn(new StringBuilder()
				.append("Notify Execute Failed - request not found:[") 
				.append(subscriber).append("]")
				.append(" Context:").append(context)
				.append(" Reqs:")
				.append(requests.keySet()).toString());
			return null;
		}

		HashMap<Integer, Set<String>> functionTags = new HashMap<Integer, Set<String>>();
		List<ClientHistoItem> rawResult = histoAssembler.getClientHistoFromRawHisto(request, histos.get(subscriber), functionTags, fieldSets);
		
		List<ClientHistoItem> cloned = null;
		List<ClientHistoItem> finalResult = getHistogramForClient(subscriber, request, rawResult, functionTags);
		
		if (cloned != null && finalResult.size() > 0) {
			cloned.get(0).meta = new Meta();
			cloned.get(0).meta.allSeriesNames = finalResult.get(0).meta.allSeriesNames;
		}

		return finalResult;	
	}

	public List<ClientHistoItem> getHistogramForClient(String subscriber, LogRequest request, List<ClientHistoItem> result, Map<Integer,Set<String>> functionTags) {
		// Works in place on the items. It trims series to top limits, names and groups series on
		// the first item, sorts, applies the table or pie adapters, and escapes last.
		if (result.size() == 0) {
			return result;
		}
		String fullPattern = request.query(0).fullPattern();
		// Table charts keep every series on the items. Their per-query eviction lists are still
		// built and passed to the table adapter.
		boolean isEvicting =  !fullPattern.contains("chart(table)");
		boolean isVerbose = request.isVerbose();
		
		// chops off down to the limit
		List<List<String>> evictOrderByGroup = getGroupBasedHitMap(result, request.queries().size(), isVerbose);
		HashSet<String> evicting = new HashSet<String>();
		
		List<List<String>> evictionList = new ArrayList<List<String>>();
		
			int qPos = 0;
			// After the loop this holds the last query's raw topLimit, possibly -1. The table path
			// turns -1 into 25.
			int topLimit = 25;
			for (List<String> evictListForQuery : evictOrderByGroup) {
				Query query = request.query(qPos++);
				int topLimitForQuery = query.topLimit();
				topLimit = topLimitForQuery;
				int position = query.getSourcePos();
				if (topLimitForQuery == -1) topLimitForQuery = DEFAULT_TOP_LIMIT;
				
				// Nothing is recorded in evictionList for a query with fewer series than its
				// limit, so evictionList can hold fewer entries than there are queries.
				if (topLimitForQuery <= evictListForQuery.size()) {
				
					List<String> seriesToEvict = new ArrayList<String>();
					
					// Only group-by queries choose series to evict. Other queries record an empty
					// list.
					if (query.isGroupBy()) {
						seriesToEvict.clear();
						
						Set<String> tags = functionTags.get(position);
						if (tags == null) {
							LOGGER.warn("No TAGs for query.position:" + position + " TAGS:" + functionTags);
							// With no tags for this source position, the query adds nothing to
							// evictionList and evicts nothing.
							continue;
						}
						Map<String,AtomicInteger> evictCount = new HashMap<String, AtomicInteger>();
						// The input is ordered by descending hits, so each tag keeps its first
						// topLimit series and evicts the rest. With a limit of 2 and one tag's
						// series ordered a1, a2, a3, only a3 is evicted. Series matching no tag
						// share the "" count, and when several tags match, the last one iterated
						// wins.
						for (String evictItem : evictListForQuery) {
							String thisTag = "";
							for (String tag : tags) {
								if (evictItem.contains(tag)) thisTag = tag;
							}
							if (!evictCount.containsKey(thisTag)) evictCount.put(thisTag, new AtomicInteger());
							evictCount.get(thisTag).incrementAndGet();
							if (evictCount.get(thisTag).intValue() > topLimitForQuery) seriesToEvict.add(evictItem);
									
						}
					} 

					evictionList.add(new ArrayList<String>(seriesToEvict));
					
					// trim to top limits
					for (ClientHistoItem item : result) {
						if (isEvicting) {
							// Only the names evicted are collected, for the verbose count.
							evicting.addAll(item.evict(seriesToEvict));
						} 
					}
				}
			}
			// guard against very long series names
			String evictOrderString = evictOrderByGroup.toString();
			if (evictOrderString.length() > LogProperties.getMaxSeriesTotal()) {
				evictOrderString = evictOrderString.substring(0, LogProperties.getMaxSeriesTotal());
			}
			
			if (isVerbose) {
				LOGGER.info("LOGGER Queries:" + request.queries());
				LOGGER.info("LOGGER Series:" + evictOrderByGroup);
				LOGGER.info("LOGGER Evicting:" + evicting.size());
			}
			final ClientHistoItem firstItem = result.get(0);
			
			// Rebuilds firstItem.meta.allSeriesNames from the queries.
			getSearchSeriesFromQueriesAndSetupFirstItemWithSeriesNames(request.queries(), result, firstItem, functionTags, isVerbose);

			
			if (isVerbose) LOGGER.info("LOGGER Series:" + firstItem.meta.allSeriesNames);
			// The order is copied before the sort below, so the table adapter gets both the query
			// order and the sorted order.
			final List<String> allSeriesNames = new ArrayList<String>(firstItem.meta.allSeriesNames);
			// for summary sorts in descending order
			if (request.getBucketCount() == 1 && !fullPattern.contains("chart(table)")) {
				Collections.sort( firstItem.meta.allSeriesNames, new Comparator<String>() {
					public int compare(String o1, String o2) {
						return new Double(firstItem.series.get(o2).value).compareTo( new Double(firstItem.series.get(o1).value));
					}});
			}
			
			updateHistogramForTable(result, fullPattern, topLimit, firstItem.meta.allSeriesNames, evictionList, request, allSeriesNames);
			updateHistogramForPieChart(result, fullPattern, firstItem);

			// Escaping runs last, after every adapter has read the unescaped names.
			for (ClientHistoItem clientHistoItem : result) {
				clientHistoItem.escapeForPresentation();
				
			}
		return result;	
	}

	private void updateHistogramForPieChart(List<ClientHistoItem> result, String fullPattern,  ClientHistoItem firstItem) {
		if (fullPattern.contains("chart(pie)")) {
			firstItem.applyPieChartData(result);
		}
	}

	private void updateHistogramForTable(List<ClientHistoItem> result, String fullPattern, int topLimit, List<String> topSeriesList, List<List<String>> evictionList, LogRequest request, List<String> seriesList) {
		if (fullPattern.contains("chart(table)")) {
			String topFieldName = getTopFieldName(fullPattern);
			ClientHistoItem clientHistoItem = result.get(0);
			
			// A single item becomes a table with group-by details. The second-to-last argument is
			// whether the pattern lacks "bottom", and the last argument is always true in this
			// branch. Several items become a time-series table.
			if (result.size() == 1) {
				if (topLimit == -1) topLimit = 25;
				String groupByFieldname = request.getGroupByFieldname();
				boolean isGroupedBy = fullPattern.contains("groupBy");
				clientHistoItem.adaptToXML("", isGroupedBy, groupByFieldname, "", topFieldName, topLimit, topSeriesList, evictionList, seriesList, scheduler,!fullPattern.contains("bottom"), fullPattern.contains("chart(table)"));
			} else  {
				clientHistoItem.adaptTimeSeriesToXML(result);
			}
			
		}
	}

	private String getTopFieldName(String fullPattern) {
		// Takes the text inside the first "top(" or, failing that, "bottom(" and returns its
		// second comma-separated part. For example, "top(5,host)" gives "host" and "top(5)" gives
		// "".
		int topIndex = fullPattern.indexOf("top(");
		if (topIndex == -1) topIndex = fullPattern.indexOf("bottom(") + "bottom(".length();
		else topIndex += "top(".length();
		String topValue = fullPattern.substring(topIndex, fullPattern.indexOf(")", topIndex));
		if (topValue.contains(",")) {
			String[] split = topValue.split(",");
			if (split.length > 1) return split[1];
		}
		return "";
	}


	/**
	 * Gives every series of every query a group id, registers it on the first item with value 0,
	 * and stores the de-duplicated names, in query order, as allSeriesNames. Group-by series take
	 * their ids from getSeriesGroupMap. Simple queries take consecutive ids within a run of the
	 * same source position.
	 */
	void getSearchSeriesFromQueriesAndSetupFirstItemWithSeriesNames(List<Query> queries, List<ClientHistoItem> result, ClientHistoItem firstItem, Map<Integer,Set<String>> functionTags, boolean verbose) {
			int groupId = 0;
			int lastSimpleQPos = 0;
			List<String> series = new ArrayList<String>();
			
			for (Query query : queries) {
				boolean isSimpleSearch = !query.isGroupBy();
				
				List<String> seriesForQuery = getSeriesForQuery(query.position(),result);
				Map<String, Integer> seriesGroupMapping = getSeriesGroupMap(query.position(), seriesForQuery, functionTags.get(query.getSourcePos()));
				
				if (verbose) {
					int position = query.getSourcePos();
					LOGGER.info(position + "." + groupId + " Series:" + seriesForQuery);
					LOGGER.info(position + "." + groupId + " Tags:" + functionTags.get(query.getSourcePos()));
					LOGGER.info(position + "." + groupId + " SeriesToGroupIds:" + seriesGroupMapping);
				}
				
				// Group-by queries always start at 0, and a simple query starts at 0 when its
				// source position differs from the previous simple query's. Simple queries at
				// sources 0, 0, 1 get ids 0, 1, 0.
				if (!isSimpleSearch || query.getSourcePos() != lastSimpleQPos) {
					groupId= 0;
				}
				
				for (String seriesName : seriesForQuery) {
					
					if (!isSimpleSearch) {
						// When no mapping is found, the series keeps whatever groupId was current.
						if (seriesGroupMapping.containsKey(seriesName)) {
							groupId = seriesGroupMapping.get(seriesName);
						} else {
							LOGGER.warn("Failed to get GroupId for series[" + seriesName + "]");
						}
					}
					firstItem.incrementSpecial(seriesName, 0, query.getSourcePos(), groupId);
					if (!series.contains(seriesName)) series.add(seriesName);
				}				
				
				if (isSimpleSearch) {
					groupId++;
					lastSimpleQPos = query.getSourcePos();
				} else {
					groupId = 0;
				}
			}
			firstItem.meta.allSeriesNames = series;
		
		
	}
	
	// returns what position the query should appear in the firstItem
	public int getGroupIndex(int querySource, int queryNumber, List<Query> queries) {
		// Source 0 maps straight to the query number. Otherwise the count restarts at every query
		// below querySource and rises for each later one. With sources [0,1,1] at positions
		// [0,1,2], querySource 1 and queryNumber 2 give 1. It returns 0 when the position is not
		// found.
		if (querySource == 0) return queryNumber;
		int groupId = 0;
		for (Query query : queries) {
			if (query.getSourcePos() < querySource) {
				groupId = 0;
			} else {
				if (query.position() == queryNumber) {
					return groupId;
				} 
				groupId++;
			}
		}
		return 0;
	}
	
	/** goes through all queries, groups up series by their position and returns a list of queries and their series sorted by hit count across the IO window - for eviction
	 * This can leave series that have no hits in the latest IO window - eg It, SMSC, GTW, ADM might be three series but no hits for ADM in the latest IO window because it doesnt get executed often*/
	List<List<String>> getGroupBasedHitMap(List<ClientHistoItem> result, int queryCount, boolean verbose) {
		// Adds up each series' values across every item. queryPos is taken from the first item
		// that holds the name.
		Set<String> series = new HashSet<String>();
		Map<String,SeriesValue> hitMap = new HashMap<String,SeriesValue>();

		for (ClientHistoItem clientHistoItem : result) {
			Set<String> keySet = clientHistoItem.series.keySet();
			series.addAll(keySet);
			for (String key : keySet) {
				SeriesValue histoServiceValue = clientHistoItem.series.get(key);
				if (!hitMap.containsKey(key)) {
					SeriesValue sv = new SeriesValue(key);
					sv.queryPos = histoServiceValue.queryPos;
					hitMap.put(key,sv);
				}
				hitMap.get(key).increment(histoServiceValue.value);
			}
		}
		if (verbose) LOGGER.info("LOGGER ClientHistoItem Series:" + series);
		ArrayList<SeriesValue> seriesSortedByValueLists = new ArrayList<SeriesValue>(hitMap.values());
		Collections.sort(seriesSortedByValueLists, new Comparator<SeriesValue>() {
			// descending sort
			public int compare(SeriesValue o1, SeriesValue o2) {
				return new Double(o2.value).compareTo(new Double(o1.value));
			}});

		ArrayList<List<String>> results = new ArrayList<List<String>>();
		// One list per query index from 0 to queryCount-1, each in descending order of hits.
		// Series whose queryPos is outside that range are left out.
		for (int i = 0; i < queryCount; i++) {
			ArrayList<String> seriesForQuery = new ArrayList<String>();
			results.add(seriesForQuery);
			for (SeriesValue sv : seriesSortedByValueLists) {
				if (sv.queryPos == i) {
					seriesForQuery.add(sv.label);
				}
			}
		}
				
		return results;
	}
		
	

	private List<String> getSeriesForQuery(int qPos, List<ClientHistoItem> histogram) {
		
		// A TreeMap of TreeSets orders labels by groupId and then alphabetically within a group,
		// and drops duplicates.
		Map<Integer,TreeSet<String>> allSeries = new TreeMap<Integer,TreeSet<String>>();

		for (ClientHistoItem clientHistoItem : histogram) {
			List<SeriesValue> seriesNames = clientHistoItem.getSeriesNames(qPos);
			for (SeriesValue  seriesValue: seriesNames) {
				if (!allSeries.containsKey(seriesValue.groupId)) {
					allSeries.put(new Integer(seriesValue.groupId), new TreeSet<String>());
				}
				allSeries.get(seriesValue.groupId).add(seriesValue.label);
			}
		}
		ArrayList<String> results = new ArrayList<String>();
		for (Entry<Integer, TreeSet<String>> entry : allSeries.entrySet()) {
			results.addAll(entry.getValue());
		}
		return results;
	}

	private Map<String,Integer> getSeriesGroupMap(int qPos, List<String> series, Set<String> tagsForQuery) {
		Map<String,Integer> result = new HashMap<String, Integer>();
		// With no tags, the map is empty, and the caller then logs a warning for each group-by
		// series.
		if (tagsForQuery == null) return result;
		String lastTag = "";
		int group = 0;
		for (String seriesName : series) {
			// assign group id
			String thisTag = "";
			for (String tag : tagsForQuery) {
				if (seriesName.contains(tag) || seriesName.equals(tag)) {
					
					thisTag = tag;
				}
			}
			// Consecutive series under the same tag get ids 0, 1, 2, and a change of tag restarts
			// at 0. For [a-x, a-y, b-x] with tags {a, b} the ids are 0, 1, 0. Leading series that
			// match no tag start at 1, because "" equals the initial lastTag.
			if (thisTag.equals(lastTag)) {
				group++;
			} else {
				group=0;
			}
			result.put(seriesName, group);	
			lastTag = thisTag;
		}
		return result;
	}
	
	

	String getType(String key, String tag, String query) {
		// Returns key when the query contains tag(key) in bare, double-quoted or single-quoted
		// form, as in count(host). Otherwise it returns null.
		if (query.contains(tag + "(" + key +")")) return key;
		if (query.contains(tag + "(\"" + key +"\")")) return key;
		if (query.contains(tag + "('" + key +"')")) return key;
		return null;
	}

	public static class HistoLabelAndPaletteIndex {
		String label;
		int queryIndex;

		public HistoLabelAndPaletteIndex(String label, int index) {
			this.label = label;
			this.queryIndex = index;
			
		}
	}
	
	public int getHistoSizeFor(String source) {
		// Adds up the latest size reported by each provider. An unknown subscriber gives 0.
		ConcurrentHashMap<String, Integer> histoSizeMap = this.histoSizes.get(source);
		if (histoSizeMap == null) return 0;
		int result = 0;
		for ( Integer inty : histoSizeMap.values()) {
			result += inty;
		}
		LOGGER.info(String.format("[%s] HISTOSIZE:[%s] ", histoSizeMap.size(), result) );
		return result;
	}
	
	public DateTime calculateOtherTime(String source, DateTime fromTime, int requiredCount, boolean reverseIt) {
		DateTime calculateOtherTime = calculateOtherTime(loadBucketHitsOverTime(source), fromTime, requiredCount, reverseIt);
		// When the walk below cannot move off fromTime, for example because there are no buckets,
		// it falls back to a window of 60 minutes on the requested side.
		if (calculateOtherTime.equals(fromTime)) {
			LOGGER.info("Using 60 mins window because the search expired");
			// for post wait just add the time ...
			if (reverseIt) return fromTime.minusMinutes(60);
			else return fromTime.plusMinutes(60);
		}
		return calculateOtherTime;
	}
	
	public DateTime calculateOtherTime(LinkedHashMap<DateTime, Integer> hitsOverTime, DateTime fromTime, int requiredCount, boolean reverseIt) {
		// Walks bucket start times away from fromTime, forward or backward, adding hits until
		// requiredCount is reached. If the map changes during the walk, the whole computation
		// restarts. When the count is never reached, the last key visited is returned, or fromTime
		// when there are no keys.
		while (true) {
			try {
				ArrayList<DateTime> keys = new ArrayList<DateTime>(hitsOverTime.keySet());
				int gotCount  = 0;
				DateTime lastTime = fromTime;
				if (reverseIt) {
					Collections.sort(keys, new Comparator<DateTime>() {
	
						public int compare(DateTime o1, DateTime o2) {
							return o2.compareTo(o1);
						}});
					
				} else Collections.sort(keys);
				
				int pos = -1;
				for (DateTime time : keys) {
					lastTime = time;
					pos++;
					if (reverseIt) {
						// Keys run newest first here, so keys after fromTime are skipped and the
						// next key is older, which makes delta negative.
						if (time.getMillis() > fromTime.getMillis()) {
							continue;
						}
						gotCount += hitsOverTime.get(time);
						if (gotCount >= requiredCount) {
								if (pos == keys.size()-1) return time;
								DateTime nextBucketTime = keys.get(pos+1);
								// Integer division keeps factor small. For example, 300 hits
								// against 100 required gives 3, which becomes 1, so delta drops to
								// 0 and the bucket's own start is returned.
								int factor = gotCount / requiredCount;
								if (factor > 2) factor = factor / 2;
								long delta = nextBucketTime.getMillis() -time.getMillis();
								delta = delta / factor;
								if (factor ==1) delta = 0;
								
								DateTime dateTime = new DateTime(time.getMillis() + delta);
								if (time.getMillis() == fromTime.getMillis()) {
									return fromTime.minus(delta);
								}
								// The result is kept at least one minute before fromTime.
								if (fromTime.getMillis() - dateTime.getMillis() < 1000 * 60) {
									dateTime = fromTime.minusMinutes(1);
								}
								return dateTime;
						}
					} else {
						
						if (time.getMillis() < fromTime.getMillis()) {
							continue;
						}
						gotCount += hitsOverTime.get(time);
						if (gotCount >= requiredCount ) {
							// time to return the time of next bucket before current one
							if (gotCount > (requiredCount * 5)) {
								if (pos < keys.size()-1) {
									DateTime nextBucketTime = keys.get(pos+1);
									int factor = gotCount / requiredCount;
									if (factor > 2) factor = factor / 2;
									long delta = nextBucketTime.getMillis() -time.getMillis();
									delta = delta / factor;
									if (factor ==1) delta = 0;
									
									DateTime dateTime = new DateTime(time.getMillis() - delta);
									if (time.getMillis() == fromTime.getMillis()) {
										return fromTime.plus(delta);
									}
									if (dateTime.getMillis() - fromTime.getMillis() < 1000 * 60) {
										dateTime = fromTime.plusMinutes(1);
									}
									return dateTime;
								}
							}
							// In the ordinary case the start of the bucket after the one that
							// reached the count is returned, so that whole bucket is covered.
							if (pos < keys.size()-1) {
								return keys.get( pos+1);
							}
							return time;
						}
					}			
				}
				return lastTime;
			} catch(ConcurrentModificationException ex) {
				continue;
			}
		}
	}

	/**
	 * Adds hits per bucket start across all maps, for replaying query keys only, while holding the
	 * histogram list's monitor. The map keeps the order in which times first appear;
	 * calculateOtherTime sorts the keys itself.
	 */
	public LinkedHashMap<DateTime,Integer> loadBucketHitsOverTime(String source) {
		LinkedHashMap<DateTime,Integer> results = new LinkedHashMap<DateTime, Integer>();
		List<Map<String,Bucket>> histo = histos.get(source);
		LogRequest logRequest = requests.get(source);
		if (logRequest == null) {
			LOGGER.info("Didnt find Request for source:" + source);
			return results;
		}
		if (histo == null) {
			LOGGER.info("Didnt find Histogram for source:" + source);
			return results;
		}
		Map<String, Boolean> isReplaying = getReplayingQueryKeys(logRequest);
		synchronized(histo) {	
			
			for (Map<String, Bucket> map : histo) {
				for (String key : map.keySet()) {
						if (logRequest.isVerbose()) LOGGER.info(" Replay:" + isReplaying.get(key)+ " key:" + key);
						if (!isReplaying.get(key)) continue;
						Bucket bucket = map.get(key);
						DateTime start = new DateTime(bucket.getStart());
						if (!results.containsKey(start)) {
							results.put(start, new Integer(0));
						}
						results.put(start, results.get(start) + bucket.hits());
					
				}
				
			}
			
		}
		if (logRequest.isVerbose()) {
			for (DateTime t : results.keySet()) {
				LOGGER.info(DateUtil.shortTimeFormat.print(t) + " hits:" + results.get(t));
			}
		}
		return results;
	}

	/**
	 * Maps each query key to its replay flag. If keys repeat, the last query's flag wins.
	 */
	private Map<String, Boolean> getReplayingQueryKeys(LogRequest logRequest) {
		HashMap<String, Boolean> result = new HashMap<String, Boolean>();
		List<Query> queries = logRequest.queries();
		for (Query query : queries) {
			result.put(query.key(), query.isReplay());
		}
		return result;
	}


	public int loadTotalScanned(String source) {
		// Null, empty or unknown sources give 0. Otherwise it adds totalScanned over every bucket
		// in every provider map.
		if (source == null || source.length() == 0) return 0;
		
		int result = 0;
		
		List<Map<String, Bucket>> histosFromProviders = histos.get(source);
		if (histosFromProviders == null) return 0;
		
		for (Map<String,Bucket> map : histosFromProviders) {
			for (Bucket bucket : map.values()) {
				 result += bucket.totalScanned();
			}
		}
			
		return result;
		
	}
	public short getPercentComplete(String source) {
		return 0;
	}

	public LogRequest getRequest(String source) {
		if (source == null) return null;
		return requests.get(source);
	}

	/** simple doc and node counts */
	public List<HostLogSummary> getLogSearchSummaryHosts(String source) {
		if (source == null || source.length() == 0) return new ArrayList<HostLogSummary>();
		
		HashMap<String, HostLogSummary> results = new HashMap<String, HostLogSummary>();
		List<Map<String, Bucket>> histosFromProviders = histos.get(source);
		
		if (histosFromProviders == null) return new ArrayList<HostLogSummary>();
		int totalHits = 0;
		
		for (Map<String,Bucket> map : histosFromProviders) {
			Collection<Bucket> values = map.values();
			for (Bucket bucket : values) {
				
				if (bucket.hits() == 0) continue;

				Map<String, Integer> hitMap = null;
				if (hitMap == null) continue;
				
				for (String key : hitMap.keySet()) {
					String[] split = key.split(Bucket.HIT_SPLIT);
					// The host is the part of a hit key before Bucket.HIT_SPLIT.
					String host = split[0];
					
					if (!results.containsKey(host)) {
						results.put(host, new HostLogSummary(host, ""));
					}
					HostLogSummary hostAndSource = results.get(host);
					hostAndSource.hitCount += hitMap.get(key);
					totalHits += hitMap.get(key);
				}
			}
		}
		
		return getTopResults(results, totalHits);
		
	}

	/** just gets hit counts for hosts and sources */
	@SuppressWarnings("restriction")
	public List<HostLogSummary> getLogSearchSummarySources(String source) {
		if (source == null || source.length() == 0) return new ArrayList<HostLogSummary>();
		
		HashMap<String, HostLogSummary> results = new HashMap<String, HostLogSummary>();
		List<Map<String, Bucket>> aggHisto = histos.get(source);
		if (aggHisto == null) {
			LOGGER.info("Didnt find host for source:" + source);
			return new ArrayList<HostLogSummary>();
		}
		int totalHits = 0;
		
		boolean isErrored = false;
		for (Map<String,Bucket> map : aggHisto) {
			Collection<Bucket> values = map.values();
			for (Bucket bucket : values) {
				if (bucket.hits() == 0) continue;

				Map<String, Integer> hitMap = null;
				if (hitMap == null) continue;
				
				for (String key : hitMap.keySet()) {
					try {
						// Keys split into host and file, which are joined as the grouping key.
						String[] split = key.split(Bucket.HIT_SPLIT);
						String host = split[0];
						String file = split[1];
						String hostNfile = host+file;
						if (!results.containsKey(hostNfile)) {
							HostLogSummary hostAndSource = new HostLogSummary(host,file);
							results.put(hostNfile, hostAndSource);
						}
						HostLogSummary hostAndSource = results.get(hostNfile);
						hostAndSource.hitCount += hitMap.get(key);
						totalHits += hitMap.get(key);
					} catch (Throwable t) {
						// Only the first failing key per call is logged; the rest are skipped
						// without a log line.
						if (!isErrored) {
							LOGGER.warn(String.format("Failed to handle key[%s]", key), t);
						}
						isErrored = true;
					}
					
				}
				
			}
		}
		return getTopResults(results, totalHits);
	}

	private List<HostLogSummary> getTopResults(HashMap<String, HostLogSummary> results, int totalHits) {
		List<HostLogSummary> resultList = new ArrayList<HostLogSummary>(results.values());
		// Ranks by hitCount, highest first. The percent is truncated to an int, so 37 of 120 hits
		// shows as 30.
		Collections.sort(resultList, new Comparator<HostLogSummary>() {

			public int compare(HostLogSummary arg0, HostLogSummary arg1) {
				return new Integer(arg1.hitCount).compareTo(new Integer(arg0.hitCount));
			}});
		
		for (HostLogSummary hostLogSummary : resultList) {
			
			float myHits = (float)hostLogSummary.hitCount / (float)totalHits;
			hostLogSummary.hitPercent = (int) (myHits * 100.0);
		}
		
		// Returns everything when there are fewer than 10 entries and only 9 otherwise, as a
		// subList view of the sorted list.
		int limit = resultList.size() < 10 ? resultList.size() : 9;
		return resultList.subList(0, limit);
	}

	/**
	 * summary contains a single bucket - updated via pushes from search
	 * providers
	 */
	public void handleSummary(Bucket bucket) {
		// The first bucket for a subscriber becomes its aggregate, and the reducer runs on it with
		// itself as the input. Later buckets merge into the stored one, after which the function
		// results are converted and the aggregate count goes up. The merge shares the monitor of
		// this with flushNotificationsToTheClient. A missing request is only logged, and the
		// subscriber is queued for a flush even when handling throws.
		try {
			synchronized(this) {
				LogRequest request = getRequest(bucket.subscriber());
				boolean verbose = request != null && request.isVerbose();
				
				if (request == null) {
					LOGGER.warn("SUMM update, Didnt find Request:" + bucket.subscriber());
				}
				if (!summary.containsKey(bucket.subscriber())) {
					LOGGER.info("Notifying SUMMARY onto NEW Queue:" + bucket.subscriber() + " q:" + summaryItemsToNotifyClientWith.size() + " FUNS:" + bucket.functions());
					if (verbose) LOGGER.info(" 1-- SUMM:" + bucket.getAggregateResults() + " f:" + bucket.functions().size());
					summary.put(bucket.subscriber(), bucket);
					this.histoReducer.handle(bucket, bucket, 1, false);
				} else {
					LOGGER.info("Notifying SUMMARY onto EXISTING Queue:" + bucket.subscriber() + " q:" + summaryItemsToNotifyClientWith.size());
					Bucket aggBucket = summary.get(bucket.subscriber());

					this.histoReducer.handle(aggBucket, bucket, 1, false); // hack -
																	// false to
																	// give the
																	// right
																	// semantics
																	// (replace)
					
					aggBucket.convertFuncResults(false);
					aggBucket.incrementAggCount();

				}
			}
		} catch (Throwable t) {
			LOGGER.error("Failed to handle summary:" +t.getMessage(), t);
		}
		this.summaryItemsToNotifyClientWith.add(bucket.subscriber());
		scheduler.schedule(new Runnable() { public void run() { flushNotificationsToTheClient(); }}, FLEX_NOTIFY_DELAY, TimeUnit.MILLISECONDS);			
	}

	
	public List<FieldItem> loadLogSummary(String source, String fieldSetType, LogSpace logSpace) {
	// Source mode returns the subscriber summary's aggregate results, labelled with the field set
	// named by the first query. Without a source, it returns an empty conversion for the field set
	// whose id sits between the first and last single quote of fieldSetType, so "x'abc'" gives
	// abc. When both are given, the source wins, and any exception yields an empty list.
	try {
		boolean isUsingSource = source != null && source.trim().length() > 0;
		boolean isUsingFieldSetType = fieldSetType != null && fieldSetType.trim().length() > 0;
		
		if (!isUsingSource && !isUsingFieldSetType) {
			LOGGER.info("LoadLogSUMM Source=NULL:" + source);
			return new ArrayList<FieldItem>();
		}
		
		Bucket summaryBucket = isUsingSource ? this.getSummaryForSubscriber(source) : null;
		// A source with no summary yet, and no fieldSetType to fall back on, gives an empty list.
		if (!isUsingFieldSetType && summaryBucket == null) {
			LOGGER.info("LoadLogSUMM Source Bucket = NULL:" + source);
			return new ArrayList<FieldItem>();
		}

		if (isUsingSource) {
			LogRequest logRequest = requests.get(source);
			Query query = logRequest.queries().get(0);
			String fieldSetId = query.getFieldSetId();
			FieldSet fieldSet = null;
			// Field set ids of one character or fewer are treated as absent, and a found field set
			// is copied before conversion.
			if (fieldSetId != null && fieldSetId.length() > 1) {
				fieldSet = logSpace.getFieldSet(fieldSetId).copy();
			}
			return FieldItem.convert(summaryBucket.getAggregateResults(), fieldSet, fieldSet == null ? null : fieldSet.getId());
		} else {
			if (fieldSetType != null && fieldSetType.length() > 0) {
				if (fieldSetType.contains("'")) {
					String fsType = fieldSetType.substring(fieldSetType.indexOf("'")+1, fieldSetType.lastIndexOf("'"));
					FieldSet fieldSet = logSpace.getFieldSet(fsType).copy();
					return FieldItem.convert(null, fieldSet, fsType);
				}
			}
		}
		return new ArrayList<FieldItem>();
	} catch (Exception e) {
		LOGGER.warn("Failed to loadLogSUMM:" + source);
		return new ArrayList<FieldItem>();
	}
	}


	
	public Bucket getSummaryForSubscriber(String source) {
		return summary.get(source);
	}

	public void stop() {
		// Clears the shared requests map as well, so the caller's map is emptied too.
		this.histos.clear();
		this.requests.clear();
		this.histoSizes.clear();
		this.summary.clear();
	}

}
