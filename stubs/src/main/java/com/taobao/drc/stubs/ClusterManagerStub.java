/*
 * Stand-in for the cluster manager, the HTTP server that clusterclient consumers register and
 * commit with. The real server can't be had here; this one keeps everything in memory, takes its
 * guid/group and partitions from a small JSON file and answers the two calls the library makes.
 */
package com.taobao.drc.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

public class ClusterManagerStub {
    static final int CODE_NO_ERROR = 0;
    static final int CODE_BAD_REQUEST = 400;
    static final int CODE_NOT_OWNER = 403;
    static final int CODE_UNKNOWN = 404;
    static final int CODE_INVALID_GENERATION = 511;

    private final HttpServer server;
    private final long sessionTimeoutSeconds;
    private final long commitPeriodSeconds;
    private final Map<String, Group> groups = new HashMap<>();
    private final Set<String> allocatedSeqs = new HashSet<>();
    private long nextSeq = 1;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java -jar cluster-manager-stub.jar PORT CONFIG");
            System.exit(2);
        }
        ClusterManagerStub stub = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("cluster manager stand-in listening on http://127.0.0.1:" + stub.getPort());
    }

    /**
     * Starts a stand-in on 127.0.0.1; port 0 takes an ephemeral one, see getPort.
     */
    public static ClusterManagerStub start(int port, String configFile) throws IOException {
        String config = new String(Files.readAllBytes(Paths.get(configFile)), StandardCharsets.UTF_8);
        ClusterManagerStub stub = new ClusterManagerStub(JSON.parseObject(config), port);
        stub.server.start();
        return stub;
    }

    private ClusterManagerStub(JSONObject config, int port) throws IOException {
        sessionTimeoutSeconds = config.getLongValue("sessionTimeoutSeconds");
        commitPeriodSeconds = config.getLongValue("commitPeriodSeconds");
        for (Object g : config.getJSONArray("groups")) {
            Group group = new Group((JSONObject) g);
            groups.put(key(group.guid, group.name), group);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/client/batchCommit", exchange -> answer(exchange, this::batchCommit));
        server.createContext("/client/guid/partitions", exchange -> answer(exchange, this::partitions));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The offset a new owner of the partition would start from. */
    public synchronized String getOffset(String guid, String group, String partition) {
        return groups.get(key(guid, group)).partitions.get(partition).offset;
    }

    /** The consumers of the guid/group seen within the session timeout and not stopped. */
    public synchronized int getConsumerCount(String guid, String group) {
        return groups.get(key(guid, group)).lastSeen.size();
    }

    private static String key(String guid, String group) {
        return guid + "/" + group;
    }

    private void answer(HttpExchange exchange, Function<JSONArray, JSONObject> handler) throws IOException {
        int status = 200;
        JSONObject answer;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            answer = handler.apply(JSON.parseArray(new String(body.toByteArray(), StandardCharsets.UTF_8)));
        } catch (RuntimeException e) {
            status = CODE_BAD_REQUEST;
            answer = new JSONObject();
            answer.put("errCode", CODE_BAD_REQUEST);
            answer.put("errMsg", "Unreadable request: " + e);
            System.out.println(exchange.getRequestURI() + " unreadable request: " + e);
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject success(Object data) {
        JSONObject answer = new JSONObject();
        answer.put("errCode", CODE_NO_ERROR);
        answer.put("data", data);
        return answer;
    }

    private synchronized JSONObject batchCommit(JSONArray statuses) {
        long now = System.currentTimeMillis();
        for (Group group : groups.values()) {
            group.lastSeen.values().removeIf(seenAt -> now - seenAt > sessionTimeoutSeconds * 1000);
        }
        JSONArray consumers = new JSONArray();
        for (Object status : statuses) {
            consumers.add(commit((JSONObject) status, now));
        }
        JSONObject data = new JSONObject();
        data.put("sessionTimeoutSeconds", sessionTimeoutSeconds);
        data.put("commitPeriodSeconds", commitPeriodSeconds);
        data.put("consumers", consumers);
        return success(data);
    }

    private JSONObject commit(JSONObject status, long now) {
        String seq = status.getString("seq");
        String state = status.getString("state");
        JSONObject answer = new JSONObject();
        JSONArray expected = new JSONArray();
        answer.put("seq", seq);
        answer.put("partitions", expected);
        Group group = groups.get(key(status.getString("guid"), status.getString("group")));
        if (group == null) {
            answer.put("errCode", CODE_UNKNOWN);
            answer.put("errMsg", "Unknown guid/group [" + key(status.getString("guid"), status.getString("group")) + "]");
            System.out.println("batchCommit seq " + seq + " state " + state + ": " + answer.getString("errMsg"));
            return answer;
        }
        if (!allocatedSeqs.contains(seq)) {
            String allocated = String.valueOf(nextSeq++);
            allocatedSeqs.add(allocated);
            answer.put("newSeqAllocated", true);
            answer.put("localSeq", seq);
            answer.put("allocatedSeq", allocated);
            answer.put("seq", allocated);
            seq = allocated;
        }
        answer.put("errCode", CODE_NO_ERROR);
        group.lastSeen.put(Long.valueOf(seq), now);

        Map<String, JSONObject> reported = new LinkedHashMap<>();
        JSONArray reportedList = status.getJSONArray("partitions");
        for (Object p : reportedList == null ? new JSONArray() : reportedList) {
            reported.put(((JSONObject) p).getString("partition"), (JSONObject) p);
        }
        Map<String, String> recorded = new TreeMap<>();
        for (Partition partition : group.partitions.values()) {
            JSONObject report = reported.get(partition.name);
            if (report != null && seq.equals(partition.owner) && report.getLongValue("generation") == partition.generation) {
                partition.offset = report.getString("offset");
                recorded.put(partition.name, partition.offset);
            }
        }
        boolean stopping = "STOPPING".equals(state);
        if (stopping) {
            group.lastSeen.remove(Long.valueOf(seq));
            reported.clear();
        }
        group.assign();

        List<String> assigned = new ArrayList<>();
        for (Partition partition : group.partitions.values()) {
            if (!seq.equals(partition.owner)) {
                continue;
            }
            JSONObject entry = new JSONObject();
            entry.put("partition", partition.name);
            entry.put("generation", partition.generation);
            entry.put("offset", partition.offset);
            entry.put("errCode", CODE_NO_ERROR);
            JSONObject report = reported.remove(partition.name);
            if (report != null && report.getLongValue("generation") != partition.generation) {
                entry.put("errCode", CODE_INVALID_GENERATION);
                entry.put("errMsg", "Generation changed to [" + partition.generation + "]");
            }
            expected.add(entry);
            assigned.add(partition.name + "@" + partition.generation);
        }
        for (String name : reported.keySet()) {
            JSONObject entry = new JSONObject();
            entry.put("partition", name);
            entry.put("errCode", CODE_NOT_OWNER);
            entry.put("errMsg", "Partition [" + name + "] is not assigned to consumer [" + seq + "]");
            expected.add(entry);
        }
        System.out.println("batchCommit " + group.guid + "/" + group.name + " seq " + seq
                + (answer.containsKey("localSeq") ? " (allocated for " + answer.getString("localSeq") + ")" : "")
                + " state " + state + " assigned " + assigned + " recorded " + recorded
                + (reported.isEmpty() ? "" : " not owned " + reported.keySet()) + (stopping ? " dropped" : ""));
        return answer;
    }

    private synchronized JSONObject partitions(JSONArray refs) {
        JSONArray data = new JSONArray();
        List<String> names = new ArrayList<>();
        for (Object r : refs) {
            JSONObject ref = (JSONObject) r;
            JSONObject info = new JSONObject();
            info.put("guid", ref.getString("guid"));
            info.put("group", ref.getString("group"));
            info.put("partition", ref.getString("partition"));
            Group group = groups.get(key(ref.getString("guid"), ref.getString("group")));
            Partition partition = group == null ? null : group.partitions.get(ref.getString("partition"));
            if (partition == null) {
                info.put("errCode", CODE_UNKNOWN);
                info.put("errMsg", "Unknown partition [" + ref.getString("partition") + "]");
            } else {
                info.put("topic", partition.topic);
                info.put("partitionId", partition.partitionId);
                info.put("partitionNum", partition.partitionNum);
                info.put("errCode", CODE_NO_ERROR);
            }
            data.add(info);
            names.add(ref.getString("partition") + (partition == null ? " unknown" : ""));
        }
        System.out.println("partitions " + names);
        return success(data);
    }

    private static class Group {
        final String guid;
        final String name;
        /** Configured partitions in the order of the config. */
        final Map<String, Partition> partitions = new LinkedHashMap<>();
        /** Live consumers by seq, in seq order, with the time each was last seen. */
        final TreeMap<Long, Long> lastSeen = new TreeMap<>();

        Group(JSONObject config) {
            guid = config.getString("guid");
            name = config.getString("group");
            for (Object p : config.getJSONArray("partitions")) {
                Partition partition = new Partition((JSONObject) p);
                partitions.put(partition.name, partition);
            }
        }

        /** Partition i goes to live consumer i mod n; a partition whose owner changes gets a new generation. */
        void assign() {
            List<Long> live = new ArrayList<>(lastSeen.keySet());
            Iterator<Partition> it = partitions.values().iterator();
            for (int i = 0; it.hasNext(); i++) {
                Partition partition = it.next();
                String owner = live.isEmpty() ? null : String.valueOf(live.get(i % live.size()));
                if (!Objects.equals(owner, partition.owner)) {
                    partition.owner = owner;
                    partition.generation++;
                }
            }
        }
    }

    private static class Partition {
        final String name;
        final String topic;
        final int partitionId;
        final int partitionNum;
        String offset;
        String owner;
        long generation;

        Partition(JSONObject config) {
            name = config.getString("partition");
            topic = config.getString("topic");
            partitionId = config.getIntValue("partitionId");
            partitionNum = config.getIntValue("partitionNum");
            offset = config.getString("offset");
        }
    }
}
