/*
 * Tests the Reportito program end to end. Each test writes a JSON ticket into a temporary folder,
 * runs the program on it in a separate JVM and checks the exit code. The first test reads page one
 * of the resulting PDF and checks the header fields, item lines and totals. The second feeds
 * truncated JSON and expects a SEVERE log with no PDF written.
 */
package reporte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReportitoTest {

    /**
     * A fresh folder is made for each test, so both tests can reuse the names ticket.json and
     * ticket.pdf.
     */
    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    /** Runs the program as users start it, in a JVM of its own (every path ends in System.exit). */
    private String corre(String json, File pdf) throws Exception {
        File ticket = carpeta.newFile("ticket.json");
        Files.writeString(ticket.toPath(), json);
        // The child reuses this JVM's java binary and classpath, and runs headless so no display
        // is needed.
        Process proceso = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                "reporte.Reportito", ticket.getPath(), pdf.getPath()).redirectErrorStream(true).start();
        String salida = new String(proceso.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Exit code 0 is required even for malformed JSON, and the captured output serves as the
        // failure message.
        assertEquals(salida, 0, proceso.waitFor());
        return salida;
    }

    @Test
    public void escribeElTicketEnPdf() throws Exception {
        File pdf = new File(carpeta.getRoot(), "ticket.pdf");
        corre("{\"Encabezado\": \"Abarrotes Chonita\", \"Cuerpo\": \"Gracias\", \"direccion\": \"Av. Juarez 12\","
                + " \"telefono\": \"555-1234\", \"rfc\": \"CHO850101AB1\", \"email\": \"ventas@chonita.mx\","
                + " \"List\": [\"Arroz\", \"Frijol\", \"Aceite\"], \"List cantidad\": [\"2\", \"1\", \"3\"],"
                + " \"List precios\": [\"20\", \"35.5\", \"48\"]}", pdf);
        // Non-breaking spaces become plain spaces so the contains checks can match.
        String texto = new PdfTextExtractor(new PdfReader(pdf.getPath())).getTextFromPage(1).replace('\u00a0', ' ');
        // Each item line reads name, quantity, unit price as given, then quantity times price to
        // two decimals, for example 3 × 48 = $144.00.
        for (String campo : new String[] {"Abarrotes Chonita", "DIRECCION:Av. Juarez 12", "TELEFONO:555-1234",
                "RFC:CHO850101AB1", "EMAIL:ventas@chonita.mx", "Arroz 2 $20 $40.00",
                "Frijol 1 $35.5 $35.50", "Aceite 3 $48 $144.00"}) {
            assertTrue(campo + " en:\n" + texto, texto.contains(campo));
        }
        // 40 + 35.50 + 144 = 219.50, and TOTAL must end the page.
        assertTrue(texto, texto.matches("(?s).*SUBTOTAL +\\$219\\.50\\s+TOTAL +\\$219\\.50\\s*"));
    }

    @Test
    public void jsonMalFormadoNoEscribePdf() throws Exception {
        File pdf = new File(carpeta.getRoot(), "ticket.pdf");
        String salida = corre("{\"Encabezado\": ", pdf);
        assertTrue(salida, salida.contains("SEVERE"));
        assertFalse(pdf.exists());
    }
}
