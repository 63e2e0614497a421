/*
 * Landing screen after an import. It shows an optional partner line and a banner with the current
 * photo count, and its finish button opens CreateMosaic.
 */
package com.pellavan.mosaic.books;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.MosaicActivity;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.database.Photo;

import java.util.ArrayList;

public class ActivityImportLanding extends MosaicActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_import_landing);

        final View finishButton = findViewById(R.id.finish_album);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context  = v.getContext();
                context.startActivity(new Intent(context, CreateMosaic.class));
            }
        });

        // The extra is optional. Without it, the partnered-with text keeps its layout default.
        final String partnerName = getIntent().getStringExtra("com.pellavan.mosaic.partner.PartnerName");
        if (partnerName != null) {
            TextView partneredWithTextView = (TextView) findViewById(R.id.import_landing_partnered_with);
            partneredWithTextView.setText(String.format(getString(R.string.import_partnered_with), partnerName));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The count is read in onResume rather than onCreate, so the banner is refreshed every
        // time the screen comes back to the front.
        final ArrayList<Photo> photos = MosaicApplication.get(this).getPhotos();
        TextView landingBannerTextView = (TextView) findViewById(R.id.import_landing_banner);
        // The banner format gets the photo count and the fixed value 20. For example, 5 photos
        // gives the arguments (5, 20).
        landingBannerTextView.setText(String.format(getString(R.string.import_banner), photos.size(), 20));
    }
}
