package com.taobao.drc.clusterclient.clustermanager;

/**
 * The error code and message at the top of every answer; code 0 is success.
 */
public abstract class AbstractControllerResponse {
  public boolean isSuccess() {
    return errCode == 0;
  }
  public int getErrCode() {
    return errCode;
  }
  public void setErrCode(int errCode) {
    this.errCode = errCode;
  }
  public String getErrMsg() {
    return errMsg;
  }
  public void setErrMsg(String errMsg) {
    this.errMsg = errMsg;
  }
  private int errCode;
  private String errMsg;
}
