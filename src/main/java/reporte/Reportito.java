/*
 * Reads a JSON receipt description, builds an HTML ticket with one row per article plus subtotal
 * and total, renders it to a PDF with iText's HTMLWorker, then opens the PDF with the desktop
 * viewer. Constructing the class runs the whole pipeline at once. The handled success and error
 * paths end in System.exit(0).
 */
package reporte;

import com.lowagie.text.Document;
import com.lowagie.text.html.simpleparser.HTMLWorker;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Reportito {

    /**
     * JSON input file, read by run().
     */
    private File archivo;
    /**
     * Output PDF path, used both for writing and for opening in the viewer.
     */
    private String pdf;

    /**
     * Stores both paths and then calls run() right away, so the fields must be set before that
     * call.
     */
    public Reportito(File archivo, String pdf) throws IOException {
        this.archivo = archivo;
        this.pdf = pdf;
        run();
    }

    /**
     * Expects the JSON path in args[0] and the PDF path in args[1].
     */
    public static void main(String[] args) throws IOException {
        new Reportito(new File(args[0]), args[1]);
    }

    public void run() throws IOException {
        try {
            JSONParser parser = new JSONParser();
            // A missing or unreadable file raises an IOException that escapes run(), because only
            // ParseException is caught below.
            Object obj = parser.parse(new FileReader(archivo));
            JSONObject jsonObject = (JSONObject) obj;

            String encabezado = (String) jsonObject.get("Encabezado");
            String cuerpo = (String) jsonObject.get("Cuerpo");
            String direccion = (String) jsonObject.get("direccion");
            String telefono = (String) jsonObject.get("telefono");
            String rfc = (String) jsonObject.get("rfc");
            String email = (String) jsonObject.get("email");

            // "List", "List precios" and "List cantidad" must be present, or get() returns null
            // and iterator() fails; their elements must be JSON strings, or the String assignments
            // in the loop throw ClassCastException.
            JSONArray articulos = (JSONArray) jsonObject.get("List");
            Iterator<String> iteraArticulos = articulos.iterator();

            JSONArray precios = (JSONArray) jsonObject.get("List precios");
            Iterator<String> iteraPrecios = precios.iterator();

            JSONArray cantidades = (JSONArray) jsonObject.get("List cantidad");
            Iterator<String> iteraCantidades = cantidades.iterator();
            StringBuilder ticket = new StringBuilder();
            ticket.append("<html><title>Reportitox</title><head> <h1 align=\"center\">").append(
                    encabezado).append("</h1><p align=\"center\"><b>DIRECCION:</b>").append(direccion).append("</p><p align=\"center\"><b>TELEFONO:</b>").append(telefono).append("</p><p align=\"center\"><b>RFC:</b>").append(rfc).append("</p><p align=\"center\"><b>EMAIL:</b>").append(email).append("</p><table border=\"0\"style=\"margin:\"").append(0).append("auto;><tr> <td><b>Caja#</b></td> <td>1</td><td><b>Ticket#</td><td>123431</td></tr></table> </head> <body><p align=\"center\"><b>........................................................................................</p><table border=\"0\"style=\"margin: 0 auto;\"> <tr><th style=\"text-align:center;\"><b>Articulo</b></th><th style=\"text-align:center;\"><b>Cantidad</b></th><th style=\"text-align:center;\"><b>Precio</b></th><th style=\"text-align:center;\"><b>Importe</b></th></tr>");
            // One row per article; quantities and prices are read in step with the article list
            BigDecimal subtotal = BigDecimal.ZERO.setScale(2);
            // Prices and quantities must have at least as many entries as articles, or next()
            // throws NoSuchElementException; extra entries are ignored.
            while (iteraArticulos.hasNext()) {
                String cantidad = iteraCantidades.next();
                String precio = iteraPrecios.next();
                // Example: quantity "3" times price "2.499" gives 7.497, which HALF_UP at scale 2
                // rounds to 7.50.
                BigDecimal importe = new BigDecimal(cantidad).multiply(new BigDecimal(precio)).setScale(2, RoundingMode.HALF_UP);
                subtotal = subtotal.add(importe);
                ticket.append("<tr><td>" + iteraArticulos.next() + "</td><td style=\"text-align:center;\">" + cantidad + "</td><td>$" + precio + "</td><td>$" + importe + "</td></tr>");
            }

            // TOTAL prints the same value as SUBTOTAL; nothing is added to or taken from the sum.
            ticket.append(" </table><p align=\"center\"><b>........................................................................................</p><table align=\"center\"border=\"0\"style=\"auto;\"><tr><td><b>SUBTOTAL&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</b></td><td>$" + subtotal + "</td> </tr><tr><td><b>TOTAL&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</b></td><td>$" + subtotal + "</td> </tr></table></body></html>");

            try {
                String html = ticket.toString();
                OutputStream file = new FileOutputStream(new File(pdf));
                Document document = new Document();
                // Binds the writer to the document before open(), so the parsed HTML elements are
                // written to the file.
                PdfWriter.getInstance(document, file);
                document.open();
                HTMLWorker htmlWorker = new HTMLWorker(document);
                htmlWorker.parse(new StringReader(html));
                // Closing the document first writes the end of the PDF; the stream is closed
                // afterwards.
                document.close();
                file.close();

                try {
                    File path = new File(pdf);
                    // The PDF is opened only after both closes, so the viewer gets the complete
                    // file.
                    Desktop.getDesktop().open(path);
                    System.exit(0);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    System.exit(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(0);
            }

        } catch (ParseException ex) {
            // A malformed JSON file is logged and the program exits with status 0.
            Logger.getLogger(Reportito.class.getName()).log(Level.SEVERE, null, ex);
            System.exit(0);
        }
    }
}
