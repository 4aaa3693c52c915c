/*
 * Shows the shop's current state fetched from Parse and lets the user join a push channel or phone
 * the shop. onCreateView inflates the layout and findViews caches every view and drawable; this
 * must happen before onResume, which calls getEstat on each resume. getEstat queries the Estat
 * objects with mid 1 in the background, and its callback passes the first one's estat string to
 * actualitzaEstat, which picks the labels, board image, light image and seat to show. At the same
 * time the toggle is set from the installation's channel list, and onClick subscribes or
 * unsubscribes that channel, or starts a phone call.
 */
package melterix.jordi;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import melterix.jordi.beans.Estat;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseQuery;

import java.util.List;

public class BarberiaFragment extends Fragment implements View.OnClickListener {

    private ImageButton imageButton;
    private TextView estDispInmediata;
    private TextView estDisp30;
    private TextView estDisp30a60;
    private TextView estDispMes60;
    /**
     * Set from the last fetched state string and overwritten on each actualitzaEstat call.
     */
    private Estat.NomEstat nomEstat;
    /**
     * First row of the last successful non-empty query; it keeps its previous value when a query
     * fails or returns nothing.
     */
    private Estat currentEstat;
    private ToggleButton switch1;
    private ImageView semafor;
    private ImageView pissarra;
    private ImageView seient;

    /**
     * Loaded once per view creation in findViews, so actualitzaEstat only swaps references instead
     * of reading resources on every update.
     */
    private Drawable semaforApagat;
    private Drawable semaforGroc;
    private Drawable semaforVerd;
    private Drawable semaforVermell;
    private Drawable semaforTot;
    private Drawable pissarraBuscant;
    private Drawable pissarraObert;
    private Drawable pissarraTancat;


    /**
     * Returns a new instance of this fragment
     */
    public static BarberiaFragment newInstance() {
        return new BarberiaFragment();
    }

    public BarberiaFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        findViews(rootView);
        return rootView;
    }

    private void findViews(View rootView) {
        switch1 = rootView.findViewById(R.id.switch1);
        imageButton = rootView.findViewById(R.id.buttonTrucar);
        // Both views share this fragment as listener, and onClick tells them apart by reference.
        switch1.setOnClickListener(this);
        imageButton.setOnClickListener(this);

        semafor = rootView.findViewById(R.id.semafor);
        pissarra = rootView.findViewById(R.id.pissarra);
        seient = rootView.findViewById(R.id.seient);
        semaforApagat = getResources().getDrawable(R.drawable.semapagat);
        semaforGroc = getResources().getDrawable(R.drawable.semgroc);
        semaforVerd = getResources().getDrawable(R.drawable.semverd);
        semaforVermell = getResources().getDrawable(R.drawable.semvermell);
        semaforTot = getResources().getDrawable(R.drawable.semtot);
        pissarraBuscant = getResources().getDrawable(R.drawable.cartellcompletbuscant_1);
        pissarraObert = getResources().getDrawable(R.drawable.cartellcompletobert_1);
        pissarraTancat = getResources().getDrawable(R.drawable.cartellcomplettancat_1);

        estDispInmediata = rootView.findViewById(R.id.estDispInmediata);
        estDisp30 = rootView.findViewById(R.id.estDisp30);
        estDisp30a60 = rootView.findViewById(R.id.estDisp30a60);
        estDispMes60 = rootView.findViewById(R.id.estDispMes60);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the state and the toggle are refreshed each time the fragment
        // returns to the foreground.
        getEstat();
    }

    private void getEstat() {

        // Creo la query i faig la crida.
        ParseQuery<Estat> query = new ParseQuery<>("Estat");
        // Only rows whose mid column equals 1 are fetched, and the callback uses just the first
        // match.
        query.whereEqualTo("mid", 1);
        // The callback turns this spinner off when the query returns, with or without an error, as
        // long as the activity is still attached.
        getActivity().setProgressBarIndeterminateVisibility(true);
        // A query that finishes after the fragment has left its activity has nothing left to
        // update.
        query.findInBackground(new FindCallback<Estat>() {
            @Override
            public void done(List<Estat> estats, ParseException e) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().setProgressBarIndeterminateVisibility(false);
                if (e == null) {
                    // A successful query can still return no rows; then only a log line is written
                    // and the screen keeps what it showed before.
                    if (estats.size() > 0) {

                        currentEstat = estats.get(0);
                        Log.d("PARSE", "Retrieved " + estats.size() + " element1:" + estats.get(0).getEstat());
                        if (currentEstat != null) {
                            actualitzaEstat(currentEstat.getEstat());
                        }
                    } else {
                        Log.d("PARSE", "Error: no hi ha estat");
                    }
                } else {
                    Log.d("PARSE", "Error: " + e.getMessage());
                }
            }
        });

        // Mirem si estic en l'estat de canal de notificacions
        List<String> channelsSubscrived = ParseInstallation.getCurrentInstallation().getList("channels");
        if (channelsSubscrived != null) {
            // setChecked does not fire the OnClickListener, so syncing the toggle here never sends
            // a subscribe or unsubscribe request. It runs right after the query starts, without
            // waiting for it.
            switch1.setChecked(channelsSubscrived.contains(Constants.CHANNEL_AVISOS));
        }
    }

    private void actualitzaEstat(String estat) {

        // The string must match a NomEstat constant name exactly, case included; Enum.valueOf
        // throws IllegalArgumentException for any other value.
        nomEstat = Estat.NomEstat.valueOf(estat);
        // Everything is hidden and the board reset to the searching image first, so each case only
        // switches on its own parts and nothing from the previous state lingers.
        estDispInmediata.setVisibility(View.INVISIBLE);
        estDisp30.setVisibility(View.INVISIBLE);
        estDisp30a60.setVisibility(View.INVISIBLE);
        estDispMes60.setVisibility(View.INVISIBLE);
        seient.setVisibility(View.INVISIBLE);
        semafor.setVisibility(View.INVISIBLE);
        pissarra.setImageDrawable(pissarraBuscant);

        // For example open3060 shows only the 30 to 60 label, the light with the yellow image and
        // the open board; the seat stays hidden from the reset.
        switch (nomEstat) {
            // The only case that shows the seat, and the light stays hidden.
            case open:
                estDispInmediata.setVisibility(View.VISIBLE);
                pissarra.setImageDrawable(pissarraObert);
                semafor.setVisibility(View.INVISIBLE);
                seient.setVisibility(View.VISIBLE);
                break;
            case open30:
                estDisp30.setVisibility(View.VISIBLE);
                semafor.setVisibility(View.VISIBLE);
                pissarra.setImageDrawable(pissarraObert);
                semafor.setImageDrawable(semaforVerd);
                break;
            case open3060:
                estDisp30a60.setVisibility(View.VISIBLE);
                semafor.setVisibility(View.VISIBLE);
                pissarra.setImageDrawable(pissarraObert);
                semafor.setImageDrawable(semaforGroc);
                break;
            case open60:
                estDispMes60.setVisibility(View.VISIBLE);
                semafor.setVisibility(View.VISIBLE);
                pissarra.setImageDrawable(pissarraObert);
                semafor.setImageDrawable(semaforVermell);
                break;
            // Reached only by close: the light shows its off image and the board its closed image.
            default:
                semafor.setVisibility(View.VISIBLE);
                pissarra.setImageDrawable(pissarraTancat);
                semafor.setImageDrawable(semaforApagat);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == switch1) {
            // isChecked is read after the click has toggled the button, so checked means the user
            // just turned it on.
            if (switch1.isChecked()) {
                ParsePush.subscribeInBackground(Constants.CHANNEL_AVISOS);
            } else {
                ParsePush.unsubscribeInBackground(Constants.CHANNEL_AVISOS);
            }
        } else if (view == imageButton) {
            // ACTION_CALL places the call directly instead of opening the dialer with the number
            // filled in.
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + Constants.NUMERO_TELEFON));
            startActivity(callIntent);
        }
    }
}
