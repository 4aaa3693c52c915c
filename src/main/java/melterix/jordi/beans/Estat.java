/*
 * Maps the Parse class Estat, whose string field estat holds one NomEstat constant name that the
 * fragment turns into the screen it shows.
 */
package melterix.jordi.beans;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Estat")
public class Estat extends ParseObject {

    // Els possibles estats de la barberia són:
    public enum NomEstat {
        open,
        open30 ,
        open3060 ,
        open60,
        close
    }

    public String getEstat() {
        return getString("estat");
    }

    public void setEstat(String estat) {
        put("estat", estat);
    }

}
