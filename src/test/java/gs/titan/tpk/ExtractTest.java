/*
 * Tests that Extract restores what Create packed and refuses entries that would land outside the
 * output directory. assertRestored writes the given files, runs Create and then Extract, and
 * compares each extracted file with its original content.
 */
package gs.titan.tpk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtractTest {

    @TempDir
    Path tmp;

    /**
     * Writes each name/content pair below a new directory, packs it with Create, extracts the
     * archive with Extract, and checks that every file comes back with its content.
     */
    private void assertRestored(String... namesAndContents) throws IOException {
        Path dir = this.tmp.resolve("plugin");
        // Arguments come in name, content pairs, so an odd count throws on the last missing
        // content.
        for (int i = 0; i < namesAndContents.length; i += 2) {
            CreateTest.write(dir.resolve(namesAndContents[i]), namesAndContents[i + 1]);
        }
        Path tpk = this.tmp.resolve("p.tpk");
        Path out = this.tmp.resolve("out");
        Create.create(dir.toString(), tpk.toString());
        Extract.extract(tpk.toString(), out.toString());

        for (int i = 0; i < namesAndContents.length; i += 2) {
            assertEquals(namesAndContents[i + 1], Files.readString(out.resolve(namesAndContents[i])));
        }
    }

    @Test
    void restoresPackedFiles() throws IOException {
        // Names holding '#', the index field separator, must still come back intact.
        assertRestored("a#b.txt", "hi", "a.txt", "hello", "d#x/s.txt", "xy");
    }

    @Test
    void restoresEmptyFileAndKeepsLaterFilesAligned() throws IOException {
        // The empty file gets length 0, so f.txt must still be read from its own offset, not
        // shifted.
        assertRestored("empty", "", "f.txt", "after");
    }

    @Test
    void refusesEntryOutsideOutputDirectory() throws IOException {
        // The path "/../x" would resolve to the parent of the output directory.
        String index = "/../x#*#8#0#1#0#0\n";
        ByteArrayOutputStream tpk = new ByteArrayOutputStream();
        tpk.write('x');
        tpk.write(index.getBytes());
        // The trailer gives one data byte and the index length; the index is ASCII, so its char
        // count equals its byte count.
        tpk.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(1).putLong(index.length()).array());
        Path file = this.tmp.resolve("bad.tpk");
        Files.write(file, tpk.toByteArray());

        String out = this.tmp.resolve("out").toString();
        assertThrows(IOException.class, () -> Extract.extract(file.toString(), out));
        // Extraction must fail before writing anything outside the output directory.
        assertFalse(Files.exists(this.tmp.resolve("x")));
    }
}
