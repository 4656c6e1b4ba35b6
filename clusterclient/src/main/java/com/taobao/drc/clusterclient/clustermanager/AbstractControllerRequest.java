/*
 * Contract every controller request fills so APIProxy can send it: version, path, body and
 * timeouts.
 */
package com.taobao.drc.clusterclient.clustermanager;

import org.apache.http.client.config.RequestConfig;

public abstract class AbstractControllerRequest {
  public abstract String getAPIVersion();

  public abstract String getPath();

  public abstract String getContent();

  public abstract RequestConfig getRequestConfig();
}
