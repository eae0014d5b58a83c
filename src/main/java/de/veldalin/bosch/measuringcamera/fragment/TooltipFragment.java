/*
 * Shows a short text overlay on top of the activity's content and removes it again after seven
 * seconds or on a tap. show() passes the text in the arguments and adds the fragment with a
 * back-stack entry. onCreate reads the text, and onActivityCreated displays it and schedules the
 * handler's message, which pops the back stack.
 */
package de.veldalin.bosch.measuringcamera.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.veldalin.bosch.measuringcamera.R;

public class TooltipFragment extends SherlockFragment implements
        View.OnClickListener {

    private static final int DURATION_MILLIS = 7 * 1000; // show for 7 seconds
    private static final String  TEXT = "text";
    
    private String text;
    private TextView textview;

    public static void show(FragmentManager fm, String text) {
        Bundle b = new Bundle();
        b.putString(TEXT, text);
        TooltipFragment f = new TooltipFragment();
        f.setArguments(b);
        FragmentTransaction t = fm.beginTransaction();
        // Animations are set before add(), as the transaction applies them only to operations
        // added after this call.
        t.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                android.R.anim.fade_in, android.R.anim.fade_out);
        // The fragment is added over android.R.id.content, the activity's root content view.
        t.add(android.R.id.content, f);
        // This back-stack entry is what the handler's popBackStack undoes to remove the tooltip.
        t.addToBackStack(null);
        t.commit();
    }

    /**
     * Every message, timed or immediate, pops the back stack; all messages use what 0, so
     * removeMessages(0) cancels them.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            getFragmentManager().popBackStack();
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments the exception is swallowed and text stays null.
        try{
        text = arguments.getString(TEXT);
        }catch(Exception e){}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tooltip, container, false);
        v.setOnClickListener(this);
        textview = (TextView) v.findViewById(R.id.tooltip_textview);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        textview.setText(text);
        handler.sendEmptyMessageDelayed(0, DURATION_MILLIS);
    }

    @Override
    public void onDestroy() {
        // A hint closed with the back key leaves no timeout behind to pop another entry.
        handler.removeMessages(0);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Removing the pending timeout first means a tap causes a single pop instead of a second
        // one seven seconds later.
        handler.removeMessages(0);
        handler.sendEmptyMessage(0);
    }

}
