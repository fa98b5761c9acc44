/*
 * Callbacks for cancelling a request by id, reporting search status, and flushing a request's
 * output.
 */
package com.milefen.log.search;

public interface Canceller {
    void cancelRequest(String id);

    void status(String sender, String query, long elapsed, int histoCount);

    void flush(String requestId, boolean delete);
}
