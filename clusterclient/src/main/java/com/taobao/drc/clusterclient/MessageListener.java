package com.taobao.drc.clusterclient;

import java.util.List;

/**
 * 消息通知类
 */
public interface MessageListener<M> {
    /**
     * 通知使用者处理消息
     *
     * @param message 一批消息
     */
    void notify(List<M> message) throws Exception;

    /***
     * 发生异常时回调
     */
    void noException(Exception e);
}
