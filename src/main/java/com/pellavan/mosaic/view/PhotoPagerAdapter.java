/*
 * A ViewPager adapter that shows one ImageView per Drawable in a list, using the Drawable itself
 * as the page key. instantiateItem tags each ImageView with its Drawable and returns that
 * Drawable. isViewFromObject and destroyItem match views back to keys through the tag.
 */
package com.pellavan.mosaic.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class PhotoPagerAdapter extends PagerAdapter {

    private final List<Drawable> mPages;

    public PhotoPagerAdapter() {
        this(new ArrayList<Drawable>());
    }
    
    /**
     * Keeps the given list itself, so later changes to that list change the pages.
     */
    public PhotoPagerAdapter(List<Drawable> pages) {
        mPages = pages;
    }

    /**
     * Returns this for chaining. It does not notify observers, so an attached pager learns of the
     * new page only after notifyDataSetChanged.
     */
    public PhotoPagerAdapter addPhoto(Drawable drawable) {
        mPages.add(drawable);
        return this;
    }
    
    public PhotoPagerAdapter addPhoto(Bitmap bm) {
        return addPhoto(new BitmapDrawable(Resources.getSystem(), bm));
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison: a view matches only the very Drawable instance it was tagged with,
        // so the same Drawable added twice gives two views with equal tags.
        return view.getTag() == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Drawable page = mPages.get(position);

        ImageView imageView = new ImageView(container.getContext());
        imageView.setImageDrawable(page);
        imageView.setTag(page);

        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Child indices follow the pages still shown, not adapter positions; the view is found
        // by its tag.
        container.removeView(container.findViewWithTag(object));
    }

    
}
