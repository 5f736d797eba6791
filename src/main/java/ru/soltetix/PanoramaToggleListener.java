/*
 * Click handler that turns the street panorama on or off on the host NewSolteTixActivity, keeping
 * its panoramaVisible flag, its panorama layer and the button background in step.
 */
package ru.soltetix;

import android.view.View;
import android.widget.ImageButton;

class PanoramaToggleListener implements View.OnClickListener {
    final NewSolteTixActivity activity;
    PanoramaToggleListener(NewSolteTixActivity host){
        activity = host;
    }

    @Override
    public void onClick(View view){
        // Hiding also collapses panoramaView and hides mPanoramaMark when one exists. Showing only
        // turns the layer on and marks the button as pressed.
        if (activity.panoramaVisible) {
            ((ImageButton) activity.findViewById(R.id.ya_map_panorama_btn)).setBackgroundResource(R.drawable.map_button_base);
            activity.panoramaVisible = false;
            activity.panoramaLayer.setStreetPanoramaVisible(false);
            activity.panoramaView.setVisibility(View.GONE);
            if (activity.mPanoramaMark != null) activity.mPanoramaMark.setVisible(false);

        } else {
            activity.panoramaVisible = true;
            activity.panoramaLayer.setStreetPanoramaVisible(true);
            ((ImageButton) activity.findViewById(R.id.ya_map_panorama_btn)).setBackgroundResource(R.drawable.map_button_pressed);
        }
    }
}
