/*
 * Phone number dialled by the call button, plus push channel names.
 */
package melterix.jordi;

public class Constants {

    public static final String NUMERO_TELEFON="555010203";

    // Canal de notificacions
    public static final String CHANNEL_TOTHOM="All";
    public static final String CHANNEL_AVISOS="Avisos";

}
