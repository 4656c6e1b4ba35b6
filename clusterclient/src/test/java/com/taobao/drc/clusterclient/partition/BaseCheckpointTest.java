/*
 * Checks how BaseCheckpoint reads and writes its colon-separated text of six fields (ip, port,
 * file, offset, timestamp, id). It also checks the two derived views: file position as offset@file
 * and instance as ip-port.
 */
package com.taobao.drc.clusterclient.partition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class BaseCheckpointTest {
    @Test
    public void parsesSixFieldsWithEmptyOnesNull() {
        // The two empty fields, port and timestamp, come back as null rather than empty strings,
        // as the asserts below show; no partition is attached.
        BaseCheckpoint checkpoint = new BaseCheckpoint("h1::mysql-bin.3:1024::7", null);
        assertEquals("h1", checkpoint.getIp());
        assertNull(checkpoint.getPort());
        assertNull(checkpoint.getInstance());
        // The file position joins offset and file as offset@file, the reverse of their order in
        // the text form.
        assertEquals("1024@mysql-bin.3", checkpoint.getFilePosition());
        assertNull(checkpoint.getTimestamp());
        assertEquals("7", checkpoint.getId());
        // toString writes the six fields in parse order and prints the word null for each missing
        // one.
        assertEquals("h1:null:mysql-bin.3:1024:null:7", checkpoint.toString());
        // Each of these throws IllegalArgumentException: five fields, seven fields, and six fields
        // with an empty last one. So an empty id is refused even though empty fields elsewhere are
        // accepted.
        for (String wrong : new String[] {"h1:3306:f:1:2", "h1:3306:f:1:2:3:4", "h1:3306:f:1:2:"}) {
            try {
                new BaseCheckpoint(wrong, null);
                fail("accepted " + wrong);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void filePositionAndInstanceRoundTrip() {
        BaseCheckpoint checkpoint = new BaseCheckpoint(null);
        checkpoint.setFilePosition("2048@mysql-bin.9");
        // Instance h2-3307 is split at the dash into ip h2 and port 3307, as the toString below
        // shows.
        checkpoint.setInstance("h2-3307");
        checkpoint.setTimestamp("1700000000");
        checkpoint.setId("5");
        assertEquals("mysql-bin.9", checkpoint.getFile());
        assertEquals("2048", checkpoint.getFileOffset());
        assertEquals("2048@mysql-bin.9", checkpoint.getFilePosition());
        assertEquals("h2-3307", checkpoint.getInstance());
        assertEquals("h2:3307:mysql-bin.9:2048:1700000000:5", checkpoint.toString());
        // Printing, parsing and printing again gives the same string, so toString and the parsing
        // constructor agree on field order.
        assertEquals(checkpoint.toString(), new BaseCheckpoint(checkpoint.toString(), null).toString());
    }
}
