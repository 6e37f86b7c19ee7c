import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

public class MainTest {

    /**
     * Static so one server, bound once in serveUploads, is shared by every test.
     */
    static HttpServer server;

    /**
     * JSON fragment spliced into every item, so column 4 is expected to read "scanning VR -
     * scanning 3D", the metier name and theme name joined by " - ".
     */
    static final String METIER = "\"metier\":{\"name\":\"scanning VR\",\"theme\":{\"name\":\"scanning 3D\"}}";

    @BeforeAll
    static void serveUploads() throws IOException {
        // Serves stubs/uploads at http://localhost:5000/uploads/NAME, as the back end does.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 5000), 0);
        server.createContext("/uploads/", exchange -> {
            // The request path already starts with /uploads/, so a request for /uploads/NAME
            // resolves to stubs/uploads/NAME.
            byte[] bytes = Files.readAllBytes(Paths.get("stubs", exchange.getRequestURI().getPath()));
            // The exact body length is declared before the bytes are written.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @AfterEach
    void deleteWorkbook() throws IOException {
        // Keeps a later test from reading a workbook left by an earlier one; deleteIfExists also
        // tolerates a test that never wrote the file.
        Files.deleteIfExists(Paths.get("excel.xlsx"));
    }

    // Runs the program as from the command line and reads back the excel.xlsx it wrote.
    private static XSSFWorkbook run(String... args) throws Exception {
        Main.main(args);
        try (InputStream in = Files.newInputStream(Paths.get("excel.xlsx"))) {
            return new XSSFWorkbook(in);
        }
    }

    private static List<String> texts(Row row) {
        List<String> texts = new ArrayList<String>();
        // Only the six text columns are read, and getCell returns null for a cell that was never
        // created, so each item must fill all six.
        for (int c = 0; c < 6; c++) {
            texts.add(row.getCell(c).getStringCellValue());
        }
        return texts;
    }

    // Each picture must be the named upload, in column 6, spanning its own item's row.
    private static void assertPictures(XSSFSheet sheet, String... images) throws IOException {
        List<XSSFShape> shapes = sheet.getDrawingPatriarch().getShapes();
        // q2 lists two images but only its first is expected, so this count checks that one
        // picture is drawn per item.
        assertEquals(images.length, shapes.size());
        for (int i = 0; i < images.length; i++) {
            XSSFPicture picture = (XSSFPicture) shapes.get(i);
            XSSFClientAnchor anchor = picture.getClientAnchor();
            // Row 0 is the header, so picture i sits in column 6 on its item's row i+1; for
            // example the second picture (i=1) is anchored from row 2 to row 3.
            assertEquals(Arrays.asList(6, i + 1, 7, i + 2),
                    Arrays.asList((int) anchor.getCol1(), anchor.getRow1(), (int) anchor.getCol2(), anchor.getRow2()));
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/uploads", images[i])), picture.getPictureData().getData());
        }
    }

    @Test
    void questionsSheetHasOneRowPerQuestionWithItsPicture() throws Exception {
        String json = "[{\"id\":\"q1\",\"text\":\"First?\",\"code\":\"001\",\"type\":\"SIMPLE\",\"createdAt\":\"2020-07-08\","
                + "\"image\":[\"1594247863885_1.png\"]," + METIER + ","
                + "\"answers\":[{\"text\":\"yes\",\"correct\":true,\"questionId\":\"q1\"},{\"text\":\"no\",\"correct\":false}]},"
                + "{\"id\":\"q2\",\"text\":\"Second?\",\"code\":\"002\",\"type\":\"MULTIPLE\","
                + "\"image\":[\"1594312972999_4.png\",\"1594400000000_7.png\"]," + METIER + ",\"answers\":[{\"text\":\"maybe\",\"correct\":false}]}]";
        // An empty Studycases array still needs to be passed so that only the Questions sheet has
        // items.
        try (XSSFWorkbook workbook = run("Questions=" + json, "Studycases=[]")) {
            XSSFSheet sheet = workbook.getSheetAt(0);
            assertEquals("Questions", sheet.getSheetName());
            assertEquals(Arrays.asList("id", "text", "code", "Type", "metier-theme", "réponse"), texts(sheet.getRow(0)));
            // The unknown fields createdAt and questionId are ignored. Each answer becomes "•
            // text", with " (correct)" added when correct is true, and every line ends in a
            // newline.
            assertEquals(Arrays.asList("q1", "First?", "001", "SIMPLE", "scanning VR - scanning 3D", "•  yes (correct)\n•  no\n"),
                    texts(sheet.getRow(1)));
            assertEquals(Arrays.asList("q2", "Second?", "002", "MULTIPLE", "scanning VR - scanning 3D", "•  maybe\n"),
                    texts(sheet.getRow(2)));
            // Item cells are expected to carry a light yellow fill.
            assertEquals(IndexedColors.LIGHT_YELLOW.getIndex(), sheet.getRow(1).getCell(0).getCellStyle().getFillForegroundColor());
            assertPictures(sheet, "1594247863885_1.png", "1594312972999_4.png");
        }
    }

    @Test
    void studyCasesSheetHasOneRowPerStudyCaseWithItsPicture() throws Exception {
        String json = "[{\"id\":\"s1\",\"title\":\"Scan\",\"problematic\":\"Why?\",\"code\":\"101\",\"image\":[\"1594400000000_7.png\"]," + METIER
                + ",\"questions\":[{\"text\":\"First?\"},{\"text\":\"Second?\"}]},"
                + "{\"id\":\"s2\",\"title\":\"Render\",\"problematic\":\"How?\",\"code\":\"102\",\"image\":[\"1594247863885_1.png\"]," + METIER
                + ",\"questions\":[{\"text\":\"Third?\"},{\"text\":\"Fourth?\"}]}]";
        try (XSSFWorkbook workbook = run("Questions=[]", "Studycases=" + json)) {
            // StudyCases is the second sheet, at index 1.
            XSSFSheet sheet = workbook.getSheetAt(1);
            assertEquals("StudyCases", sheet.getSheetName());
            assertEquals(Arrays.asList("id", "title", "Problématique", "code", "metier-theme", "questions"), texts(sheet.getRow(0)));
            assertEquals(Arrays.asList("s1", "Scan", "Why?", "101", "scanning VR - scanning 3D", "•  First?\n•  Second?\n"),
                    texts(sheet.getRow(1)));
            assertEquals(Arrays.asList("s2", "Render", "How?", "102", "scanning VR - scanning 3D", "•  Third?\n•  Fourth?\n"),
                    texts(sheet.getRow(2)));
            assertPictures(sheet, "1594400000000_7.png", "1594247863885_1.png");
        }
    }

    @Test
    void absentStudycasesArgumentStillWritesTheWorkbook() throws Exception {
        // "verbose" has no '=', so it is dropped; Studycases= is absent and its default applies.
        try (XSSFWorkbook workbook = run("Questions=[]", "verbose")) {
            // With both lists empty, each sheet holds only its header row.
            assertEquals(1, workbook.getSheet("Questions").getPhysicalNumberOfRows());
            assertEquals(1, workbook.getSheet("StudyCases").getPhysicalNumberOfRows());
        }
    }
}
