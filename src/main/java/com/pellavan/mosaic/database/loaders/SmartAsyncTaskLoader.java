package com.pellavan.mosaic.database.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * 1. Create a AsyncTaskLoader that automatically caches it's delivered result,
 * can be used again in case of a configuration change, etc.
 * 2. Can be called to be reloaded when desired, and it's result will automatically
 * be cached for later retrieval.
 * 
 */
public abstract class SmartAsyncTaskLoader<D> extends AsyncTaskLoader<D> {

  private D mData;

  public SmartAsyncTaskLoader(Context context) {
    super(context);
  }

  /**
   * Null until a subclass calls setLastLoad, and again after a reset.
   */
  public D getLastLoad() {
    return mData;
  }

  public void setLastLoad(D data) {
    mData = data;
    commitContentChanged();
  }

  @Override
  protected void onStartLoading() {
    super.onStartLoading();

    // Reload when a content change is pending or nothing is cached; a cached result is still
    // delivered at once.
    if (takeContentChanged() || mData == null) {
      forceLoad();
    }

    if (mData != null) {
      deliverResult(mData);
    }
  }

  @Override
  protected void onReset() {
    super.onReset();

    stopLoading();
    // Dropping the cache makes the next start load from scratch.
    mData = null;
  }

  @Override
  protected void onStopLoading() {
    super.onStopLoading();
  }
}
