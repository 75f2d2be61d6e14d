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

    /** Packs dir with Create, extracts the archive with Extract and returns the output directory. */
    private Path packAndExtract(Path dir) throws IOException {
        Path tpk = this.tmp.resolve("p.tpk");
        Path out = this.tmp.resolve("out");
        Create.create(dir.toString(), tpk.toString());
        Extract.extract(tpk.toString(), out.toString());
        return out;
    }

    @Test
    void restoresPackedFiles() throws IOException {
        Path dir = this.tmp.resolve("plugin");
        Files.createDirectories(dir.resolve("sub"));
        Files.writeString(dir.resolve("a.txt"), "hello");
        Files.writeString(dir.resolve("sub/s.txt"), "xy");
        Path out = packAndExtract(dir);

        assertEquals("hello", Files.readString(out.resolve("a.txt")));
        assertEquals("xy", Files.readString(out.resolve("sub/s.txt")));
    }

    @Test
    void restoresEmptyFileAndKeepsLaterFilesAligned() throws IOException {
        Path dir = this.tmp.resolve("plugin");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("empty"), "");
        Files.writeString(dir.resolve("f.txt"), "after");
        Path out = packAndExtract(dir);

        assertEquals("", Files.readString(out.resolve("empty")));
        assertEquals("after", Files.readString(out.resolve("f.txt")));
    }

    @Test
    void refusesEntryOutsideOutputDirectory() throws IOException {
        String index = "/../x#*#8#0#1#0#0\n";
        ByteArrayOutputStream tpk = new ByteArrayOutputStream();
        tpk.write('x');
        tpk.write(index.getBytes());
        tpk.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(1).putLong(index.length()).array());
        Path file = this.tmp.resolve("bad.tpk");
        Files.write(file, tpk.toByteArray());

        String out = this.tmp.resolve("out").toString();
        assertThrows(IOException.class, () -> Extract.extract(file.toString(), out));
        assertFalse(Files.exists(this.tmp.resolve("x")));
    }
}
