package com.milerel.kclientlibv50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrinterDriverTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Runs job as printer type, writing to an output file; returns what was written. */
    private String print(int type, String job) throws Exception {
        File jobFile = folder.newFile("job.txt");
        Files.write(jobFile.toPath(), job.getBytes(StandardCharsets.ISO_8859_1));
        File out = new File(folder.getRoot(), "out.prn");
        CDadosCarregados.printerType = type;
        PrinterDriver driver = new PrinterDriver(folder.getRoot().getPath() + File.separator, false, null, null);
        driver.defaultRegisters[1] = "12345";
        boolean printed = driver.printPdf(jobFile.getPath(), "", "", "", "", null, false, false, "", out.getPath());
        assertTrue(driver.output, printed);
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void anEscPosTextJobPrintsTheBytesItsTagsAskFor() throws Exception {
        String bytes = print(-30, "<PR 8><PP 72 0 0 0 0 0><FN A><FS 1><BD 1><CT L 0 0 32>HELLO</CT><BD 0>"
                + "<CA 0 1 N R 0 -2 16 -1><EF>");
        assertTrue(bytes, bytes.startsWith("\u001b@"));
        assertTrue(bytes, bytes.contains("\u001b!\u0008"));
        assertTrue(bytes, bytes.contains("HELLO"));
        assertTrue(bytes, bytes.contains("12345"));
        assertEquals('\n', bytes.charAt(bytes.length() - 1));
    }
}
