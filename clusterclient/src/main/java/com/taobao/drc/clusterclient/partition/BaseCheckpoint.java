/*
 * Holds one stream position as six string fields: ip, port, file, offset, timestamp and message
 * id. They are parsed from, or printed as, a colon-separated string. The composite accessors join
 * ip and port with '-' and offset and file with '@', and return null when either part is missing.
 * The prev/next links and the acked flag are package-private state that CheckpointManager uses to
 * thread checkpoints into its queue. ackAsConsumed hands the checkpoint back to its partition.
 */
package com.taobao.drc.clusterclient.partition;

import org.apache.commons.lang3.StringUtils;

public class BaseCheckpoint {
    private final static int FIELD_NUM = 6;
    private final static int IP = 0;
    private final static int PORT = 1;
    private final static int FILE = 2;
    private final static int OFFSET = 3;
    private final static int TMSP = 4;
    private final static int MSG_ID = 5;

    /**
     * Indexed by the constants above; a field that is null means the value is missing.
     */
    private final String[] list;
    private final IPartition partition;

    private BaseCheckpoint prev;
    private BaseCheckpoint next;
    private boolean acked = false;

    public BaseCheckpoint(IPartition partition) {
        this.list = new String[FIELD_NUM];
        this.partition = partition;
    }

    public BaseCheckpoint(String checkpoint, IPartition partition) {
        this.list = parseCheckpoint(checkpoint);
        this.partition = partition;
    }

    private String[] parseCheckpoint(String checkpoint) {
        String[] segs = checkpoint.split(":");
        if (segs.length != FIELD_NUM) {
            throw new IllegalArgumentException("Invalid checkpoint [" + checkpoint + "]");
        }

        String[] ret = new String[FIELD_NUM];
        for (int i = 0; i < segs.length; i++) {
            // Empty segments are left null so the getters report them as missing; for example
            // "a:b::5:t:m" leaves FILE null.
            if (segs[i] != null && !segs[i].isEmpty()) {
                ret[i] = segs[i];
            }
        }
        return ret;
    }

    public final String getIp() {
        return list[IP];
    }

    public final String getPort() {
        return list[PORT];
    }

    public final String getInstance() {
        if (list[IP] == null || list[PORT] == null) {
            return null;
        } else {
            return list[IP] + "-" + list[PORT];
        }
    }

    public void setInstance(String instance) {
        String[] ins = StringUtils.split(instance, '-');
        list[IP] = ins[0];
        list[PORT] = ins[1];
    }

    public final String getFile() {
        return list[FILE];
    }

    public final String getFileOffset() {
        return list[OFFSET];
    }

    public void setFilePosition(String pos) {
        // This is the reverse of getFilePosition: the offset comes before '@' and the file after
        // it, so "1024@f1" sets OFFSET 1024 and FILE f1.
        String[] fileposition = StringUtils.split(pos, '@');
        list[FILE] = fileposition[1];
        list[OFFSET] = fileposition[0];
    }

    public final String getFilePosition() {
        if (list[OFFSET] == null || list[FILE] == null) {
            return null;
        } else {
            return list[OFFSET] + "@" + list[FILE];
        }
    }

    public final String getTimestamp() {
        return list[TMSP];
    }

    public void setTimestamp(String timestamp) {
        this.list[TMSP] = timestamp;
    }

    public final String getId() {
        return list[MSG_ID];
    }

    public void setId(String id) {
        this.list[MSG_ID] = id;
    }

    /**
     * 表示同步器已经成功消费该checkpoint,但不保证checkpoint的范围和存储位置
     */
    public void ackAsConsumed() {
        // Checkpoints built with a null partition, such as CheckpointManager's sentinels, ignore
        // this call.
        if (partition != null) {
            partition.ackAsConsumed(this);
        }
    }

    /**
     * The links stay null until CheckpointManager.book sets them, and ack keeps them, so a
     * non-null link means the checkpoint was booked at some point.
     */
    BaseCheckpoint getPrev() {
        return prev;
    }

    void setPrev(BaseCheckpoint prev) {
        this.prev = prev;
    }

    BaseCheckpoint getNext() {
        return next;
    }

    void setNext(BaseCheckpoint next) {
        this.next = next;
    }

    boolean isAcked() {
        return acked;
    }

    /**
     * The flag is set once, when CheckpointManager.ack unlinks the node, and is never cleared.
     */
    void ack() {
        this.acked = true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Joins the fields with ':' in index order, the same layout parseCheckpoint reads; a null
        // field is appended as "null".
        for (int i = 0; i < list.length; i++) {
            builder.append(list[i]);
            if (i != list.length - 1) {
                builder.append(':');
            }
        }
        return builder.toString();
    }
}
