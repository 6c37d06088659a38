package com.milerel.kclientlibv50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.milerel.kclientlibv50.shadows.ShadowPrintManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class PrinterImageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private PrinterDriver driver;

    @Before
    public void settings() {
        CDadosCarregados.connectionType = 0;
        CDadosCarregados.printerWaitTime = 1;
    }

    private boolean run(int type, String job, String outputName) throws Exception {
        File jobFile = new File(folder.getRoot(), "job.txt");
        Files.write(jobFile.toPath(), job.getBytes(StandardCharsets.ISO_8859_1));
        CDadosCarregados.printerType = type;
        driver = new PrinterDriver(folder.getRoot().getPath() + File.separator, false, null, null);
        driver.defaultRegisters[1] = "12345";
        return driver.printPdf(jobFile.getPath(), "", "", "", "", new StringHolder(outputName), false, false, "", "");
    }

    @Test
    public void pageImagesAreDrawnOnePerPage() throws Exception {
        File picture = new File(folder.getRoot(), "pic.png");
        Bitmap red = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String job = "<PR 8><PP 72 40 0 0 0 0><FN \"sans-serif\"><FS 12><CT L 2 2 60>HELLO</CT><CX 1 1 70 38 0>"
                + "<LN 2 12 68 12 0.3><CF 30 25 5 0><IM 40 15 20 10 0>" + picture.getPath() + "</IM>"
                + "<IB 0 1 8 2 20 15 15 N 2 2 0 N 0 N><EP><CT L 2 2 60>PAGE 2</CT><EF>";
        for (String name : new String[]{"page.bmp", "page.jpg", "page.pcx"}) {
            int type = name.endsWith("bmp") ? -11 : name.endsWith("jpg") ? -12 : -14;
            assertTrue(run(type, job, new File(folder.getRoot(), name).getPath()) || fail());
            String stem = name.substring(0, 4);
            String extension = name.substring(4);
            assertTrue(new File(folder.getRoot(), stem + "_001" + extension).length() > 0);
            assertTrue(new File(folder.getRoot(), stem + "_002" + extension).length() > 0);
        }
        byte[] pcx = Files.readAllBytes(new File(folder.getRoot(), "page_001.pcx").toPath());
        assertEquals(10, pcx[0]);
        assertEquals(1, pcx[3]);

        Bitmap page = BitmapFactory.decodeFile(new File(folder.getRoot(), "page_001.bmp").getPath());
        assertEquals(576, page.getWidth());
        assertEquals(Color.RED, page.getPixel(400, 160));
        assertTrue(CUtil.IsBlackPixel(page.getPixel(300, 96)));
        assertTrue(darkPixels(page, 16, 160, 140, 280) > 100);

        // a list band that breaks its pages: three pages, the first with its footer at 16 mm
        PrinterDriverTest.openGoods(folder.getRoot());
        assertTrue(run(-11, PrinterDriverTest.LIST_JOB, new File(folder.getRoot(), "list.bmp").getPath()) || fail());
        assertTrue(new File(folder.getRoot(), "list_003.bmp").exists());
        assertFalse(new File(folder.getRoot(), "list_004.bmp").exists());
        page = BitmapFactory.decodeFile(new File(folder.getRoot(), "list_001.bmp").getPath());
        assertTrue(darkPixels(page, 0, 128, 40, 140) > 20);
    }

    @Test
    public void everyBarcodeTypeIsDrawn() throws Exception {
        String[] data = {"", "CODE128", "CODE39", "CODE93", "123456", "A1234B", "PDF417", "MATRIX", "QR", "590123412345"};
        File jobFile = new File(folder.getRoot(), "job.txt");
        CDadosCarregados.printerType = -11;
        for (int type = 1; type <= 9; type++) {
            driver = new PrinterDriver(folder.getRoot().getPath() + File.separator, false, null, null);
            driver.defaultRegisters[1] = data[type];
            String one = "<PR 8><PP 100 40 0 0 0 0><IB 0 1 " + type + " 2 2 90 30 N 2 2 0 N 0 N><EF>";
            Files.write(jobFile.toPath(), one.getBytes(StandardCharsets.ISO_8859_1));
            String name = new File(folder.getRoot(), "code" + type + ".bmp").getPath();
            assertTrue("type " + type + ": " + driver.output,
                    driver.printPdf(jobFile.getPath(), "", "", "", "", new StringHolder(name), false, false, "", ""));
            Bitmap page = BitmapFactory.decodeFile(new File(folder.getRoot(), "code" + type + "_001.bmp").getPath());
            assertTrue("type " + type, darkPixels(page, 0, 0, page.getWidth(), page.getHeight()) > 200);
        }
    }

    private static int darkPixels(Bitmap page, int left, int top, int right, int bottom) {
        int dark = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                dark += CUtil.IsBlackPixel(page.getPixel(x, y)) ? 1 : 0;
            }
        }
        return dark;
    }

    private static int firstDarkRow(Bitmap page) {
        int y = 0;
        while (darkPixels(page, 0, y, page.getWidth(), y + 1) == 0) {
            y++;
        }
        return y;
    }

    private boolean fail() {
        throw new AssertionError(driver.output);
    }

    /** Prints job as type to a printer on TCP and returns what it received. */
    private String printOnTcp(int type, String job) throws Exception {
        TcpPrinter printer = new TcpPrinter();
        boolean printed = run(type, job, "out");
        String received = printer.received();
        assertTrue(driver.output, printed);
        return received;
    }

    @Test
    public void rasterPrintersGetTheirLanguage() throws Exception {
        String job = "<PR 8><PP 48 20 0 0 0 0><FN \"sans-serif\"><FS 10><CT L 2 2 40>HELLO</CT><CX 1 1 46 18 0><EF>";
        String[][] expected = {
            {"-24", "\u001b3\u0000\r\r", "\u001b*!"}, {"-25", "\u001b@\u001dv0", "\u001b@"}, {"-27", "\u0000\u0000", "\u001b@\u001bia\u0001"},
            {"-29", "\u001b@\u001bX3", "\u001bX2"}, {"-31", "\u001bv", "\u001bv"}, {"-23", "\u001bE\u001b&l0O", "\u001b*rC"},
            {"-20", "DOWNLOAD F,\"KalipsoT.PCX\",", "PUTPCX 0,0,\"KalipsoT.PCX\""}, {"-15", "! 0 200 200 160 1", "PCX 0 0"},
            {"-16", "^XA^MNN^MUD^PON^LL160^GFB,", "^XZ"}, {"-17", "", "GM\"MIS_TEMP\""}};
        for (String[] language : expected) {
            String bytes = printOnTcp(Integer.parseInt(language[0]), job);
            assertTrue(language[0], bytes.startsWith(language[1]));
            assertTrue(language[0], bytes.contains(language[2]));
            assertTrue(language[0], bytes.length() > 1000);
        }
    }

    @Test
    public void aJobIsDrawnThroughTheDeviceItsCallerHandsIn() throws Exception {
        File jobFile = new File(folder.getRoot(), "job.txt");
        Files.write(jobFile.toPath(), ("<PR 8><PP 72 40 0 0 0 0><FN \"sans-serif\"><FS 12><CT L 2 2 60>HELLO</CT>"
                + "<CX 1 1 70 38 0><LN 2 12 68 12 0.3><EP><CT C 2 2 60>TWO</CT><EF>").getBytes(StandardCharsets.ISO_8859_1));
        BitmapDeviceLink device = new BitmapDeviceLink(576, 320);
        driver = new PrinterDriver(folder.getRoot().getPath() + File.separator, false, device, null);
        assertTrue(driver.output, driver.printPdf(jobFile.getPath(), "", "", "", "", null, false, false, "Doc", ""));
        assertEquals("Doc", device.jobName);
        assertEquals(2, device.pages.size());
        Bitmap first = device.pages.get(0);
        assertTrue(darkPixels(first, 16, 16, 200, 60) > 50);
        assertTrue(darkPixels(first, 290, 90, 310, 100) >= 20);
        assertTrue(darkPixels(device.pages.get(1), 200, 16, 400, 60) > 20);
    }

    @Test
    public void jobsGoToASerialPortAndToThePrinterSdk() throws Exception {
        File port = folder.newFile("ttyS1");
        CDadosCarregados.connectionType = 0;
        CDadosCarregados.printerAddress = port.getPath();
        CDadosCarregados.baudRateIndex = 9;
        assertTrue(driver == null ? "" : "", run(-30, "<PR 8><PP 72 0 0 0 0 0><CT L 0 0 32>HELLO</CT><EF>", null) || fail());
        String sent = new String(Files.readAllBytes(port.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(sent, sent.startsWith("\u001b@") && sent.contains("HELLO"));

        com.StarMicronics.jasura.JAPrinter.printers.clear();
        assertTrue(run(-26, "<PR 8><PP 48 20 0 0 0 0><CT L 2 2 40>HELLO</CT><EP><CT L 2 2 40>TWO</CT><EF>", "out") || fail());
        com.StarMicronics.jasura.JAPrinter printer = com.StarMicronics.jasura.JAPrinter.printers.get(0);
        assertEquals(2, printer.printed.size());
        assertEquals(2, printer.cuts);
        assertFalse(printer.open);

        // a page total needs a counting pass first, which prints nothing
        com.StarMicronics.jasura.JAPrinter.printers.clear();
        assertTrue(run(-26, "<PR 8><PP 48 20 0 0 0 0><PT L 2 2 40><EP><PT L 2 2 40><EF>", "out") || fail());
        assertEquals(1, com.StarMicronics.jasura.JAPrinter.printers.size());
        assertEquals(2, com.StarMicronics.jasura.JAPrinter.printers.get(0).printed.size());
    }

    @Test
    public void pdfJobsAreExportedAndPrintedAndAPdfIsPrintedPageByPage() throws Exception {
        File pdf = new File(folder.getRoot(), "job.pdf");
        // an 8 mm top margin on both pages
        String job = "<PR 8><PP 48 30 0 8 0 0><FN \"sans-serif\"><FS 10><CT L 2 2 40>HELLO</CT><CX 1 1 46 18 0><EP>"
                + "<CT L 2 2 40>TWO</CT><CX 1 1 46 18 0><EF>";
        assertTrue(run(-7, job, pdf.getPath()) || fail());
        try (org.apache.pdfbox.pdmodel.PDDocument document = org.apache.pdfbox.Loader.loadPDF(pdf)) {
            assertEquals(2, document.getNumberOfPages());
        }

        CMyFormDlg form = Robolectric.buildActivity(CMyFormDlg.class).setup().get();
        ShadowPrintManager.printed.clear();
        CDadosCarregados.printerType = -18;
        File jobFile = new File(folder.getRoot(), "report.txt");
        Files.write(jobFile.toPath(), job.getBytes(StandardCharsets.ISO_8859_1));
        driver = new PrinterDriver(folder.getRoot().getPath() + File.separator, false, null, form);
        assertTrue(driver.output, driver.printPdf(jobFile.getPath(), "", "", "", "", null, false, false, "", ""));
        assertEquals(1, ShadowPrintManager.printed.size());
        assertEquals("report Document", ShadowPrintManager.printed.get(0).name);
        try (org.apache.pdfbox.pdmodel.PDDocument document = org.apache.pdfbox.Loader.loadPDF(ShadowPrintManager.printed.get(0).document)) {
            assertEquals(2, document.getNumberOfPages());
        }

        // the exported PDF as the job: its pages become page images
        CDadosCarregados.printerType = -11;
        driver = new PrinterDriver(folder.getRoot().getPath() + File.separator, false, null, null);
        File images = new File(folder.getRoot(), "pdfpage.bmp");
        assertTrue(driver.output, driver.printPdf(pdf.getPath(), "", "", "", "", new StringHolder(images.getPath()), false, false, "", ""));
        Bitmap first = BitmapFactory.decodeFile(new File(folder.getRoot(), "pdfpage_001.bmp").getPath());
        Bitmap second = BitmapFactory.decodeFile(new File(folder.getRoot(), "pdfpage_002.bmp").getPath());
        assertTrue(darkPixels(second, 0, 0, second.getWidth(), second.getHeight()) > 50);
        int top = firstDarkRow(first);
        assertTrue(top > 20);
        assertEquals(top, firstDarkRow(second));

        // and drawn through a device that the caller hands in
        BitmapDeviceLink device = new BitmapDeviceLink(384, 240);
        driver = new PrinterDriver(folder.getRoot().getPath() + File.separator, false, device, null);
        assertTrue(driver.output, driver.printPdf(pdf.getPath(), "", "", "", "", null, false, false, "", ""));
        assertEquals(2, device.pages.size());
        assertTrue(darkPixels(device.pages.get(1), 0, 0, 384, 240) > 50);
    }

    /** The Bluetooth device stands for the printer: it keeps the socket the driver connects. */
    @Implements(BluetoothDevice.class)
    public static class PrinterDevice extends ShadowBluetoothDevice {
        static BluetoothSocket socket;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return socket = super.createRfcommSocketToServiceRecord(uuid);
        }
    }

    @Test
    @Config(shadows = PrinterDevice.class)
    public void aJobGoesToABluetoothPrinter() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        CDadosCarregados.bluetoothAdapter = adapter;
        CDadosCarregados.connectionType = 5;
        CDadosCarregados.printerAddress = "00:11:22:33:44:55";
        assertTrue(run(-30, "<PR 8><PP 72 0 0 0 0 0><CT L 0 0 32>HELLO</CT><EF>", null) || fail());
        InputStream sink = shadowOf(PrinterDevice.socket).getOutputStreamSink();
        String sent = new String(sink.readNBytes(sink.available()), StandardCharsets.ISO_8859_1);
        assertTrue(sent, sent.startsWith("\u001b@") && sent.contains("HELLO"));
    }

    @Test
    public void anEscRasterPageOfAnyWidthKeepsItsRows() throws Exception {
        // 58 mm at 8 dots a mm: 464 dots, 58 bytes a row, stored in the BMP padded to 60
        byte[] data = escRaster(printOnTcp(-31, "<PR 8><PP 58 4 0 0 0 0><EF>"), 58);
        for (byte b : data) {
            assertEquals(0, b);
        }
        // a box whose left edge is the first dot of every row: each byte keeps its dots in order
        data = escRaster(printOnTcp(-31, "<PR 8><PP 58 4 0 0 0 0><CX 0 0 58 4 0><EF>"), 58);
        for (int row = 0; row < data.length / 58; row++) {
            assertTrue("row " + row, (data[row * 58] & 0x80) != 0);
        }
    }

    /** The rows of an ESC v raster block of the given width, run-length decoded. */
    private static byte[] escRaster(String bytes, int expectedWidth) {
        assertTrue(bytes.startsWith("\u001bv"));
        int rows = bytes.charAt(2), width = bytes.charAt(3);
        assertEquals(expectedWidth, width);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int at = 4; at < bytes.length() && data.size() < rows * width; ) {
            int header = bytes.charAt(at++);
            if (header < 128) {
                for (int i = 0; i <= header; i++) {
                    data.write(bytes.charAt(at++));
                }
            } else {
                for (int i = 0; i < 257 - header; i++) {
                    data.write(bytes.charAt(at));
                }
                at++;
            }
        }
        assertEquals(rows * width, data.size());
        return data.toByteArray();
    }

    @Test
    public void aGsV0RasterPageOfAnyWidthKeepsItsRows() throws Exception {
        // a box whose left edge is the first dot of every row, on a page of 58-byte rows
        String bytes = printOnTcp(-25, "<PR 8><PP 58 4 0 0 0 0><CX 0 0 58 4 0><EF>");
        int at = bytes.indexOf("\u001dv0\u0000");
        int width = bytes.charAt(at + 4) + 256 * bytes.charAt(at + 5), rows = bytes.charAt(at + 6) + 256 * bytes.charAt(at + 7);
        assertEquals(58, width);
        for (int row = 0; row < rows; row++) {
            assertTrue("row " + row, (bytes.charAt(at + 8 + row * width) & 0x80) != 0);
        }
    }

    @Test
    public void anEscPosImageOfAnyHeightKeepsItsRows() throws Exception {
        File picture = new File(folder.getRoot(), "black.png");
        Bitmap black = Bitmap.createBitmap(8, 40, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            black.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File out = new File(folder.getRoot(), "out.prn");
        File job = new File(folder.getRoot(), "job.txt");
        Files.write(job.toPath(), ("<PR 8><PP 72 0 0 0 0 0><IM 0 0 1 5 0>" + picture.getPath() + "</IM><EF>").getBytes(StandardCharsets.ISO_8859_1));
        CDadosCarregados.printerType = -30;
        driver = new PrinterDriver(folder.getRoot().getPath() + File.separator, false, null, null);
        assertTrue(driver.output, driver.printPdf(job.getPath(), "", "", "", "", null, false, false, "", out.getPath()));
        String bytes = new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
        // 40 rows of 8 columns: a band of 24 dots, then one whose top 16 dots hold the last rows
        int first = bytes.indexOf("\u001b*!\u0008\u0000") + 5;
        int second = bytes.indexOf("\u001b*!\u0008\u0000", first) + 5;
        for (int column = 0; column < 8; column++) {
            assertEquals("\u00ff\u00ff\u00ff", bytes.substring(first + column * 3, first + column * 3 + 3));
            assertEquals("\u00ff\u00ff\u0000", bytes.substring(second + column * 3, second + column * 3 + 3));
        }
    }

    @Test
    public void rasterPagesOfAnyWidthKeepTheirRows() throws Exception {
        // a box on a page of 58-byte rows: its left edge is the first dot of every row
        String job = "<PR 8><PP 58 4 0 0 0 0><CX 0 0 58 4 0><EF>";
        String bytes = printOnTcp(-29, job);
        int at = bytes.indexOf("\u001bX3") + 3;
        int width = bytes.charAt(at), rows = bytes.charAt(at + 1);
        assertEquals(58, width);
        StringBuilder data = new StringBuilder();
        for (at += 2; !bytes.startsWith("\u001bX2", at); ) {
            int header = bytes.charAt(at++);
            for (int i = 192; i < header; i++) {
                data.append(bytes.charAt(at));
            }
            at += header >= 192 ? 1 : 0;
            for (int i = 128; i < header && header < 192; i++) {
                data.append(bytes.charAt(at++));
            }
        }
        assertEquals(rows * width, data.length());
        for (int row = 0; row < rows; row++) {
            assertTrue("row " + row, (data.charAt(row * width) & 0x80) != 0);
        }

        // raster mode: each row a transfer of its bytes, and no bit image
        bytes = printOnTcp(-27, job);
        assertFalse(bytes.contains("\u001b*"));
        at = bytes.indexOf("g\u0000");
        width = bytes.charAt(at + 2);
        for (int row = 0; row < 32; row++, at += width + 3) {
            assertTrue("row " + row, bytes.startsWith("g\u0000" + (char) width, at));
            assertTrue("row " + row, bytes.substring(at + 3, at + 3 + width).contains("\u0080"));
        }

        // PCL: a row whose first 50 bytes are white is sent (a line at x 50 mm); a blank row is skipped
        bytes = printOnTcp(-23, "<PR 8><PP 72 80 0 0 0 0><LN 50 10 50 60 0.5><EF>");
        assertEquals(400, bytes.split("\u001b\\*b1m").length - 1);
        assertEquals(240, bytes.split("\u001b\\*b1Y").length - 1);
    }
}
