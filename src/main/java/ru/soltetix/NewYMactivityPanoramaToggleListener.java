/*
 * Toggles street-panorama mode on the NewYMactivity map when its panorama button is clicked,
 * flipping the activity's panoramaVisible flag and driving its layer, view and marker directly.
 */
package ru.soltetix;

import android.view.View;
import android.widget.ImageButton;

class NewYMactivityPanoramaToggleListener implements View.OnClickListener {
    final NewYMactivity activity;
    NewYMactivityPanoramaToggleListener(NewYMactivity ym){activity=ym;}
    @Override
    public void onClick(View v) {
        // Turning off also hides panoramaView and any mark, but turning on only enables the layer
        // and the pressed background; it does not show panoramaView itself.
        if(activity.panoramaVisible) {
            ((ImageButton) activity.findViewById(R.id.ya_map_panorama_btn)).setBackgroundResource(R.drawable.map_button_base);
            activity.panoramaVisible=false;
            activity.panoramaLayer.setStreetPanoramaVisible(false);
            activity.panoramaView.setVisibility(View.GONE);
            if(activity.mPanoramaMark!=null) activity.mPanoramaMark.setVisible(false);
        } else {
            activity.panoramaVisible=true;
            activity.panoramaLayer.setStreetPanoramaVisible(true);
            ((ImageButton) activity.findViewById(R.id.ya_map_panorama_btn)).setBackgroundResource(R.drawable.map_button_pressed);
        }
    }
}
