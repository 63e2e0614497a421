/*
 * Shows the user's albums as a swipeable carousel of covers, each labelled with its latest order
 * date and status. newFragment sorts the albums newest first and drops those without a
 * last-updated time. It packs the albums, and each album's receipts keyed by mosaic id, into the
 * fragment arguments. setupAdapter rebuilds the album-to-receipts map from those arguments in the
 * same order and hands it to AlbumAdapter. AlbumAdapter inflates one cover page per album and
 * opens PreviewAlbum when a cover is tapped. The fragment also wires up the create-album and
 * refer-a-friend buttons.
 */
package com.pellavan.mosaic.books;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.StringUtils;
import com.pellavan.mosaic.app.MosaicActivity;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.MosaicLocale;
import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.database.BookMaker;
import com.pellavan.mosaic.database.Photo;
import com.pellavan.mosaic.preview.PreviewAlbum;
import com.pellavan.mosaic.share.ActivityReferAFriend;
import com.pellavan.mosaic.view.ClippedView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

public class BookListFragment extends Fragment implements View.OnClickListener {
    /**
     * Argument key for the ordered album list. Each album's receipts are stored under its mosaic
     * id as a string key.
     */
    private static final String ALBUMS_KEY = "bookListFragmentAlbums";
    private AlbumAdapter mAdapter;

    /**
     * orders must hold a non-null receipt list for every album that has a lastUpdated value,
     * because each list is copied into a new ArrayList below.
     */
    public static BookListFragment newFragment(Context context, Map<Album, List<OrderReceipt>> orders) {
        Bundle bundle = new Bundle();
        // lastUpdated is compared first. Albums with equal timestamps are told apart by their id,
        // so the set keeps each of them.
        final TreeSet<Album> orderedAlbums = new TreeSet<Album>(new Comparator<Album>() {
            @Override
            public int compare(Album lhs, Album rhs) {
                // The arguments are swapped to get descending order. If A was updated after B, A
                // sorts before B.
                int order = rhs.getLastUpdated().compareTo(lhs.getLastUpdated());
                return order != 0 ? order : Long.valueOf(rhs.getId()).compareTo(lhs.getId());
            }
        });

        for (Album album : orders.keySet()) {
            // A null lastUpdated would make compareTo throw inside the TreeSet, so such albums are
            // left out of the list entirely.
            if (album.getLastUpdated() != null) {
                orderedAlbums.add(album);
            }
        }
        ArrayList<Album> albums = new ArrayList<Album>(orderedAlbums);
        bundle.putParcelableArrayList(BookListFragment.ALBUMS_KEY, albums);
        for (final Album album : albums) {
            // setupAdapter reads the receipts back with the same key, String.valueOf of the mosaic
            // id.
            bundle.putParcelableArrayList(String.valueOf(album.getMosaicId()), new ArrayList<OrderReceipt>(orders.get(album)));
        }

        // instantiate installs the bundle as the fragment's arguments, so the albums and receipts
        // are still there when the fragment is recreated.
        return (BookListFragment) Fragment.instantiate(context, BookListFragment.class.getName(), bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_of_past_orders, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The credit button is made visible only when the app's country is the US. Otherwise it
        // keeps its layout visibility.
        if (MosaicLocale.getCountry().equals(Locale.US.getCountry())) {
            view.findViewById(R.id.earn_mosaic_credit).setVisibility(View.VISIBLE);
        }

        setupAdapter(view);
    }

    public void setupAdapter(View view) {
        // The albums come back in the newest-first order built by newFragment. The LinkedHashMap
        // keeps that order, so pager positions follow it.
        final List<Album> albums = getArguments().getParcelableArrayList(ALBUMS_KEY);
        final LinkedHashMap<Album, List<OrderReceipt>> orders = new LinkedHashMap<>();
        for (final Album album : albums) {
            orders.put(album, getArguments().<OrderReceipt>getParcelableArrayList(String.valueOf(album.getMosaicId())));
        }
        final ViewPager pager = (ViewPager) view.findViewById(R.id.album_pager);

        mAdapter = new AlbumAdapter(orders);
        pager.setAdapter(mAdapter);

        final Resources resources = view.getContext().getResources();
        final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        final int screenWidth = displayMetrics.widthPixels;
        // Worked margin: with a 1080 px screen and a 600 px cover, (1080 - 600) * -0.75 gives a
        // page margin of -360 px.
        final int width = resources.getDrawable(R.drawable.carousel_cover).getIntrinsicWidth();
        // negative margin so neighbouring covers overlap the current one
        final int marginValue = (int) ((screenWidth - width) * -0.75);
        pager.setPageMargin(marginValue);

        view.findViewById(R.id.create_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MosaicActivity activity = (MosaicActivity) BookListFragment.this.getActivity();
                activity.createNewAlbum();
                Intent intent = new Intent(v.getContext(), CreateMosaic.class);
                startActivity(intent);
                MosaicApplication.get(v.getContext()).getTracker().track(v.getContext(),
                        "Create a New Mosaic tapped",
                        "user",
                        MosaicApplication.get(v.getContext()).getUserNewReturning());

            }
        });
        view.findViewById(R.id.earn_mosaic_credit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent referFriend = new Intent(getActivity(), ActivityReferAFriend.class);
                referFriend.putExtra("CHECKOUT", false);
                startActivity(referFriend);
            }
        });
    }

    /**
     * Expects v to be the ViewPager, and the cast fails for any other view. It stores an Album
     * built from the current page's album and opens CreateMosaic with that album's receipts.
     */
    @Override
    public void onClick(View v) {
        final ViewPager pager = (ViewPager) v;
        int position = pager.getCurrentItem();
        final Map.Entry<Album, List<OrderReceipt>> orderGroup = mAdapter.getAlbum(position);
        final Intent intent = new Intent(v.getContext(), CreateMosaic.class);
        final Album album = orderGroup.getKey();

        // A new Album built from the selected one is stored, not the instance the adapter holds.
        MosaicApplication.get(v.getContext()).setAlbum(new Album(album));
        intent.putParcelableArrayListExtra("orders", new ArrayList<>(orderGroup.getValue()));
        startActivity(intent);
    }

    /**
     * Each page is keyed by its Album object. instantiateItem returns the album, and
     * isViewFromObject matches it by identity against the album in the view's tag. albumsCreated
     * tracks which pages are live, so finishUpdate can remove child views for pages that are gone.
     */
    static class AlbumAdapter extends PagerAdapter {
        private final ArrayList<Map.Entry<Album, List<OrderReceipt>>> mAlbums;
        /**
         * The same album can appear more than once if its position is instantiated again before
         * being destroyed. That is why destroyItem removes it in a loop.
         */
        private final LinkedList<Album> albumsCreated;

        public AlbumAdapter(Map<Album, List<OrderReceipt>> albums) {
            mAlbums = new ArrayList<Map.Entry<Album, List<OrderReceipt>>>(albums.entrySet());
            albumsCreated = new LinkedList<>();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Context context = container.getContext();
            final Map.Entry<Album, List<OrderReceipt>> orderGroup = getAlbum(position);
            final Album album = orderGroup.getKey();

            // The album is recorded as live, so the next finishUpdate keeps this page's view.
            albumsCreated.add(album);

            View view;

            view = LayoutInflater.from(context).inflate(R.layout.panel_past_order_item, container, false);

            view.setTag(orderGroup);
            final Resources resources = context.getResources();

            final BookMaker bookMaker = MosaicApplication.get(context).getBookMaker();
            final Bitmap bitmap = album.getDeferredBitmap(bookMaker).get();
            final BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
            final ClippedView imageView = (ClippedView) view.findViewById(R.id.cover_page);
            imageView.setImageDrawable(drawable);

            final int clipEdge = resources.getDimensionPixelSize(R.dimen.cover_clip_edge);
            final int width = resources.getDimensionPixelSize(R.dimen.cover_width);
            final int height = resources.getDimensionPixelSize(R.dimen.cover_height);
            // The image is inset by clipEdge on every side. For example, width 300, height 400 and
            // edge 10 give Rect(10, 10, 290, 390).
            final Rect clipBounds = new Rect(clipEdge, clipEdge, width - clipEdge, height - clipEdge);
            imageView.setClipBounds(clipBounds);

            final TextView tv = (TextView) view.findViewById(R.id.status);

            SpannableStringBuilder text = new SpannableStringBuilder();
            CharSequence status = null;
            // Only PREVIOUSLY_ORDERED albums get a date and status. For other statuses the label
            // holds just the newline added below.
            switch (album.getStatus()) {
                case PREVIOUSLY_ORDERED:
                    final List<OrderReceipt> orders = orderGroup.getValue();
                    // Sorts the adapter entry's own receipt list in place, newest lastStatusAt
                    // first, so index 0 is the latest receipt. The list must not be empty, or
                    // get(0) throws.
                    Collections.sort(orders, new Comparator<OrderReceipt>() {
                        @Override
                        public int compare(OrderReceipt lhs, OrderReceipt rhs) {
                            return rhs.getLastStatusAt().compareTo(lhs.getLastStatusAt());
                        }
                    });
                    final OrderReceipt receipt = orders.get(0);
                    // The formatted pattern output must contain '%s', which String.format fills
                    // with the day's ordinal text. For example, '12%s March' with the ordinal 'th'
                    // becomes '12th March'.
                    final SimpleDateFormat dateFormat = new SimpleDateFormat(
                            context.getString(R.string.order_date_format), MosaicLocale.getLocale());
                    final Calendar cal = Calendar.getInstance(MosaicLocale.getLocale());
                    cal.setTime(receipt.getLastStatusAt());
                    String ordinal = StringUtils.getOrdinalForDay(context.getResources(), cal.get(Calendar.DAY_OF_MONTH),
                            MosaicLocale.getLocale());
                    String formattedDate = String.format(MosaicLocale.getLocale(), dateFormat.format(cal.getTime()),
                            ordinal);
                    text = SpannableStringBuilder.valueOf(formattedDate);
                    // The spans cover the ordinal where the pattern's '%s' stood, right after the
                    // day.
                    final int start = dateFormat.format(cal.getTime()).indexOf("%s");
                    // The index taken from the unfilled text also holds in the filled text, as
                    // long as nothing before '%s' is another format specifier.
                    text.setSpan(new SuperscriptSpan(), start,
                            start + ordinal.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    text.setSpan(new RelativeSizeSpan(0.65f), start,
                            start + ordinal.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    status = receipt.getStatus().getTitle(context);
                    break;
            }

            // The newline is always appended, so a status, when present, goes on a second line.
            text.append('\n');
            if (status != null) {
                final SpannableStringBuilder builder = SpannableStringBuilder.valueOf(status);
                // The status is shrunk to 80% and forced to normal style to set it apart from the
                // date line.
                builder.setSpan(new RelativeSizeSpan(0.8f), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new StyleSpan(Typeface.NORMAL), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.append(builder);
            }
            tv.setText(text);
            // The view is added to the container here, and the album is returned as the page key.
            container.addView(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final MosaicApplication application = MosaicApplication.get(v.getContext());
                    application.getTracker().track(v.getContext(), "Project cover tapped");
                    // The entry is read back from the view's tag, the same object instantiateItem
                    // stored there.
                    final Map.Entry<Album, List<OrderReceipt>> orders = (Map.Entry<Album, List<OrderReceipt>>) v.getTag();
                    final Album album = orders.getKey();
                    final Intent intent = new Intent(context, PreviewAlbum.class);
                    // The adapter's album instance itself is stored, and the photo list is reset
                    // to empty before PreviewAlbum opens.
                    MosaicApplication.get(context).setAlbum(album);
                    MosaicApplication.get(context).setPhotos(new ArrayList<Photo>());
                    intent.putExtra("orders", new ArrayList<>(orders.getValue()));
                    context.startActivity(intent);
                }
            });
            return album;
        }

        @Override
        public int getCount() {
            return mAlbums.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            final Map.Entry<Album, List<OrderReceipt>> tag = (Map.Entry<Album, List<OrderReceipt>>) view.getTag();
            // The view belongs to the page only if its tag's album is the very object
            // instantiateItem returned. Equals is not used.
            return obj instanceof Album && tag != null && tag.getKey() == obj;
        }

        public Map.Entry<Album, List<OrderReceipt>> getAlbum(int position) {
            return mAlbums.get(position);
        }

        /**
         * Only the album's entries in albumsCreated are removed, every occurrence. The view stays
         * in the container until finishUpdate takes it out.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            //just clear out all references.
            while (albumsCreated.remove(object)) ;
        }

        /**
         * Views to remove are collected first and removed after the loop, because removing while
         * indexing would shift the children and skip some. Children without a Map.Entry tag are
         * never removed.
         */
        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);

            //Remove any child views whose album is no longer among the created items.
            List<View> others = new LinkedList<>();
            for (int i = 0, l = container.getChildCount(); i < l; i++) {
                View v = container.getChildAt(i);
                final Object tag = v.getTag();
                if (tag != null && tag instanceof Map.Entry) {
                    if (!albumsCreated.contains(((Map.Entry)tag).getKey())) {
                        others.add(v);
                    }
                }
            }
            for (final View view : others) {
                container.removeView(view);
            }
        }
    }
}
