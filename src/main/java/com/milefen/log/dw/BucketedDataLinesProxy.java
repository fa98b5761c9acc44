/*
 * Converts BucketDataLines to a byte array for Berkeley DB persistence and back again.
 * initializeProxy serializes with Convertor.stdSerialize and, while compressBuckets is true,
 * compresses the result with CompressorConfig in the LOCAL context; convertProxy runs the same
 * steps in reverse. The flag is read once, at class load, so bytes stored under one setting can
 * only be read back under the same setting.
 */
package com.milefen.log.dw;

import com.milefen.common.compression.CompressorConfig;
import com.milefen.transport.serialization.Convertor;
import com.sleepycat.persist.model.Persistent;
import com.sleepycat.persist.model.PersistentProxy;

import java.io.IOException;
import java.util.ConcurrentModificationException;

/**
 * Compresses and decompresses the bucketed data as it is persisted
 * 
 *
 */
@Persistent(proxyFor=BucketDataLines.class)
public class BucketedDataLinesProxy implements PersistentProxy<BucketDataLines> {
	public String key;
    public byte [] gzSerializedData;
    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case, so any other value of
     * dw.compress stores buckets uncompressed; the default is compressed.
     */
    private static final boolean compressBuckets = Boolean.parseBoolean(System.getProperty("dw.compress", "true"));
    
    @Override
    public void initializeProxy(BucketDataLines bucketedData) {
        try {
        	// A failure fails the put, rather than storing the bucket with no data.
        	if (compressBuckets) this.gzSerializedData = compress(bucketedData);
        	else this.gzSerializedData = serialize(bucketedData);
        	
        } catch (Exception e) {
            throw new RuntimeException("Failed to store BucketedData key:" + bucketedData.key, e);
        }
    }
 
    @Override
    public BucketDataLines convertProxy() {
        try {
        	if (compressBuckets) return decompress(gzSerializedData);
        	else return deserialise(gzSerializedData);
            
        } catch (Exception e) {
            // The stored array's length goes into the message, with 0 when no array is present,
            // which helps tell empty records from corrupt ones.
            int length = 0;
            if (gzSerializedData != null) length = gzSerializedData.length;
            throw new RuntimeException("Failed to construct BucketedData key:" + this.key + " Exception:" + e.toString() + " dataLength:" + length, e);
        }
    }
    

    /**
     * The line data is serialized once; on a ConcurrentModificationException it waits one second
     * and tries once more, and a failure on that second attempt reaches the caller.
     */
    public static byte[] compress(BucketDataLines lineData) throws IOException {
    	byte[] serialStdSerialising = null;
		try {
			serialStdSerialising = Convertor.stdSerialize(lineData);
		} catch (ConcurrentModificationException ex) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			serialStdSerialising = Convertor.stdSerialize(lineData);
		}
		return CompressorConfig.compress(serialStdSerialising, CompressorConfig.Context.LOCAL);
    }
    /**
     * Follows the same single-retry rule as compress but returns the serialized bytes without
     * compressing them.
     */
    public static byte[] serialize(BucketDataLines lineData) throws IOException {
    	byte[] serialStdSerialising = null;
		try {
			serialStdSerialising = Convertor.stdSerialize(lineData);
		} catch (ConcurrentModificationException ex) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			serialStdSerialising = Convertor.stdSerialize(lineData);
		}
		return serialStdSerialising;
    }
    
    /**
     * Undoes compress: the bytes are decompressed in the same LOCAL context and then deserialized.
     */
    public static BucketDataLines decompress(byte[] lineData) throws IOException, ClassNotFoundException {
    	return (BucketDataLines) Convertor.stdDeserialize(CompressorConfig.decompress(lineData, CompressorConfig.Context.LOCAL));
    }
    public static BucketDataLines deserialise(byte[] lineData) throws IOException, ClassNotFoundException {
    	return (BucketDataLines) Convertor.stdDeserialize(lineData);
    }
}
