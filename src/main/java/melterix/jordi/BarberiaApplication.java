package melterix.jordi;

import android.app.Application;
import android.content.pm.PackageManager;

import melterix.jordi.beans.Estat;

import com.parse.Parse;
import com.parse.ParseObject;
import com.parse.ParsePush;

/**
 * Registers the Parse subclasses, connects to the Parse server named in the manifest and
 * subscribes the installation to the channel for everyone.
 */
public class BarberiaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Subclasses must be registered before Parse.initialize so that queries return Estat
        // objects.
        ParseObject.registerSubclass(Estat.class);
        String server;
        try {
            // metaData is null when the manifest declares no meta-data, and this line then throws.
            server = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("com.parse.SERVER_URL");
        } catch (PackageManager.NameNotFoundException e) {
            // Stop startup here rather than initialize Parse without a server.
            throw new IllegalStateException(e);
        }
        Parse.initialize(new Parse.Configuration.Builder(this).server(server).build());
        ParsePush.subscribeInBackground(Constants.CHANNEL_TOTHOM);
    }
}
