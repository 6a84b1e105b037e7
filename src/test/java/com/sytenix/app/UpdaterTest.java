package com.sytenix.app;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;

import org.junit.*;
import org.robolectric.*;

public class UpdaterTest extends Device {
    private Updater updater;

    @Before
    public void manifestFromTheTest() throws Exception {
        updater = new Updater(RuntimeEnvironment.getApplication());
        Files.writeString(new File(updater.root(), "manifest_url").toPath(), "https://updates.example/files/m.json");
    }

    private static void partsOf(String content, String want, boolean parallel) throws Exception {
        write("big.bin", content);
        write("want", want);
        String u = "https://updates.example/files/big.bin";
        write("m.json", "{\"version\":\"v2\",\"files\":[{\"path\":\"big.bin\",\"size\":" + want.length()
                + ",\"sha256\":\"" + Updater.sha256(new File(data, "want")) + "\""
                + (parallel ? ",\"partSize\":4" : "") + ",\"parts\":[\"" + u + "?off=0&len=4\",\""
                + u + "?off=4&len=4\",\"" + u + "?off=8&len=2\"]}]}");
    }

    private void part(String content, String journal) throws Exception {
        File part = new File(updater.root(), "big.bin.part");
        try (RandomAccessFile f = new RandomAccessFile(part, "rw")) { f.write(content.getBytes()); }
        if (journal != null) Files.writeString(new File(updater.root(), "big.bin.done").toPath(), journal);
    }

    private String got() throws Exception {
        return Files.readString(updater.target("big.bin").toPath());
    }

    @Test
    public void checksumMismatchDropsThePartAndKeepsTheTarget() throws Exception {
        partsOf("0123456789", "0123456780", false);
        Files.writeString(updater.target("big.bin").toPath(), "old");
        assertEquals("update skipped: checksum mismatch for big.bin", updater.update());
        assertEquals("old", got());
        assertFalse(new File(updater.root(), "big.bin.part").exists());
    }

    @Test
    public void pathOutsideTheFolderIsRefused() throws Exception {
        write("m.json", "{\"version\":\"v1\",\"files\":[{\"path\":\"../evil\",\"size\":1,\"sha256\":\"x\",\"url\":\"u\"}]}");
        assertEquals("update skipped: bad path ../evil", updater.update());
    }

    @Test
    public void parallelPartsResumeFromTheirJournalOrThePartLength() throws Exception {
        partsOf("0123456789", "0123XXXX89", true);
        part("....XXXX..", "1\ngarbage");
        assertEquals("updated to v2", updater.update());
        assertEquals("0123XXXX89", got());
        assertFalse(new File(updater.root(), "big.bin.done").exists());

        updater.target("big.bin").delete();
        partsOf("0123456789", "ABCD456789", true);
        part("ABCDE", null);
        assertEquals("updated to v2", updater.update());
        assertEquals("ABCD456789", got());
    }

    @Test
    public void filesDroppedFromTheManifestAreRemovedWithTheirRemnants() throws Exception {
        write("a", "A");
        write("b", "B");
        String a = "{\"path\":\"a\",\"size\":1,\"sha256\":\"" + Updater.sha256(new File(data, "a"))
                + "\",\"url\":\"https://updates.example/files/a\"}";
        write("m.json", "{\"version\":\"v1\",\"files\":[" + a + ",{\"path\":\"b\",\"size\":1,\"sha256\":\""
                + Updater.sha256(new File(data, "b")) + "\",\"url\":\"https://updates.example/files/b\"}]}");
        assertEquals("updated to v1", updater.update());
        Files.writeString(new File(updater.root(), "b.part").toPath(), "?");
        write("m.json", "{\"version\":\"v2\",\"files\":[" + a + "]}");
        assertEquals("updated to v2, removed 1 old files", updater.update());
        assertFalse(updater.target("b").exists());
        assertFalse(new File(updater.root(), "b.part").exists());
        assertTrue(updater.target("a").exists());
    }
}
