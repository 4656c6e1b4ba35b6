/*
 * Identifies a partition by guid, group and partition name. Because equality is by value, refs can
 * serve as map keys, as in the generation and info maps the partition manager exchanges.
 */
package com.taobao.drc.clusterclient.partition;

import java.util.Objects;

/**
 * Names one partition of a guid and group. Refs built apart are equal when all three match.
 */
public class PartitionRef {
    private final String guid;
    private final String group;
    private final String partition;

    public PartitionRef(String guid, String group, String partition) {
        this.guid = guid;
        this.group = group;
        this.partition = partition;
    }

    public String getGuid() {
        return guid;
    }

    public String getGroup() {
        return group;
    }

    public String getPartition() {
        return partition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof rejects null and lets a subclass instance compare equal on the three fields.
        if (!(o instanceof PartitionRef)) {
            return false;
        }
        PartitionRef that = (PartitionRef) o;
        return Objects.equals(guid, that.guid)
            && Objects.equals(group, that.group)
            && Objects.equals(partition, that.partition);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal refs hash alike; a null field
        // contributes 0.
        return Objects.hash(guid, group, partition);
    }

    @Override
    public String toString() {
        return "PartitionRef:[guid:" + guid + ",group:" + group + ",partition:" + partition + "]";
    }
}
