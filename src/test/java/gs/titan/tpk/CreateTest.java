/*
 * Tests that Create packs a directory into one archive: file contents are laid end to end,
 * followed by a text index and a 16-byte trailer holding the data and index lengths. The pack
 * helper checks the trailer against the file size and returns the index, which each test compares
 * with exact expected lines. The tests also cover the CONTROL directory, name ordering, rejected
 * inputs and an output file inside the packed directory.
 */
package gs.titan.tpk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreateTest {

    @TempDir
    Path tmp;

    /**
     * Creates the parent directories first, so callers can write nested paths such as sub/s.txt in
     * one call.
     */
    static void write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    /** Packs dir and returns the archive's index text, after checking the trailer against the file size. */
    private String pack(Path dir) throws IOException {
        Path out = this.tmp.resolve("out.tpk");
        Create.create(dir.toString(), out.toString());
        byte[] b = Files.readAllBytes(out);
        // The trailer is the last 16 bytes: first the data length, then the index length, both
        // little-endian longs.
        ByteBuffer trailer = ByteBuffer.wrap(b, b.length - 16, 16).order(ByteOrder.LITTLE_ENDIAN);
        long datalen = trailer.getLong();
        long indexlen = trailer.getLong();
        // Data, index and trailer must fill the file exactly, with nothing before, between or
        // after them.
        assertEquals(b.length, datalen + indexlen + 16);
        // The index starts right where the data ends; for "helloxy" that is byte 7.
        return new String(b, (int) datalen, (int) indexlen);
    }

    @Test
    void packsDataThenIndexThenLengths() throws IOException {
        Path dir = this.tmp.resolve("plugin");
        write(dir.resolve("a.txt"), "hello");
        write(dir.resolve("sub/s.txt"), "xy");

        String index = pack(dir);

        // Each line has the form path#*#type#offset#length#0#0; a.txt takes bytes 0 to 5 and s.txt
        // starts at offset 5 with length 2, while the sub directory line has type 4 and length 0.
        assertEquals("/a.txt#*#8#0#5#0#0\n/sub#*#4#0#0#0#0\n/sub/s.txt#*#8#5#2#0#0\n", index);
        byte[] b = Files.readAllBytes(this.tmp.resolve("out.tpk"));
        assertEquals("helloxy", new String(b, 0, 7));
    }

    @Test
    void controlDirectoryHasNoLineButItsFilesAreListed() throws IOException {
        Path dir = this.tmp.resolve("plugin");
        write(dir.resolve("CONTROL/c.txt"), "c");

        assertEquals("/CONTROL/c.txt#*#8#0#1#0#0\n", pack(dir));
    }

    @Test
    void lowercaseNamesSortAheadOfUppercaseNames() throws IOException {
        Path dir = this.tmp.resolve("plugin");
        for (String name : new String[] {"a.txt", "B.txt", "Zeta", "beta", "empty", "_x"}) {
            write(dir.resolve(name), "");
        }

        // Drops everything from the first '#' on each line, leaving only the paths in index order.
        String names = pack(dir).replaceAll("#[^\n]*", "");
        assertEquals("/a.txt\n/beta\n/empty\n/B.txt\n/Zeta\n/_x\n", names);
        // FileHolder's compareTo also puts "a" before "_x" when called directly, not only through
        // pack.
        assertTrue(new Create.FileHolder(new File("a")).compareTo(new Create.FileHolder(new File("_x"))) < 0);
    }

    @Test
    void refusesMissingPathAndRegularFile() throws IOException, InterruptedException {
        String missing = this.tmp.resolve("none").toString();
        IOException ex = assertThrows(IOException.class, () -> Create.create(missing, this.tmp.resolve("o").toString()));
        assertEquals("Directory does not exist: " + missing, ex.getMessage());

        Path file = this.tmp.resolve("f.txt");
        write(file, "x");
        ex = assertThrows(IOException.class, () -> Create.create(file.toString(), this.tmp.resolve("o").toString()));
        assertEquals(file + " is not a directory", ex.getMessage());

        // Runs Create's main in a separate JVM with a missing directory, so a failure must show as
        // a nonzero exit code.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "gs.titan.tpk.Create", missing, "o").start();
        assertNotEquals(0, p.waitFor());
    }

    @Test
    void packsItsOwnOutputFileOnlyUpToItsLengthAtThatPoint() throws IOException {
        write(this.tmp.resolve("a.txt"), "hello");

        // The archive is written into the directory being packed, and the timeout stops the test
        // if packing keeps reading its own growing output.
        String index = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> pack(this.tmp));
        // out.tpk is listed with length 5, the five bytes of a.txt already written when it was
        // read.
        assertEquals("/a.txt#*#8#0#5#0#0\n/out.tpk#*#8#5#5#0#0\n", index);
    }
}
