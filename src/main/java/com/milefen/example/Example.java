package com.milefen.example;

import com.milefen.common.file.BreakRule;
import com.milefen.common.file.FileUtil;
import com.milefen.log.dw.BucketedDataLinesProxy;
import com.milefen.log.dw.DWLineStoreImpl;
import com.milefen.log.dw.Line;
import com.milefen.log.index.Indexer;
import com.milefen.log.util.DateTimeExtractor;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.StoreConfig;
import com.sleepycat.persist.model.AnnotationModel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Plays the library's caller: stores the lines of a log file in a JE store and reads them back.
 * Arguments: the log file, then optionally the store's folder (a new temporary one without).
 */
public class Example {

	public static void main(String[] args) throws Exception {
		File log = new File(args[0]);
		File dir = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("log-store").toFile();
		dir.mkdirs();

		EnvironmentConfig envConfig = new EnvironmentConfig();
		envConfig.setAllowCreate(true);
		envConfig.setTransactional(true);
		Environment env = new Environment(dir, envConfig);
		StoreConfig storeConfig = new StoreConfig();
		storeConfig.setAllowCreate(true);
		storeConfig.setTransactional(true);
		// the proxy must be known before the store opens
		AnnotationModel model = new AnnotationModel();
		model.registerClass(BucketedDataLinesProxy.class);
		storeConfig.setModel(model);
		EntityStore store = new EntityStore(env, "log", storeConfig);
		try {
			Indexer indexer = new Indexer(store, env);
			DWLineStoreImpl dw = new DWLineStoreImpl(store, env, storeConfig, null, indexer);

			String breakRule = BreakRule.Rule.SingleLine.name();
			DateTimeExtractor extractor = new DateTimeExtractor();
			String format = extractor.getFormat(log, 10, breakRule);
			extractor.setExtractorFormat(format);
			List<Line> lines = new ArrayList<Line>();
			long time = log.lastModified();
			for (String text : FileUtil.readLines(log.getAbsolutePath(), Integer.MAX_VALUE, breakRule)) {
				Date found = extractor.getTimeUsingFormatter(text, time);
				if (found != null) time = found.getTime();
				lines.add(new Line(1, lines.size() + 1, time, text));
			}
			dw.add(lines);

			System.out.println("Format: " + format);
			int number = 1;
			for (String text : dw.readLines(1, 1, lines.size())) {
				System.out.println(number + " " + new Date(lines.get(number++ - 1).time) + " | " + text);
			}
		} finally {
			store.close();
			env.close();
		}
	}
}
