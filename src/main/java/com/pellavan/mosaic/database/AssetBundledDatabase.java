/*
 * Produces a SQLiteDatabase from a database file shipped in the app's assets: on first use the
 * asset bytes are copied to the app's database path, and later the existing file is opened
 * directly. The open handle is cached in mDb; getDatabase and close are synchronized so a lazy
 * open and a release can't interleave. loadInBackground closes any cached handle first, so each
 * load reopens the file, while cancel and abandon release it.
 */
package com.pellavan.mosaic.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pellavan.mosaic.app.MosaicLog;
import com.pellavan.mosaic.database.loaders.SmartAsyncTaskLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 Moves SQLite database file bundled in the assets into internally accessible storage
 **/
public class AssetBundledDatabase
        extends SmartAsyncTaskLoader<SQLiteDatabase> {
    private final String fileName;
    private SQLiteDatabase mDb;

    public AssetBundledDatabase(Context context, String fileName) {
        // The application context keeps the loader from holding a shorter-lived context.
        super(context.getApplicationContext());
        this.fileName = fileName;
    }

    @Override
    public SQLiteDatabase loadInBackground() {
        // Closing first makes a reload open a fresh handle instead of returning the cached one.
        if (mDb != null) {
            close();
        }
        mDb = getDatabase();
        setLastLoad(mDb);
        return getLastLoad();
    }

    public synchronized SQLiteDatabase getDatabase() {
        if (mDb == null) {
            mDb = createDb();
        }
        return mDb;
    }

    private SQLiteDatabase createDb() {
        SQLiteDatabase db = null;

        File outFile = getContext().getDatabasePath(fileName);
        // Copying happens only when the file is missing, so an existing database file is opened as
        // is even if the asset has changed.
        if (outFile == null || !outFile.exists()) {
            try {
                InputStream dbInStr = getContext().getAssets().open(fileName);

                // Creating and then deleting an empty database leaves the databases directory in
                // place so the file can be written into it.
                db = getContext().openOrCreateDatabase(fileName, Context.MODE_PRIVATE, null);
                outFile = getContext().getDatabasePath(fileName);
                db.close();
                getContext().deleteDatabase(fileName);
                outFile.createNewFile();
                FileOutputStream dbOutStr = new FileOutputStream(outFile);
                byte[] buffer = new byte[4096];

                int lastRead;
                // The last read may fill only part of the buffer, so only lastRead bytes are
                // written each pass.
                while ((lastRead = dbInStr.read(buffer)) != -1) {
                    dbOutStr.write(buffer, 0, lastRead);
                }
                dbOutStr.flush();
                // Forces the copied bytes to storage before SQLite opens the file.
                dbOutStr.getFD().sync();
                dbOutStr.close();
                dbInStr.close();
                // The reopen now reads the copied data rather than an empty database.
                db = getContext().openOrCreateDatabase(fileName, Context.MODE_PRIVATE, null);
            } catch (IOException e) {
                // On failure the result is null, the partial copy is deleted so the next start
                // copies again, and the log lists the assets that do exist.
                db = null;
                getContext().deleteDatabase(fileName);
                try {
                    MosaicLog.e("Database", String.format("Failed to open database: %s, in:\n %s", fileName,
                            TextUtils.join("\n", getContext().getAssets().list(""))), e);
                } catch (IOException e1) {
                    MosaicLog.e("Database", "Totally messed up", e1);
                }
            }
        } else {
            db = getContext().openOrCreateDatabase(fileName, Context.MODE_PRIVATE, null);
        }
        return db;
    }

    @Override
    public void onCanceled(SQLiteDatabase data) {
        super.onCanceled(data);
        close();
    }

    @Override
    protected void onAbandon() {
        super.onAbandon();
        close();
    }

    /**
     * Setting mDb to null makes repeated calls harmless and lets the next getDatabase reopen the
     * file.
     */
    public synchronized void close() {
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
    }
}
