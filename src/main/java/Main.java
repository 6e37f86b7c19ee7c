/*
 * Builds an Excel workbook with a "Questions" sheet and a "StudyCases" sheet from two JSON arrays,
 * taken from "key=value" command-line arguments or from built-in defaults. main turns the
 * arguments into a map, then hands one shared XSSFWorkbook and ObjectMapper to the question
 * builder and then to the study-case builder. Each builder parses its JSON into a list with
 * Jackson and writes a header row plus one styled row per record. For each record it downloads the
 * first image from the local uploads server, anchors it in column 6 and auto-sizes the columns.
 * The workbook is saved only after both sheets are complete.
 */
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class Main {
    
    /**
     * Any failure here is not caught and ends the run with no file written, whether it is bad
     * JSON, a failed image download or a failed write.
     */
    public static void main(String[] args) throws IOException, URISyntaxException {
        
        // read command line parameters
        Map<String, String> cmds = ReadCmdparams(args);
        System.out.println(cmds);
        
        // template file find
        URL url = Main.class.getClassLoader().getResource("template.docx");
        // The relative path resolves against the process working directory, so "excel.xlsx" is
        // written in that same directory.
        File file = new File("./template.docx");
        System.out.println(url);

        // init workbook streams
        Path path = Paths.get(file.toURI());
        // The workbook lives in memory until it is written, and try-with-resources closes it even
        // when a sheet builder throws.
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {

            // Question sheet factory process
            // parsing json
            ObjectMapper objectMapper = new ObjectMapper();
            // With this setting, JSON property names match the target fields whatever their letter
            // case.
            objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            String jsonQst = "[{\"code\":\"00000001\",\"image\":[\"1594247863885_1.png\"],\"id\":\"0d74be5d-cd4a-4ec1-935a-b5347d0687e9\",\"text\":\"how to use vr calculation in X axissss\",\"type\":\"SIMPLE\",\"createdAt\":\"2020-07-08T22:37:43.000Z\",\"updatedAt\":\"2020-07-09T16:41:56.000Z\",\"studyCaseId\":null,\"metierId\":\"622e99bb-2fff-4215-8e4a-396c3ed3621d\",\"editions\":[],\"answers\":[{\"id\":\"40ad14db-4f75-4741-a1fe-91c0ad9773d4\",\"text\":\"how to use vr calculation in X axissss\",\"correct\":true,\"createdAt\":\"2020-07-08T22:37:43.000Z\",\"updatedAt\":\"2020-07-08T22:37:43.000Z\",\"questionId\":\"0d74be5d-cd4a-4ec1-935a-b5347d0687e9\"},{\"id\":\"c110e3b0-62fe-4511-884b-582c8d5fad58\",\"text\":\"with editionssssss 55\",\"correct\":false,\"createdAt\":\"2020-07-08T23:15:28.000Z\",\"updatedAt\":\"2020-07-08T23:15:28.000Z\",\"questionId\":\"0d74be5d-cd4a-4ec1-935a-b5347d0687e9\"}],\"metier\":{\"id\":\"622e99bb-2fff-4215-8e4a-396c3ed3621d\",\"name\":\"scanning VR\",\"createdAt\":\"2020-07-08T22:37:24.000Z\",\"updatedAt\":\"2020-07-08T22:37:24.000Z\",\"themeId\":\"3119798e-cd78-4e51-a818-56139419abda\",\"theme\":{\"id\":\"3119798e-cd78-4e51-a818-56139419abda\",\"name\":\"scanning 3D\",\"createdAt\":\"2020-07-08T22:37:19.000Z\",\"updatedAt\":\"2020-07-08T22:37:19.000Z\"}}},{\"code\":\"00000004\",\"image\":[\"1594312972999_4.png\"],\"id\":\"b6f68b6a-2627-4b25-912f-d917648e392b\",\"text\":\"Le Lorem Ipsum est simplement du faux texte employé dans\",\"type\":\"SIMPLE\",\"createdAt\":\"2020-07-09T16:42:52.000Z\",\"updatedAt\":\"2020-07-09T16:42:53.000Z\",\"studyCaseId\":null,\"metierId\":\"622e99bb-2fff-4215-8e4a-396c3ed3621d\",\"editions\":[],\"answers\":[{\"id\":\"8296a33f-3484-4a74-bd49-43e574cd1954\",\"text\":\"with editions\",\"correct\":true,\"createdAt\":\"2020-07-09T16:42:52.000Z\",\"updatedAt\":\"2020-07-09T16:42:52.000Z\",\"questionId\":\"b6f68b6a-2627-4b25-912f-d917648e392b\"},{\"id\":\"8ea4e994-e150-484b-aa5c-68ea0b1b1cc1\",\"text\":\"Le Lorem Ipsum est simplement du faux texte employé dans\",\"correct\":false,\"createdAt\":\"2020-07-09T16:42:52.000Z\",\"updatedAt\":\"2020-07-09T16:42:52.000Z\",\"questionId\":\"b6f68b6a-2627-4b25-912f-d917648e392b\"},{\"id\":\"a6f7037b-16e7-4cfa-9ba9-cbd5739ed325\",\"text\":\"with editionssssss\",\"correct\":false,\"createdAt\":\"2020-07-09T16:42:52.000Z\",\"updatedAt\":\"2020-07-09T16:42:52.000Z\",\"questionId\":\"b6f68b6a-2627-4b25-912f-d917648e392b\"}],\"metier\":{\"id\":\"622e99bb-2fff-4215-8e4a-396c3ed3621d\",\"name\":\"scanning VR\",\"createdAt\":\"2020-07-08T22:37:24.000Z\",\"updatedAt\":\"2020-07-08T22:37:24.000Z\",\"themeId\":\"3119798e-cd78-4e51-a818-56139419abda\",\"theme\":{\"id\":\"3119798e-cd78-4e51-a818-56139419abda\",\"name\":\"scanning 3D\",\"createdAt\":\"2020-07-08T22:37:19.000Z\",\"updatedAt\":\"2020-07-08T22:37:19.000Z\"}}}]";
            // With this empty default and no "Studycases=" argument, the StudyCases sheet holds
            // only its header row.
            String jsonSc = "[]";

            // These lookups replace the literal defaults above. If the matching "Questions=" or
            // "Studycases=" argument is absent, the literal default is kept.
            jsonQst = cmds.getOrDefault("Questions", jsonQst);
            jsonSc = cmds.getOrDefault("Studycases", jsonSc);

            // This order makes "Questions" sheet index 0 and "StudyCases" index 1. Each builder
            // auto-sizes every sheet, so after the second call both sheets are sized.
            QuestionSheetFactory(path, workbook, objectMapper, jsonQst);
            StudyCaseSheetFactory(path, workbook, objectMapper, jsonSc);

            // output file
            try (FileOutputStream outputStream = new FileOutputStream(path.toString().replace("template.docx", "excel.xlsx"))) {
                // The workbook is written only after both sheets are fully built. An I/O error
                // here is not caught, so main throws it and the program ends with a failure status.
                workbook.write(outputStream);
            }
    }
}
    
    /**
     * Fills a new "StudyCases" sheet with one row per parsed study case, under a seven-column
     * header. It throws IOException if the JSON cannot be parsed or an image cannot be fetched,
     * which aborts the whole run.
     */
    private static void StudyCaseSheetFactory(Path path, XSSFWorkbook workbook, ObjectMapper objectMapper, String json) throws IOException {
        
        // parsing json
        List<StudyCase> studyCases = objectMapper.readValue(json, new TypeReference<List<StudyCase>>(){});
        System.out.println(studyCases.toString());
        
        // Workbook headers...
        XSSFSheet sheet = workbook.createSheet("StudyCases");
        
        // The header labels in columns 0 to 6 must stay in the same order as the cells each record
        // row writes.
        Row headerRow = sheet.createRow(0);
               
        Cell col0 = headerRow.createCell(0);
        col0.setCellValue("id");

        Cell col1 = headerRow.createCell(1);
        col1.setCellValue("title");

        Cell col2 = headerRow.createCell(2);
        col2.setCellValue("Problématique");
        
        Cell col3 = headerRow.createCell(3);
        col3.setCellValue("code");
        
        Cell col4 = headerRow.createCell(4);
        col4.setCellValue("metier-theme");

        Cell col5 = headerRow.createCell(5);
        col5.setCellValue("questions");

        Cell col6 = headerRow.createCell(6);
        col6.setCellValue("image");
        
        Cell cell;
        // cellNbr is post-incremented, so every record writes its cells left to right at indexes 0
        // through 6.
        int cellNbr = 0;
        
        // Study case records lines ...
        for (int i = 0; i < studyCases.size(); i++) {
            
            // Resetting the index for each record starts every row at column 0.
            cellNbr = 0;
            // Study case i goes to row i + 1, below the header.
            Row row = sheet.createRow(i + 1);
            
            cell = row.createCell(cellNbr++);
            cell.setCellValue(studyCases.get(i).id);
            // styleSet creates a new CellStyle on every call, so each cell gets its own style
            // object. Only the id column is filled light yellow.
            cell.setCellStyle(styleSet(workbook, IndexedColors.LIGHT_YELLOW));

           
            cell = row.createCell(cellNbr++);
            cell.setCellValue(studyCases.get(i).title);
            cell.setCellStyle(styleSet(workbook, null));
            
            cell = row.createCell(cellNbr++);
            cell.setCellValue(studyCases.get(i).problematic);
            cell.setCellStyle(styleSet(workbook, null));
            
            cell = row.createCell(cellNbr++);
            cell.setCellValue(studyCases.get(i).code);
            cell.setCellStyle(styleSet(workbook, null));
                        
            cell = row.createCell(cellNbr++);
            // metier and metier.theme must both be non-null, or this line throws
            // NullPointerException. For example, names "scanning VR" and "scanning 3D" produce
            // "scanning VR - scanning 3D".
            cell.setCellValue(studyCases.get(i).metier.name+ " - " + studyCases.get(i).metier.theme.name) ;
            cell.setCellStyle(styleSet(workbook, null));
            
            // generate string from questions list. 
            cell = row.createCell(cellNbr++);
            // Each question adds a bullet, its text and a newline, so the value ends with a
            // newline. An empty questions list leaves the cell empty.
            String ss = "";
            for (Question qst: studyCases.get(i).questions) {
                ss += "•  " + qst.text + '\n';
            }
            cell.setCellValue(ss);
            CellStyle cs = styleSet(workbook, null);
            // Wrapping lets the newline-separated entries show as separate lines inside the cell.
            cs.setWrapText(true);
            cell.setCellStyle(cs);
           
            // image insert
            cell = row.createCell(cellNbr++);
                        
            // Only the first entry of image is used. An empty list throws
            // IndexOutOfBoundsException, and a failed connection throws IOException out of the
            // method.
            InputStream inputStream = new URL("http://localhost:5000/uploads/"+studyCases.get(i).image.get(0)).openStream();
            int pictureIdx;
            try {
                byte[] bytes = IOUtils.toByteArray(inputStream);
                // The bytes are registered as PNG whatever their real format. The returned index
                // links this picture data to the drawing created below.
                pictureIdx =  workbook.addPicture(bytes, Workbook.PICTURE_TYPE_PNG);
            } finally {
                // The stream is closed once the bytes are read, and also when reading or adding them throws.
                inputStream.close();
            }
           
            CreationHelper helper = workbook.getCreationHelper();
            // On an XSSF sheet this returns the existing drawing once one exists, so all pictures
            // on the sheet share one drawing.
            Drawing drawing = sheet.createDrawingPatriarch();
            ClientAnchor anchor = helper.createClientAnchor();
           
            // Column 6 is the "image" header column, so the picture sits next to the text cells.
            // It spans the study case's own row, from row i + 1 down to row i + 2.
            anchor.setCol1(6);
            anchor.setRow1(i+1);
            anchor.setCol2(7);
            anchor.setRow2(i+1+1);
           
            drawing.createPicture(anchor, pictureIdx);
            
        }

        // This resizes every sheet in the workbook, not just this one, using the columns present
        // in each sheet's first row.
        workbook = autoSizeColumns(workbook);

    }
    
    /**
     * Works like the study-case builder, but each row holds a question's type and its answers in
     * place of a title and questions.
     */
    private static void QuestionSheetFactory(Path path, XSSFWorkbook workbook, ObjectMapper objectMapper, String json) throws IOException {
        
        // parsing json
        List<Question> qsts = objectMapper.readValue(json, new TypeReference<List<Question>>(){});
        System.out.println(qsts.toString());
        
        // Workbook headers...
        XSSFSheet sheet = workbook.createSheet("Questions");
        
        Row headerRow = sheet.createRow(0);
               
        Cell col0 = headerRow.createCell(0);
        col0.setCellValue("id");

        Cell col1 = headerRow.createCell(1);
        col1.setCellValue("text");

        Cell col2 = headerRow.createCell(2);
        col2.setCellValue("code");
        
        Cell col3 = headerRow.createCell(3);
        col3.setCellValue("Type");
        
        Cell col4 = headerRow.createCell(4);
        col4.setCellValue("metier-theme");

        Cell col5 = headerRow.createCell(5);
        col5.setCellValue("réponse");

        Cell col6 = headerRow.createCell(6);
        col6.setCellValue("image");
        
        Cell cell;
        int cellNbr = 0;
        
        // Questions records lines ...
        for (int i = 0; i < qsts.size(); i++) {
            
            cellNbr = 0;
            // Question i goes to row i + 1, below the header.
            Row row = sheet.createRow(i + 1);
            
            cell = row.createCell(cellNbr++);
            cell.setCellValue(qsts.get(i).id);
            cell.setCellStyle(styleSet(workbook, IndexedColors.LIGHT_YELLOW));

           
            cell = row.createCell(cellNbr++);
            cell.setCellValue(qsts.get(i).text);
            cell.setCellStyle(styleSet(workbook, null));
            
            cell = row.createCell(cellNbr++);
            cell.setCellValue(qsts.get(i).code);
            cell.setCellStyle(styleSet(workbook, null));
            
            cell = row.createCell(cellNbr++);
            cell.setCellValue(qsts.get(i).type);
            cell.setCellStyle(styleSet(workbook, null));
            
            cell = row.createCell(cellNbr++);
            // As on the other sheet, a null metier or theme here throws NullPointerException.
            cell.setCellValue(qsts.get(i).metier.name+ " - " + qsts.get(i).metier.theme.name) ;
            cell.setCellStyle(styleSet(workbook, null));
            
            // generate string from answers list.
            cell = row.createCell(cellNbr++);
            String ss = "";
            for (Answer ans: qsts.get(i).answers) {
                // Answers flagged correct get " (correct)" appended. For example, a correct "A"
                // and a wrong "B" give "•  A (correct)\n•  B\n".
                ss += "•  " + ans.text + (ans.correct ? " (correct)" : "") + '\n';
            }
            cell.setCellValue(ss);
            CellStyle cs = styleSet(workbook, null);
            cs.setWrapText(true);
            cell.setCellStyle(cs);
           
            // image insert
            cell = row.createCell(cellNbr++);
            
            // The same image rule applies: at least one file name is needed, and only the first is
            // fetched.
            InputStream inputStream = new URL("http://localhost:5000/uploads/"+qsts.get(i).image.get(0)).openStream();
            int pictureIdx;
            try {
                byte[] bytes = IOUtils.toByteArray(inputStream);
                pictureIdx =  workbook.addPicture(bytes, Workbook.PICTURE_TYPE_PNG);
            } finally {
                inputStream.close();
            }
           
            CreationHelper helper = workbook.getCreationHelper();
            Drawing drawing = sheet.createDrawingPatriarch();
            ClientAnchor anchor = helper.createClientAnchor();
           
            // This anchors the picture to the "image" column, index 6.
            // It spans the question's own row, from row i + 1 down to row i + 2.
            anchor.setCol1(6);
            anchor.setRow1(i+1);
            anchor.setCol2(7);
            anchor.setRow2(i+1+1);
           
            drawing.createPicture(anchor, pictureIdx);
            
        }

        workbook = autoSizeColumns(workbook);

    }
    
    /**
     * autoSize All columns in embedded workbook and return it 
     * @param workbook the XSSFworkbook to autoSize 
     * @return XSSFworkbook 
     */
    public static XSSFWorkbook autoSizeColumns(XSSFWorkbook workbook) {
        int numberOfSheets = workbook.getNumberOfSheets();
        for (int i = 0; i < numberOfSheets; i++) {
            XSSFSheet sheet = workbook.getSheetAt(i);
            // A sheet with no rows is skipped, because getRow would return null for it.
            if (sheet.getPhysicalNumberOfRows() > 0) {
                Row row = sheet.getRow(sheet.getFirstRowNum());
                Iterator<Cell> cellIterator = row.cellIterator();
                while (cellIterator.hasNext()) {
                    Cell cell = cellIterator.next();
                    int columnIndex = cell.getColumnIndex();
                    sheet.autoSizeColumn(columnIndex);
                }
            }
        }
        return workbook;
    }
    
    /**
     * Returns a new style centred horizontally and vertically. A null colour means no fill, and
     * any other colour becomes a solid foreground fill.
     */
    private static CellStyle styleSet(XSSFWorkbook workbook, IndexedColors indexcolor) {
        CellStyle cellStyle = workbook.createCellStyle();
        
        if (indexcolor != null) {
            cellStyle.setFillForegroundColor(indexcolor.getIndex());
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        
        return cellStyle;
    }

    /**
     * Read command line parameters and returns a map of its
     * @param args command line parameters
     * @return a map of command line parameters
     */
    private static Map<String, String> ReadCmdparams(String[] args) {
        Map<String, String> map = new HashMap<String, String>();

        for (String arg : args) {
            if (arg.contains("="))
            map.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=')+1));
        }   

        return map;
    }
}
