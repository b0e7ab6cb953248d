/*
 * Writes a message to standard output, prefixed with the local date and time as "dd/MM/yyyy
 * HH:mm:ss - ".
 */
package xmlloader;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PrintLog {

    public void GeraLog(String mensagem) {
        String dataHora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
        System.out.println(dataHora + " - " + mensagem);
    }
}
