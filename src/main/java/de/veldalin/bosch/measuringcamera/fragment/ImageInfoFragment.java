/*
 * Reads the EXIF data of the image whose path arrives in the arguments and fills three text views
 * with its name, recording date and GPS position. onCreateView looks up the views, and
 * onActivityCreated, which runs after it, fills them. The GPS rationals are turned into signed
 * decimal degrees by convertToDegree.
 */
package de.veldalin.bosch.measuringcamera.fragment;

import android.media.ExifInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.veldalin.bosch.measuringcamera.R;
import de.veldalin.bosch.measuringcamera.util.ImageHelper;

import java.io.IOException;

/**
 * The image name comes through the constructor; when the system re-creates the fragment with the
 * empty one, the name is taken from the path in the arguments.
 */
public class ImageInfoFragment extends SherlockFragment {

	/**
	 * Argument key under which the caller stores the image file path.
	 */
	public final static String IMAGE_PATH = "imagePath";

	private TextView tName;
	private TextView tRecorded;
	private TextView tGps;

	private String imageName;

	public ImageInfoFragment(){
	}

	public ImageInfoFragment(String name){
		imageName = name;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.image_info, container, false);
		v.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		tName = (TextView) v.findViewById(R.id.image_info_name);
		tRecorded = (TextView) v.findViewById(R.id.image_info_recorded);
		tGps = (TextView) v.findViewById(R.id.image_info_gps);
		return v;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle b = getArguments();
		if (b != null) {
			// get info
			String path = b.getString(IMAGE_PATH);
			try {
				ExifInterface exif = new ExifInterface(path);

				tName.setText(imageName != null ? imageName : ImageHelper.getImageNameNoExtensionFromImagePath(path));

				String date = exif.getAttribute(ExifInterface.TAG_DATETIME);
				tRecorded.setText(date);

				String attrLat = exif
						.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
				String attrLatRef = exif
						.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
				String attrLng = exif
						.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
				String attrLngRef = exif
						.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

				if ((attrLat != null) && (attrLatRef != null)
						&& (attrLng != null) && (attrLngRef != null)) {
					float lat = 0;
					// Any latitude reference other than "N" is treated as south and negates the
					// value; likewise any longitude reference other than "E" counts as west.
					if (attrLatRef.equals("N")) {
						lat = convertToDegree(attrLat);
					} else {
						lat = 0 - convertToDegree(attrLat);
					}
					float lng = 0;
					if (attrLngRef.equals("E")) {
						lng = convertToDegree(attrLng);
					} else {
						lng = 0 - convertToDegree(attrLng);
					}

					// Shown as the two floats joined by a comma, e.g. 52.505, -13.25.
					tGps.setText(lat + ", " + lng);
				} else {
					tGps.setText(R.string.no_location_info);
				}
			} catch (IOException e) {
				// If the file can't be read, the stack trace is printed and the views keep the
				// layout's text.
				e.printStackTrace();
			}
		}

	}

	/**
	 * Parses an EXIF "deg/den,min/den,sec/den" rational triple into decimal degrees: each part is
	 * its numerator divided by its denominator, then D + M/60 + S/3600. Example:
	 * "52/1,30/1,1800/100" gives 52 + 0.5 + 18/3600 = 52.505.
	 */
	private Float convertToDegree(String stringDMS) {
		Float result = null;
		String[] DMS = stringDMS.split(",", 3);

		String[] stringD = DMS[0].split("/", 2);
		Double D0 = new Double(stringD[0]);
		Double D1 = new Double(stringD[1]);
		Double FloatD = D0 / D1;

		String[] stringM = DMS[1].split("/", 2);
		Double M0 = new Double(stringM[0]);
		Double M1 = new Double(stringM[1]);
		Double FloatM = M0 / M1;

		String[] stringS = DMS[2].split("/", 2);
		Double S0 = new Double(stringS[0]);
		Double S1 = new Double(stringS[1]);
		Double FloatS = S0 / S1;

		result = new Float(FloatD + (FloatM / 60) + (FloatS / 3600));
		return result;
	}

}
