package com.taobao.drc.log;

/**
 * A log entry with an id and a name.
 */
public class Log {
    private int id;
    private String name;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Log:[id:" + id + ",name:" + name + "]";
    }
}
