/*
 * Request paths appended to the cluster-manager base URL by APIProxy.
 */
package com.taobao.drc.clusterclient.clustermanager;

public class PatternUrlConstant {
  public static final String PATH_BATCH_COMMIT = "/client/batchCommit";
  public static final String PATH_BATCH_GET_PARTITIONS = "/client/guid/partitions";
}
