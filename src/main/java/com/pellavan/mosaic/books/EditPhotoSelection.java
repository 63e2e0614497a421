/*
 * Shows one photo full-size with a menu to remove or keep it. The photo arrives as a parcelable
 * extra put there by intentFor and is read back with getPhoto. Choosing remove returns the
 * incoming intent, with its action set to ACTION_DELETE, as an OK result. Choosing keep finishes
 * without setting a result.
 */
package com.pellavan.mosaic.books;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.ImageHelper;
import com.pellavan.mosaic.app.MosaicActivity;
import com.pellavan.mosaic.database.Photo;

public class EditPhotoSelection extends MosaicActivity implements
        MenuItem.OnMenuItemClickListener {

    public static final String EXTRA_PHOTO = "Photo";

    public static Intent intentFor(Context context, Photo photo) {
        Intent i = new Intent(context, EditPhotoSelection.class);
        i.putExtra(EXTRA_PHOTO, photo);
        return i;
    }

    public static Photo getPhoto(Intent i) {
        return i.getParcelableExtra(EXTRA_PHOTO);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_photo_selection);
        final ImageView image = (ImageView) findViewById(R.id.image_content);
        final Photo photo = getPhoto(getIntent());
        // The photo extra must be present; getPhoto returns what was put there by intentFor.
        ImageHelper.bind(image, photo.getPath(), ImageHelper.ScaleType.CenterInside);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_photo_selection, menu);
        menu.findItem(R.id.remove).setOnMenuItemClickListener(this);
        menu.findItem(R.id.keep).setOnMenuItemClickListener(this);
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.remove: {
            // The launching intent is reused as the result, so it still carries the photo extra
            // and the caller can tell which photo to drop.
            Intent response = getIntent();
            response.setAction(Intent.ACTION_DELETE);
            setResult(RESULT_OK, response);

        } // NB: passes through to keep
        // Both choices close the screen, and only remove has set a result before this point.
        case R.id.keep:
            finish();
            break;
        // Unknown items return false, so the menu's default handling applies.
        default:
            handled = false;
            break;
        }
        return handled;
    }

}
