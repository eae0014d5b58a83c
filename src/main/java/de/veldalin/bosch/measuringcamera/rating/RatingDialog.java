package de.veldalin.bosch.measuringcamera.rating;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.veldalin.bosch.measuringcamera.R;

/**
 * Rating prompt. The back key cannot close it; only its buttons can.
 */
public class RatingDialog extends Dialog {
    private static final String MARKET_DETAILS_URL = "market://details?id=";

    /**
     * Privater Konstruktor, der Dialog wird über die Methode create erstellt.
     */
    private RatingDialog(final Context context) {
        super(context);

        // Dialog mit Inhalten übergeben
        setContentView(R.layout.rating_dialog);
        // Titel des Dialogs festlegen
        setTitle(R.string.rating_title);
        // Abbruch mit zurück Taste verhindern
        setCancelable(false);

        // Textviews auf title des Dialogs istanziieren und Parameter setzen
        TextView title = (TextView) findViewById(android.R.id.title);
        title.setSingleLine(false);
        title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        String packageName = context.getPackageName();

        final Uri marketUri = Uri.parse(MARKET_DETAILS_URL + packageName);

        Button buttonPositive = (Button) findViewById(R.id.rating_positive);

        buttonPositive.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Marks the app as rated before opening the store page, so the prompt does not
                // come back.
                RatingCondition.deactivate(context);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
                try {
                    context.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // No app store on the device; the prompt just closes.
                }
                dismiss();
            }
        });

        Button buttonNeutral = (Button) findViewById(R.id.rating_neutral);

        buttonNeutral.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // "Later" changes nothing, so the prompt may show again on the next matching call.
                dismiss();
            }
        });

        Button buttonNegative = (Button) findViewById(R.id.rating_negative);

        buttonNegative.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Declining counts as rated and stops further prompts until the version changes.
                RatingCondition.deactivate(context);
                dismiss();
            }
        });
    }

    /**
     * Öffentliche Methode um Dialog zur Bewertung zu erstellen
     */
    public static final Dialog create(final Context context) {
        return new RatingDialog(context);
    }
}
