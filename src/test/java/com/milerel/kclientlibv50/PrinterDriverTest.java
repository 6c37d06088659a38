package com.milerel.kclientlibv50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrinterDriverTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private PrinterDriver driver;

    @Before
    public void settings() {
        CDadosCarregados.connectionType = 0;
        CDadosCarregados.printerWaitTime = 1;
        CDadosCarregados.printerTimeout = 0;
    }

    private File write(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    /** Runs job as printer type into an output file ("" to send it); returns what printPdf gave. */
    private boolean run(int type, String job, String output) throws Exception {
        CDadosCarregados.printerType = type;
        driver = new PrinterDriver(folder.getRoot().getPath() + File.separator, false, null, null);
        driver.defaultRegisters[1] = "12345";
        driver.defaultRegisters[7] = "1234567.891";
        return driver.printPdf(write("job.txt", job).getPath(), "", "", "", "", null, false, false, "", output);
    }

    /** Runs job as printer type and returns the output file's bytes. */
    private String print(int type, String job) throws Exception {
        File out = new File(folder.getRoot(), "out.prn");
        assertTrue(driver == null ? "" : driver.output, run(type, job, out.getPath()) || fail(driver.output));
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
    }

    private static boolean fail(String output) {
        throw new AssertionError(output);
    }

    /** A header, nine records of a list band that break the 20 mm pages, and a footer from 15 mm. */
    static final String LIST_JOB = "<PR 8><PP 40 20 0 0 0 0><PH><CT L 0 0 10>HEAD</CT></PH>"
            + "<SQ 1>SELECT a.NAME FROM GOODS a, GOODS b ORDER BY a.ID, b.ID</SQ><LP 1 3><CA 1 0 N L 0 3 20 -1></LP>"
            + "<PF 15><CT L 0 16 10>FOOT</CT><PN L 12 -1 3></PF><EF>";

    /** Opens a database whose table GOODS holds three names. */
    static void openGoods(File folder) {
        File database = new File(folder, "goods.db");
        SQLiteDatabase data = SQLiteDatabase.openOrCreateDatabase(database, null);
        data.execSQL("CREATE TABLE GOODS (ID INTEGER, NAME TEXT)");
        data.execSQL("INSERT INTO GOODS VALUES (1, 'one'), (2, 'two'), (3, 'three')");
        data.close();
        CDadosCarregados.open(database.getPath());
    }

    @Test
    public void anEscPosTextJobPrintsStylesFieldsAndABarcode() throws Exception {
        String job = "<PR 8><PP 72 0 0 0 0 0><FN A><FS 1><BD 1><CT L 0 0 32>HELLO</CT><BD 0>"
                + "<CA 0 1 N R 0 -2 16 -1><IB 0 1 1 0 -2 40 10 N 2 2 0 Y 0 Y><EF>";
        String bytes = print(-30, job);
        assertTrue(bytes, bytes.startsWith("\u001b@"));
        assertTrue(bytes, bytes.contains("\u001b!\u0008"));
        assertTrue(bytes, bytes.contains("HELLO"));
        assertTrue(bytes, bytes.contains("12345"));
        assertTrue(bytes, bytes.contains("\u001dkI\u000512345"));
        // BR 5 feeds 5 mm: ESC 3 takes one byte, the line spacing in dots
        assertTrue(print(-30, "<PR 8><PP 72 0 0 0 0 0><CT L 0 0 8>A</CT><BR 5><CT L 0 -2 8>B</CT><EF>").contains("\u001b3(\n"));
        // a native barcode at x 5 mm with a 1 mm indent starts at 48 dots
        assertTrue(print(-30, "<PR 8><PP 72 0 1 0 0 0><IB 0 1 4 5 -2 40 10 N 2 2 0 Y 0 Y><EF>").contains("\u001b$0\u0000"));

        TcpPrinter printer = new TcpPrinter();
        assertTrue(driver.output, run(-30, job, ""));
        assertEquals(bytes, printer.received());

        printer = new TcpPrinter();
        assertTrue(driver.output, run(-30, "<NI 2>" + job, ""));
        assertEquals(bytes + bytes, printer.received());
    }

    @Test
    public void aPlainTextJobPrintsAlignedLines() throws Exception {
        String job = "<PP 40 0 0 0 0 0><CT L 0 0 10>HELLO</CT><CT R 0 -1 8>42</CT><BR><CA 0 1 N L 0 -2 20 -1><EF>";
        String text = print(-1, job);
        assertTrue(text, text.startsWith("HELLO           42\r\n"));
        assertTrue(text, text.contains("12345"));
        // -1 pads each field to its width, -21 does not
        String unpadded = print(-21, job);
        assertTrue(unpadded, unpadded.startsWith("HELLO      42\r\n"));
        assertTrue(unpadded, unpadded.endsWith("12345"));

        TcpPrinter printer = new TcpPrinter();
        assertTrue(driver.output, run(-21, job, ""));
        assertEquals(unpadded, printer.received());
    }

    @Test
    public void labelJobsPrintZplAndCpcl() throws Exception {
        String job = "<PR 8><PP 50 30 2 2 0 0><FN D><FS 3><CT L 0 0 40>HELLO</CT><CA 0 1 N L 0 -2 40 -1>"
                + "<CX 0 0 46 26 0.25><LN 0 12 46 12 0.25><CF 20 20 4 0.5><IB 0 1 1 2 14 30 8 N 2 2 0 Y 0 Y><EF>";
        String zpl = print(-4, job);
        assertTrue(zpl, zpl.startsWith("^XA^MNN^MUD^PON^LL240^LH16,16"));
        // the box's thickness is in dots, and positions follow PR
        assertTrue(zpl, zpl.contains("^GB368,208,2^FS"));
        assertTrue(print(-4, "<PR 12><PP 50 30 0 0 0 0><CT L 10 0 40>HELLO</CT><EF>").contains("^FO120,"));
        assertTrue(print(-4, "<PR 8><PP 50 30 0 0 0 0><CR 49 52><CA 0 1 N L 0 0 40 -1><EF>").contains("^FD42345^FS"));
        // a page break inside the list band: each of the three labels ends with its footer at 16 mm
        openGoods(folder.getRoot());
        String labels = print(-4, LIST_JOB);
        assertEquals(labels, 3, labels.split("\\^XZ").length);
        assertEquals(labels, 3, labels.split("\\^FO0,128\\^FB80,1,0,L\\^FDFOOT\\^FS\\^FO96,128").length - 1);
        labels = print(-3, LIST_JOB.replace("0 16 10>FOOT", "0 15 10>FOOT"));
        assertEquals(labels, 3, labels.split("TEXT 0 3 0 120 FOOT\r\nTEXT 0 3 96 120 ").length - 1);
        assertEquals(labels, 3, labels.split("PRINT").length - 1);
        assertFalse(zpl, zpl.contains("[PAPEL]"));
        for (String command : new String[]{"^FDHELLO^FS", "^FD12345^FS", "^GB", "^GD", "^GC64,4,B", "^BC", "^XZ"}) {
            assertTrue(command + " in " + zpl, zpl.contains(command));
        }
        // a barcode drawn as a bitmap below a field stands where a text field would
        String text = print(-4, "<PR 8><PP 50 30 0 0 0 0><CT L 0 0 40>HELLO</CT><CT L 2 -2 40>BELOW</CT><EF>");
        String image = print(-4, "<PR 8><PP 50 30 0 0 0 0><CT L 0 0 40>HELLO</CT><IB 0 1 2 2 -2 30 8 N 2 2 0 N 0 N><EF>");
        double textY = Double.parseDouble(text.replaceAll("(?s).*\\^FO16,([0-9.]+)\\^FB.*", "$1"));
        double imageY = Double.parseDouble(image.replaceAll("(?s).*\\^FO16,([0-9.]+)\\^GFB.*", "$1"));
        assertEquals(textY, imageY, 1);
        for (int type : new int[]{-3, -5}) {
            String cpcl = print(type, job.replace("<EF>", "<CT R 2 0 20>RIGHT</CT><CT C 2 -2 20>MID</CT><EF>"));
            assertTrue(cpcl, cpcl.startsWith("! 16 200 200 240 1"));
            for (String command : new String[]{"TEXT D 3 0 ", "HELLO", "12345", "BOX 0 ", "L 0 ", "B 128 2 1 64 16 ", "RIGHT", "MID", "PRINT"}) {
                assertTrue(command + " in " + cpcl, cpcl.contains(command));
            }
        }
    }

    @Test
    public void registersQueriesConditionsFormatsAndSections() throws Exception {
        File database = new File(folder.getRoot(), "data.db");
        SQLiteDatabase data = SQLiteDatabase.openOrCreateDatabase(database, null);
        data.execSQL("CREATE TABLE ITEMS (ID INTEGER, NAME TEXT, QTY REAL)");
        data.execSQL("INSERT INTO ITEMS VALUES (1, 'one', 1234.5), (2, 'two', 2), (3, 'three', 3)");
        data.close();
        CDadosCarregados.open(database.getPath());
        String text = print(-1, "<PP 30 20 0 0 0 0><PH><CT L 0 -2 10>HEAD</CT></PH>"
                + "<DS ,><TS .><SQ 1>SELECT NAME, QTY FROM ITEMS ORDER BY ID</SQ>"
                + "<LP 1 1><CA 1 0 N L 0 -2 10 -1><CA 1 1 N R 0 -1 12 2></LP>"
                + "<MM 5 0 1><IF 0 5 G 12345><CT L 0 -2 10>SAME</CT><EL><CT L 0 -2 10>OTHER</CT></IF>"
                + "<IO 0 5 G 1 0 5 G 12345><CT L 0 -2 10>EITHER</CT></IF>"
                + "<IA 0 5 G 12345 0 5 G 1><CT L 0 -2 10>BOTH</CT></IF>"
                + "<DM DD/MM/YYYY><DA L 0 -2 12><HM HH-MM><HA L 0 -2 8><CA 0 7 N R 0 -2 12 2><PF 19><CT L 0 -2 10>FOOT</CT></PF><EF>");
        String[] lines = text.split("\r\n");
        assertEquals("HEAD", lines[1].trim());
        assertEquals("one           1.234,50", lines[2]);
        assertEquals("three             3,00", lines[4]);
        assertEquals("SAME", lines[5].trim());
        assertEquals("EITHER", lines[6].trim());
        assertTrue(lines[7], lines[7].trim().matches("\\d\\d/\\d\\d/20\\d\\d"));
        assertTrue(lines[8], lines[8].trim().matches("\\d\\d-\\d\\d"));
        assertEquals("1.234.567,89", lines[9].trim());
        assertEquals(19, lines.length - 1);
        assertEquals("FOOT", lines[19].trim());

        // MM pads a register in place, a limited CM aligns its rows, TP leaves a line already past
        // its target, and a computed field may begin with an operator
        lines = print(-1, "<PP 40 6 0 0 0 0><MM 1 0 1 8 48><CA 0 1 N L 0 0 10 -1><CM 0 1 N R 0 -2 10 -1 2><TP 5>"
                + "<CA 1 -[5]+[8] C R 0 -2 10 0><EF>").split("\r\n");
        assertEquals("00012345  ", lines[0]);
        assertEquals("  00012345", lines[1]);
        assertEquals("         3", lines[2]);
    }

    @Test
    public void failedJobsLogTheirErrorAndReturnFalse() throws Exception {
        CDadosCarregados.printerType = -30;
        driver = new PrinterDriver(folder.getRoot().getPath() + File.separator, false, null, null);
        assertFalse(driver.printPdf(new File(folder.getRoot(), "missing.txt").getPath(), "", "", "", "", null, false, false, "", ""));
        assertTrue(driver.output, driver.output.startsWith("E"));
        assertTrue(driver.output, driver.output.contains("Cannot open the file"));

        assertFalse(run(-30, "<PR 8><PP 72 0 0 0 0 0><CT L 0 0>HELLO</CT><EF>", ""));
        assertTrue(driver.output, driver.output.contains("Wrong number of parameters for CT!"));
        assertFalse(run(-30, "<PR 8><PP 72 0 0 0 0 0><IM 0 0 10 10 0>" + write("picture.png", "text") + "</IM><EF>", ""));
        assertTrue(driver.output, driver.output.contains("Error loading image file!"));
        // a page-counting pass that fails leaves the driver able to print the next job
        assertFalse(run(-30, "<PR 8><PP 72 0 0 0 0 0><PT L 0 0 8><CT L 0 0>X</CT><EF>", ""));
        File out = new File(folder.getRoot(), "out.prn");
        assertTrue(driver.printPdf(write("job.txt", "<PR 8><PP 72 0 0 0 0 0><CT L 0 0 8>HELLO</CT><EF>").getPath(),
                "", "", "", "", null, false, false, "", out.getPath()));
        assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1).contains("HELLO"));

        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        CDadosCarregados.connectionType = 4;
        CDadosCarregados.printerAddress = "127.0.0.1";
        CDadosCarregados.printerPort = Integer.toString(closed.getLocalPort());
        CDadosCarregados.printerType = -30;
        driver = new PrinterDriver(folder.getRoot().getPath() + File.separator, false, null, null);
        driver.maxRetries = 0;
        assertFalse(driver.printPdf(write("job.txt", "<PR 8><PP 72 0 0 0 0 0><CT L 0 0 8>HELLO</CT><EF>").getPath(),
                "", "", "", "", null, false, false, "", ""));
        assertTrue(driver.output, driver.output.contains("Error connecting to the printer!"));

        CDadosCarregados.connectionType = 0;
        CDadosCarregados.printerAddress = new File(folder.getRoot(), "no/such/port").getPath();
        driver = new PrinterDriver(folder.getRoot().getPath() + File.separator, false, null, null);
        driver.maxRetries = 0;
        assertFalse(driver.printPdf(write("job.txt", "<PR 8><PP 72 0 0 0 0 0><CT L 0 0 8>HELLO</CT><EF>").getPath(),
                "", "", "", "", null, false, false, "", ""));
        assertTrue(driver.output, driver.output.contains("Error connecting to the printer!\r\n"));
        assertFalse(driver.output, driver.output.contains("StringHolder@"));
    }
}
