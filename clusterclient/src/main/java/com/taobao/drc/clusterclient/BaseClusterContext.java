/*
 * Holds client settings in two places: typed fields and a Properties table. Setters for cluster
 * URL, guid, group, user, password, message type, DRC net flag and retry count write both the
 * field and a property under the TAG_ keys. The URL, guid, group, user and password getters fall
 * back to the property while their field is still null, so a context built from preloaded
 * Properties works without setter calls. The other tuning values, such as connections, buffer
 * limits, thread name prefixes, per-coordinator limits, public IP and notifier fairness, live only
 * in fields.
 */
package com.taobao.drc.clusterclient;

import java.util.Properties;

/**
 * clusterclient的配置类，其中，clusterUrl用于连接到clustermanager.
 */
public class BaseClusterContext {
    /**
     * guid标签
     */
    static final String TAG_GUID = "guid";

    /**
     * cluster manager的地址标签
     */
    static final String TAG_MANAGER_HOST = "manager.host";

    /**
     * 消息类型标签
     */
    static final String TAG_SERVER_MESSAGE_TYPE = "server.messageType";

    /**
     * 最大重试次数标签
     */
    static final String TAG_SERVER_MAX_RETRIES = "server.maxRetriedTimes";

    /**
     * 是否使用DRCNET的标签
     */
    static final String TAG_USE_DRC_NET = "useDrcNet";

    /**
     * 用户所属组标签
     */
    static final String TAG_GROUP = "group";

    /**
     * 用户名标签
     */
    static final String TAG_USER = "user";

    /**
     * 密码标签
     */
    static final String TAG_PASSWORD = "password";

    /**
     * 存储属性的抽象属性表
     */
    protected final Properties properties;

    /**
     * cluster manager的地址
     */
    private String clusterUrl;

    /**
     * DRC应用GUID名字
     */
    private String guid;

    /**
     * 用户所属组
     */
    private String group;

    /**
     * 用户名
     */
    private String user;

    /**
     * 密码
     */
    private String password;

    /**
     * 是否使用BINARY
     */
    private boolean useBinary;

    /**
     * 是否使用DRCNET网络接口
     */
    private boolean useDrcNet;

    /**
     * 是否使用公网IP
     */
    private boolean usePublicIp;

    /**
     * 最大连接数
     */
    private int maxConns = 10240;

    /**
     * 内部阻塞队列未提前确认的最大消息数
     */
    private int maxCountOfBufferedRecordsNotAcked;

    /**
     * notifier的队列最大可包含容器，一个消息批次占一个容量
     */
    private int maxSizeOfNotifyMessageQueue;

    /**
     * IO线程的线程名前缀
     */
    private String threadNamePrefix = "DRC_";

    /**
     * coordinator线程的名字前缀
     */
    private String coordinatorThreadNamePrefix = "DRC_";

    /**
     * 单个Coordinator下最多有多少个Consumer
     */
    private int maxConsumerNumPerCoordinator = 1024;

    /**
     * 单个Coordinator最多使用多少个IO线程
     */
    private int maxIOThreadNumPerCoordinator = Runtime.getRuntime().availableProcessors() * 2;

    /**
     * 通知用的队列是否公平
     */
    private boolean notifierFair = false;

    /**
     * 最大重试次数配置
     */
    private int maxRetryTimes = 100;

    /**
     * Reads only the field (default 100); a value present only in the passed Properties under
     * server.maxRetriedTimes is not picked up here.
     */
    public int getMaxRetryTimes() {
        return maxRetryTimes;
    }

    public void setMaxRetryTimes(int maxRetryTimes) {
        this.maxRetryTimes = maxRetryTimes;
        // Mirrored as a decimal string, e.g. 5 is stored as "5".
        properties.setProperty(TAG_SERVER_MAX_RETRIES, String.valueOf(maxRetryTimes));
    }

    public BaseClusterContext() {
        // Starts from an empty table, so every lazy getter returns null until its setter is
        // called.
        this(new Properties());
    }

    public BaseClusterContext(Properties properties) {
        // The reference is kept as is, so setters write into the caller's Properties object and
        // entries the caller puts there beforehand feed the lazy getters.
        this.properties = properties;
    }

    public final Properties getProperties() {
        return properties;
    }

    public void setClusterUrl(String clusterUrl) {
        this.clusterUrl = clusterUrl;
        // Properties is a Hashtable and rejects null values, so a null URL throws
        // NullPointerException after the field has already been assigned; the same holds for the
        // other string setters.
        properties.setProperty(TAG_MANAGER_HOST, clusterUrl);
    }

    public final String getClusterUrl() {
        // Once read from the table the value is cached in the field, so a later direct change to
        // manager.host in the Properties is not seen by this getter.
        if (clusterUrl == null) {
            clusterUrl = properties.getProperty(TAG_MANAGER_HOST);
        }
        return clusterUrl;
    }

    /**
     * 设置用户的guid
     * @param guid 用户的guid
     */
    public void setAppGuid(String guid) {
        this.guid = guid;
        properties.setProperty(TAG_GUID, guid);
    }

    /**
     * 返回用户的guid
     */
    public final String getAppGuid() {
        // Same lazy fallback as the cluster URL: read from the guid key once, then cached.
        if (guid == null) {
            guid = properties.getProperty(TAG_GUID);
        }
        return guid;
    }

    /**
     * 设置用户所属组
     *
     * @param group 用户所属组
     */
    public void setAppGroup(String group) {
        this.group = group;
        properties.setProperty(TAG_GROUP, group);
    }

    /**
     * 获取用户所属组
     */
    public final String getAppGroup() {
        // Cached after the first read from the group key; later table changes are ignored.
        if (group == null) {
            group = properties.getProperty(TAG_GROUP);
        }
        return group;
    }

    /**
     * 设置用户名
     */
    public void setAppGroupUserName(String username) {
        this.user = username;
        // Copies from the field just assigned, so field and user property always hold the same
        // name.
        properties.setProperty(TAG_USER, user);
    }

    /**
     * 获取用户名
     */
    public final String getAppGroupUserName() {
        if (user == null) {
            user = properties.getProperty(TAG_USER);
        }
        return user;
    }

    /**
     * 设置用户密码
     *
     * @param password 用户密码
     */
    public void setAppGroupPassword(String password) {
        this.password = password;
        properties.setProperty(TAG_PASSWORD, password);
    }

    /**
     * 获取用户密码
     *
     * @return 用户的密码
     */
    public final String getAppGroupPassword() {
        // Falls back to the password key only while the field is null, as the other string getters
        // do.
        if (password == null) {
            password = properties.getProperty(TAG_PASSWORD);
        }
        return password;
    }

    public boolean isUseBinary() {
        return useBinary;
    }

    public void setUseBinary(boolean useBinary) {
        this.useBinary = useBinary;
        // Stored as "binary" or "text" under server.messageType, while isUseBinary reads only the
        // field, so a preloaded messageType property is not reflected there.
        properties.put(TAG_SERVER_MESSAGE_TYPE, useBinary ? "binary" : "text");
    }

    public void setUseDrcNet(boolean useDrcNet) {
        this.useDrcNet = useDrcNet;
        // Stored as "true" or "false".
        properties.setProperty(TAG_USE_DRC_NET, String.valueOf(useDrcNet));
    }
    public final boolean getUseDrcNet() {
        // Unlike the other getters this re-reads the property on every call and overwrites the
        // field; Boolean.valueOf gives true only for "true" in any case, so "TRUE" yields true
        // while a missing key or "yes" yields false.
        useDrcNet = Boolean.valueOf(properties.getProperty(TAG_USE_DRC_NET));
        return useDrcNet;
    }

    public boolean isUsePublicIp() {
        return usePublicIp;
    }

    public void setUsePublicIp(boolean usePublicIp) {
        // Only the field changes; no property key exists for this flag.
        this.usePublicIp = usePublicIp;
    }

    public void setMaxConns(int maxConns) {
        this.maxConns = maxConns;
    }

    public final int getMaxConns() {
        // Default 10240 unless setMaxConns was called.
        return maxConns;
    }

    public void setMaxCountOfBufferedRecordsNotAcked(int maxCountOfBufferedRecordsNotAcked) {
        this.maxCountOfBufferedRecordsNotAcked = maxCountOfBufferedRecordsNotAcked;
    }

    public int getMaxCountOfBufferedRecordsNotAcked() {
        // Defaults to 0 when never set.
        return maxCountOfBufferedRecordsNotAcked;
    }

    public int getMaxSizeOfNotifyMessageQueue() {
        // Defaults to 0 when never set; per the field comment one batch counts as one slot.
        return maxSizeOfNotifyMessageQueue;
    }

    public void setMaxSizeOfNotifyMessageQueue(int maxSizeOfNotifyMessageQueue) {
        this.maxSizeOfNotifyMessageQueue = maxSizeOfNotifyMessageQueue;
    }

    /**
     * 设置IO线程的线程名前缀
     */
    public void setThreadNamePrefix(String prefix) {
        this.threadNamePrefix = prefix;
    }

    /**
     * 获取IO线程的线程名前缀
     */
    public String getThreadNamePrefix() {
        return threadNamePrefix;
    }

    public String getCoordinatorThreadNamePrefix() {
        return coordinatorThreadNamePrefix;
    }

    public void setCoordinatorThreadNamePrefix(String coordinatorThreadNamePrefix) {
        this.coordinatorThreadNamePrefix = coordinatorThreadNamePrefix;
    }

    public int getMaxConsumerNumPerCoordinator() {
        // Default 1024 consumers per coordinator.
        return maxConsumerNumPerCoordinator;
    }

    public void setMaxConsumerNumPerCoordinator(int maxConsumerNumPerCoordinator) {
        this.maxConsumerNumPerCoordinator = maxConsumerNumPerCoordinator;
    }

    public int getMaxIOThreadNumPerCoordinator() {
        // The default is fixed when the context is constructed, twice the processors the JVM
        // reports, e.g. 8 processors give 16 IO threads.
        return maxIOThreadNumPerCoordinator;
    }

    public void setMaxIOThreadNumPerCoordinator(int maxIOThreadNumPerCoordinator) {
        this.maxIOThreadNumPerCoordinator = maxIOThreadNumPerCoordinator;
    }

    public boolean isNotifierFair() {
        // Default false.
        return notifierFair;
    }

    public void setNotifierFair(boolean notifierFair) {
        this.notifierFair = notifierFair;
    }
}
