/*
 * Stand-in for the host database's federated query aborter, which is not served. The host uses it
 * to abort running federated queries; nothing here calls it, so it has no members.
 */
package com.zenvatra.graphdb;

/**
 * Aborts a federated query that runs on the current thread.
 */
public interface FederatedQueryAborter {
}
