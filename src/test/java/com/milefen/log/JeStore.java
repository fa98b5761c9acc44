/*
 * JUnit rule that, before each test, creates a temporary directory holding a transactional JE
 * environment, an entity store named "log" whose annotation model registers
 * BucketedDataLinesProxy, and an Indexer over both. After each test it closes the store, then the
 * environment, and deletes the directory's files. Tests read the public fields directly and use
 * the helpers to build line stores and write entities.
 */
package com.milefen.log;

import com.milefen.log.dw.BucketedDataLinesProxy;
import com.milefen.log.dw.DWLineStoreImpl;
import com.milefen.log.index.Indexer;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.StoreConfig;
import com.sleepycat.persist.model.AnnotationModel;

import java.io.File;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;

/**
 * A transactional JE store in a temporary folder, opened as the library's caller opens it.
 */
public class JeStore extends ExternalResource {

	public Environment env;
	public EntityStore store;
	public StoreConfig config;
	public Indexer indexer;
	private File dir;

	@Override
	protected void before() throws Throwable {
		dir = Files.createTempDirectory("je").toFile();
		EnvironmentConfig envConfig = new EnvironmentConfig();
		envConfig.setAllowCreate(true);
		envConfig.setTransactional(true);
		env = new Environment(dir, envConfig);
		config = new StoreConfig();
		config.setAllowCreate(true);
		config.setTransactional(true);
		AnnotationModel model = new AnnotationModel();
		// The proxy class is registered on the model before the store opens, so the store knows it
		// from the start.
		model.registerClass(BucketedDataLinesProxy.class);
		config.setModel(model);
		store = new EntityStore(env, "log", config);
		indexer = new Indexer(store, env);
	}

	public DWLineStoreImpl lineStore() {
		return new DWLineStoreImpl(store, env, config, null, indexer);
	}

	/**
	 * Writes each value through the primary index for the given key and entity classes; no
	 * transaction is passed, so each put commits on its own.
	 */
	public <K, E> void put(Class<K> key, Class<E> entity, E... values) {
		for (E value : values) {
			store.getPrimaryIndex(key, entity).put(value);
		}
	}

	@Override
	protected void after() {
		// The store is closed before its environment, the order JE expects.
		store.close();
		env.close();
		for (File file : dir.listFiles()) {
			file.delete();
		}
		dir.delete();
	}
}
