/*
 * Shows one promoted external app as a page with its images, name, description and a colored
 * button that opens its store listing. newInstance passes the app straight to the fragment and
 * also as JSON in the arguments. onCreate rebuilds the app from that JSON when the fragment was
 * recreated through the no-argument constructor. onViewCreated fills the views and shakes the
 * button half a second later. The host must be a MoreAppsActivity, which onAttach enforces.
 */
package app.screens;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import app.messaging.sms.AnimationHelper;

import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.activities.MoreAppsActivity;
import com.evtavia.schedule.android.models.ExternalApp;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreAppFragment extends Fragment {

    private ExternalApp app;
    private MoreAppsActivity activity;

    /**
     * The fragment manager uses this one when it restores the page; the app comes from the
     * arguments then.
     */
    public MoreAppFragment() {
    }

    private MoreAppFragment(ExternalApp app) {
        this.app = app;
    }

    private void openAppStore(View view) {
        // Tries the market scheme first, and falls back to the web listing when no installed app
        // handles that scheme.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + app.getPackageName())));
        } catch (ActivityNotFoundException ex) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName())));
        }
    }

    public static MoreAppFragment newInstance(ExternalApp app) {
        MoreAppFragment fragment = new MoreAppFragment(app);
        Bundle bundle = new Bundle();
        try {
            // The JSON string in the arguments survives fragment recreation, while the field set
            // by the private constructor does not.
            bundle.putString("app", app.toJson().toString());
        } catch (JSONException e) {
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // app is already set only when the fragment came from newInstance in this process. After a
        // restore, it is parsed from the arguments.
        if (app == null) {
            try {
                app = ExternalApp.fromJson(new JSONObject(requireArguments().getString("app")));
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // check host activity
        if (context instanceof MoreAppsActivity) {
            activity = (MoreAppsActivity) context;
        } else {
            throw new ClassCastException(context.toString() + " must be instance of MoreAppsActivity");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_more_apps, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView appImage = view.findViewById(R.id.app_image);
        appImage.setImageBitmap(app.getImageBitmap(requireActivity()));
        ImageView appIcon = view.findViewById(R.id.app_icon);
        appIcon.setImageBitmap(app.getIconBitmap(requireActivity()));
        TextView appName = view.findViewById(R.id.app_name);
        appName.setText(app.getName());
        // getColor must return a string Color.parseColor accepts, such as a #RRGGBB value. The
        // same color tints the button below.
        appName.setTextColor(Color.parseColor(app.getColor()));
        TextView description = view.findViewById(R.id.app_description);
        description.setText(app.getDescription());
        AppCompatButton getApp = view.findViewById(R.id.get_app_btn);
        getApp.setText(app.getButtonText());
        getApp.setBackgroundResource(R.drawable.rounded_btn_messenger);
        // The cast relies on rounded_btn_messenger inflating to a shape drawable, so getBackground
        // yields a GradientDrawable that can be recolored.
        GradientDrawable drawable = (GradientDrawable) getApp.getBackground();
        drawable.setColor(Color.parseColor(app.getColor()));
        getApp.setOnClickListener(this::openAppStore);
        // The button shakes 500 ms after the view is set up, on the main thread's looper.
        new Handler().postDelayed(() -> shakeButton(getApp), 500);
    }

    private static void shakeButton(AppCompatButton button) {
        button.startAnimation(AnimationHelper.createShakeAnimation());
    }
}
