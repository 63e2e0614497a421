/*
 * Keeps the local SQLite store of photo albums: album rows, photos keyed by their path string, a
 * partner tag per photo, and an ordering table that links each photo to an album under a unique
 * per-link id. Public methods open their own transaction and delegate to private "WithTxn"/"InTxn"
 * helpers, which is how batch calls such as addPhotos, sync(Collection) and removePhotos commit
 * all rows or none. Reads turn cursor rows into Album and Photo objects through getAlbumFromRow
 * and the photo join in getPhotos, and sync writes object state back. An album holds at most 20
 * photo links, and the "complete" and "reusable" album queries both rely on that count.
 */
package com.pellavan.mosaic.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.pellavan.mosaic.app.obj.MosaicUUID;
import com.pellavan.mosaic.app.obj.PageColor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class BookMaker extends SQLiteOpenHelper {

	/**
	 * A fresh database is created at this version with the path column already added, because
	 * createAllTables ends with the ALTER statement.
	 */
	private static final int DATA_VERSION = 3;

	public static final String ALBUM_TABLE = "album";
	public static final String PARTNER_TABLE = "partner";
	public static final String PHOTO_TABLE = "photo";
	/**
	 * Table of album-to-photo links; its rows carry the per-link status, a position used for
	 * ordering, and the unique id set on Photo objects.
	 */
	public static final String ORDER_TABLE = "album_order";
	public static final String UUID_IDX_NAME = "uuid_idx";

	public static final String ALBUM_ID = "album_id";
	public static final String PHOTO_ID = "photo_id";
	public static final String POSITION_VALUE = "position";
	public static final String STATUS = "status";
	public static final String THUMBNAIL = "cover_thumbnail";
	public static final String COVER_ORDER = "cover_ordering";
	public static final String PHOTO_UUID = "uuid";
	public static final String LAST_UPDATED = "update_at";
	public static final String MOSAIC_ID = "mosaic_id";
	public static final String ORIGINAL_ORDER_ID = "original_order_id";
	public static final String PAGE_COLOR = "page_color";
	public static final String PATH = "path";

	public static final String PARTNER = "partner";

	/**
	 * Album rows get an autoincrement id; status is the only NOT NULL column, so a new album can
	 * be inserted with just status and timestamp.
	 */
	private static final String CREATE_ALBUM_TABLE = String
			.format("CREATE TABLE IF NOT EXISTS %s (%s integer primary key autoincrement, "
					+ "%s integer, %s VARCHAR NOT NULL, %s DATETIME, %s INTEGER, %s VARCHAR, %s VARCHAR, %s BLOB);",
					ALBUM_TABLE, "id", MOSAIC_ID, STATUS, LAST_UPDATED, ORIGINAL_ORDER_ID, COVER_ORDER,
					PAGE_COLOR, THUMBNAIL);

	private static final String ALTER_ALBUM_ADD_PATH = String.format("ALTER TABLE %s ADD %s STRING",
			ALBUM_TABLE, PATH);

	/**
	 * Photos are keyed by the string form of their path, so one photo row is shared by every album
	 * that links to it.
	 */
	private static final String CREATE_PHOTO_TABLE = String.format("CREATE TABLE IF NOT EXISTS %s ( %s "
			+ "varchar primary key,%s BLOB );", PHOTO_TABLE, "id", THUMBNAIL);

	private static final String CREATE_PARTNER_TABLE = String.format("CREATE TABLE IF NOT EXISTS %s ( %s "
			+ "varchar primary key,%s varchar );", PARTNER_TABLE, "id", PARTNER);

	private static final String CREATE_ORDER_TABLE = String.format("CREATE TABLE IF NOT EXISTS %s (%s "
			+ "integer, %s varchar , %s varchar not null, %s varchar, %s integer)", ORDER_TABLE, ALBUM_ID,
			PHOTO_ID, PHOTO_UUID, STATUS, POSITION_VALUE);

	/**
	 * The unique index makes any second link with the same id fail on insert.
	 */
	private static final String CREATE_INDEX_UUID = String.format("CREATE UNIQUE INDEX IF NOT EXISTS %s on "
			+ "%s (%s);", UUID_IDX_NAME, ORDER_TABLE, PHOTO_UUID);

	/**
	 * The album table must exist before the ALTER runs, and running this on a database whose album
	 * table already has the path column would fail on that ALTER.
	 */
	private void createAllTables(SQLiteDatabase db) {
		db.execSQL(CREATE_ALBUM_TABLE);
		db.execSQL(CREATE_PHOTO_TABLE);
		db.execSQL(CREATE_PARTNER_TABLE);
		db.execSQL(CREATE_ORDER_TABLE);
		db.execSQL(CREATE_INDEX_UUID);
		db.execSQL(ALTER_ALBUM_ADD_PATH);
	}

	public BookMaker(Context context, String name) {

		super(context, name, null, DATA_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db.beginTransaction();
		createAllTables(db);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		db.beginTransaction();

		// Cases fall through on purpose: from version 1 both the partner table and the path column
		// are added, from version 2 only the path column; any other old version loses all data and
		// is rebuilt.
		switch (oldVersion) {
			case 1 :
				db.execSQL(CREATE_PARTNER_TABLE);
			case 2 :
				db.execSQL(ALTER_ALBUM_ADD_PATH);
			break;

			default :
				DBUtils.dropTables(db, ALBUM_TABLE, PHOTO_TABLE, PARTNER_TABLE, ORDER_TABLE);
				createAllTables(db);
			break;
		}

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		db.beginTransaction();

		// Any downgrade discards every album, photo and link and starts from empty tables.
		DBUtils.dropTables(db, ALBUM_TABLE, PHOTO_TABLE, PARTNER_TABLE, ORDER_TABLE);
		createAllTables(db);

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Returns a reusable UNFINISHED album with 1 to 19 photo links after stripping its photos, or
	 * else a brand-new DETACHED album; both paths commit inside one outer transaction.
	 */
	public Album createAlbum(Context context) {

		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			Album album = getIncompleteAlbumForReuse();
			if (album != null) {
				// getPhotos reads the link rows before any are deleted, and each removePhoto nests
				// inside this transaction, so the removals are undone if the reset fails.
				for (Photo photo : getPhotos(album)) {
					removePhoto(album, photo);
				}

				// The album is reset and written back, with or without a mosaic id. The nested
				// sync transaction commits only with this outer one.
				album.setStatus(Album.Status.UNFINISHED);
				album.setPageColor(PageColor.WHITE);
				album.setCoverPageOrder(null);
				album.setLastUpdated(new Date());
				sync(context, album);

				db.setTransactionSuccessful();

				return album;
			}

			ContentValues values = new ContentValues();
			values.put(STATUS, Album.Status.DETACHED.name());
			values.put(LAST_UPDATED, System.currentTimeMillis());

			// Only status and timestamp are written; the row is read back so the returned Album
			// gets its generated id and the same null-column defaults as any loaded album, such as
			// a mosaic id of Long.MIN_VALUE.
			long id = db.insert(ALBUM_TABLE, null, values);

			Cursor c = db.query(ALBUM_TABLE, null, DBUtils.FORMAT_BY_ID, DBUtils.these(id), null, null, null);
			c.moveToFirst();

			album = getAlbumFromRow(c, true);
			c.close();

			db.setTransactionSuccessful();

			return album;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The generated id is set on the photo only after the transaction is marked successful, so a
	 * failed insert leaves the Photo object unchanged.
	 */
	public void addPhoto(Album album, Photo photo) {

		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			MosaicUUID uuid = addPhotoWithTxn(album, photo, db);
			db.setTransactionSuccessful();
			photo.setMosaicUUID(uuid);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Ids are queued in insertion order and handed out only after commit; if any insert throws,
	 * the whole batch rolls back and no photo is touched.
	 */
	public void addPhotos(Album album, List<Photo> photos) {

		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		Queue<MosaicUUID> uuidQueue = new LinkedList<MosaicUUID>();
		try {
			for (Photo p : photos) {
				uuidQueue.offer(addPhotoWithTxn(album, p, db));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// The queue is read back in the same order as photos was iterated, so each photo gets the
		// id of its own link row.
		for (Photo p : photos) {
			MosaicUUID uuid = uuidQueue.poll();
			if (uuid != null) {
				p.setMosaicUUID(uuid);
			} else {
				throw new IllegalStateException("UUIDS not saved");
			}
		}
	}

	/**
	 * Returns null when no album carries this mosaic id; the transaction is ended without being
	 * marked successful, which is harmless here because nothing is written.
	 */
	public Album getAlbumByMosaicId(long id) {

		SQLiteDatabase db = getReadableDatabase();
		db.beginTransaction();
		Cursor c = db.query(ALBUM_TABLE, null, String.format("%s=?", MOSAIC_ID),
				DBUtils.these(id), null, null, null);

		Album album = null;

		if (c.moveToFirst()) {
			album = getAlbumFromRow(c, true);
		}

		c.close();
		db.endTransaction();

		return album;
	}

	/**
	 * Loads only the thumbnail blob of the album with this mosaic id, or null when there is no
	 * such album or no stored thumbnail.
	 */
	public byte[] getAlbumThumbByMosaicId(long id) {

		SQLiteDatabase db = getReadableDatabase();
		db.beginTransaction();

		Cursor c = db.query(ALBUM_TABLE, null, String.format("%s=?", MOSAIC_ID),
				DBUtils.these(id), null, null, null);

		byte[] thumb = null;

		if (c.moveToFirst()) {
			int colThumb = c.getColumnIndex(THUMBNAIL);
			thumb = c.getBlob(colThumb);
		}

		c.close();
		db.endTransaction();

		return thumb;
	}

	/**
	 * Rows are mapped without thumbnail blobs, so list views only learn whether a thumbnail
	 * exists; an empty table gives an empty list, never null.
	 */
	public ArrayList<Album> getAlbums() {

		SQLiteDatabase db = getReadableDatabase();

		Cursor c = db.query(ALBUM_TABLE, null, null, null, null, null, null);
		ArrayList<Album> albums = new ArrayList<Album>();

		if (c.moveToFirst()) {
			albums = new ArrayList<Album>();

			do {
				albums.add(getAlbumFromRow(c, false));
			} while (c.moveToNext());
		}

		c.close();

		return albums;
	}

	/**
	 * The cursor must already be on a row that includes every album column; columns that are NULL
	 * leave the matching Album field at its default.
	 */
	private Album getAlbumFromRow(Cursor c, boolean thumbnail) {

		int colID = c.getColumnIndex("id");
		int colStat = c.getColumnIndex(STATUS);
		int colUpdated = c.getColumnIndex(LAST_UPDATED);
		int colThumb = c.getColumnIndex(THUMBNAIL);
		int colMosaic = c.getColumnIndex(MOSAIC_ID);
		int colOriginalOrderId = c.getColumnIndex(ORIGINAL_ORDER_ID);
		int colCoverOrder = c.getColumnIndex(COVER_ORDER);
		int colPageColor = c.getColumnIndex(PAGE_COLOR);
		int colPath = c.getColumnIndex(PATH);

		Album album = new Album(c.getLong(colID));
		if (!c.isNull(colUpdated)) {
			album.setLastUpdated(new Date(c.getLong(colUpdated)));
		}
		if (!c.isNull(colOriginalOrderId)) {
			album.setOriginalOrderId(c.getLong(colOriginalOrderId));
		}
		if (!c.isNull(colCoverOrder)) {
			String coverPagePattern = c.getString(colCoverOrder);
			String[] segments = coverPagePattern.split(",");
			// A stored cover order with any count other than 13 entries is ignored; for example a
			// string of 12 comma-separated ids leaves the cover order unset.
			if (segments.length == 13) {
				MosaicUUID[] coverPageOrder = new MosaicUUID[13];
				for (int i = 0; i < 13; i++) {
					coverPageOrder[i] = MosaicUUID.fromString(segments[i]);
				}
				album.setCoverPageOrder(coverPageOrder);
			}
		}
		if (!c.isNull(colPageColor)) {
			PageColor pageColor = PageColor.valueOf(c.getString(colPageColor));
			album.setPageColor(pageColor);
		}

		Album.Status status;
		// A null or unrecognised status makes valueOf throw, and the album is then treated as
		// DETACHED instead of failing the whole load.
		try{
			status = Album.Status.valueOf(c.getString(colStat));
		} catch (Exception e){
			status = Album.Status.DETACHED;
		}

		album.setStatus(status);

		if (!c.isNull(colPath)) {
			String pathStr = c.getString(colPath);
			album.setPath(pathStr != null ? Uri.parse(pathStr) : null);
		}

		if (thumbnail) {
			album.setThumb(c.getBlob(colThumb));
			album.setThumbStored(album.getThumb() != null);
		} else {
			// Without loading the blob, only record whether one is stored
			album.setThumb(null);
			album.setThumbStored(!c.isNull(colThumb));
		}

		// Long.MIN_VALUE marks an album that has no mosaic id yet.
		long mosaicId = Long.MIN_VALUE;
		if (!c.isNull(colMosaic)) {
			mosaicId = c.getLong(colMosaic);
		}
		album.setMosaicId(mosaicId);

		return album;
	}

	public ArrayList<Photo> getPhotos(Album album) {

		return getPhotos(album, false);
	}

	/**
	 * Photos come back in link position order, which is the order they were added, since position
	 * holds the insertion time in milliseconds.
	 */
	public ArrayList<Photo> getPhotos(Album album, boolean getThumbs) {

		SQLiteDatabase db = getReadableDatabase();

		ArrayList<Photo> photos = new ArrayList<Photo>();

		String cols[];
		if (getThumbs) {
			cols = new String[]{"p." + "id", "p." + BookMaker.THUMBNAIL, BookMaker.STATUS,
					BookMaker.PHOTO_UUID, "r." + PARTNER};
		} else {
			cols = new String[]{"p." + "id", BookMaker.STATUS, BookMaker.PHOTO_UUID,
					"r." + PARTNER};
		}

		// The inner join keeps only links of this album, and the left join leaves the partner null
		// for photos without a partner row.
		String joins = String.format(
				"%s o INNER JOIN %s p ON (o.%s = %s AND o.%s = p.%s) LEFT JOIN %s r ON (p.%s = r.%s)",
				ORDER_TABLE, PHOTO_TABLE, ALBUM_ID, album.getId(),
				PHOTO_ID, "id", PARTNER_TABLE, "id", "id");
		Cursor c = db.query(joins, cols, null, null, null, null,
				String.format("%s ASC", POSITION_VALUE));

		if (c.moveToFirst()) {
			photos = new ArrayList<Photo>();
			do {

				Photo photo = new Photo(Uri.parse(c.getString(c.getColumnIndex("id"))));

				if (getThumbs) {
					photo.setThumb(c.getBlob(c.getColumnIndex(BookMaker.THUMBNAIL)));
				}
				// Enum.valueOf throws on a status text that Photo.Status does not define, which
				// would abort the whole read.
				photo.setStatus(Photo.Status.valueOf(c.getString(c.getColumnIndex(BookMaker.STATUS))));
				photo.setMosaicUUID(MosaicUUID.fromString(c.getString(c.getColumnIndex(BookMaker.PHOTO_UUID))));
				photo.setPartner(c.getString(c.getColumnIndex(PARTNER)));
				photos.add(photo);
			} while (c.moveToNext());
		}

		c.close();
		return photos;
	}

	/**
	 * True when no album row has the PREVIOUSLY_ORDERED status; the limit of 1 stops at the first
	 * match.
	 */
	public boolean isNewUser() {

		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(ALBUM_TABLE, new String[]{STATUS}, String.format("%s=?", STATUS),
				new String[]{String.valueOf(Album.Status.PREVIOUSLY_ORDERED)}, null, null, null, "1");
		boolean exists = c.moveToFirst();
		c.close();
		return !exists;
	}

	/**
	 * With incompleteOK only UNFINISHED albums qualify, otherwise any album except DETACHED does.
	 * Only SAVED or LINKED links are counted and the album must have exactly 20; for example an
	 * album with 20 links of which one is in another status counts 19 and is skipped. The newest
	 * by last update wins, and null means no match.
	 */
	public Album getMostRecentCompleteAlbum(boolean incompleteOK) {

		Album previousAlbum = null;
		SQLiteDatabase db = getReadableDatabase();

		String joins;
		if (incompleteOK) {
			joins = String.format("%s a INNER JOIN %s ao ON (a.%s = '%s' AND a.%s = ao.%s AND (ao.%s = '%s' OR ao.%s = '%s')) "
					+ "INNER JOIN %s p ON (ao.%s = p.%s)",
					ALBUM_TABLE, ORDER_TABLE, STATUS, Album.Status.UNFINISHED,
					"id", ALBUM_ID, STATUS, Photo.Status.SAVED, STATUS, Photo.Status.LINKED,
					PHOTO_TABLE, PHOTO_ID, "id");

		} else {
			joins = String.format("%s a INNER JOIN %s ao ON (a.%s != '%s' AND a.%s = ao.%s AND (ao.%s = '%s' OR ao.%s = '%s')) "
					+ "INNER JOIN %s p ON (ao.%s = p.%s)",
					ALBUM_TABLE, ORDER_TABLE, STATUS,
					Album.Status.DETACHED, "id", ALBUM_ID, STATUS,
					Photo.Status.SAVED, STATUS, Photo.Status.LINKED, PHOTO_TABLE, PHOTO_ID,
					"id");
		}

		Cursor c = db.query(false, joins, new String[]{"a.*",
				String.format("COUNT(ao.%s) AS count", ALBUM_ID)}, null, null, String.format(
				"ao.%s", ALBUM_ID), "count = 20",
				String.format("%s DESC", "a."+LAST_UPDATED), "1");

		if (c.moveToFirst()) {
			previousAlbum = getAlbumFromRow(c, true);
		}

		c.close();
		return previousAlbum;
	}

	/**
	 * Finds the most recently updated UNFINISHED album with fewer than 20 links of any status;
	 * albums with no links drop out of the inner join, so the count is between 1 and 19.
	 */
	public Album getIncompleteAlbumForReuse() {

		Album previousAlbum = null;
		SQLiteDatabase db = getReadableDatabase();

		String joins = String.format("%s a INNER JOIN %s ao ON (a.%s = '%s' AND a.%s = ao.%s) "
				+ "INNER JOIN %s p ON (ao.%s = p.%s)",
				ALBUM_TABLE, ORDER_TABLE, STATUS,
				Album.Status.UNFINISHED, "id", ALBUM_ID, PHOTO_TABLE, PHOTO_ID, "id");

		Cursor c = db.query(false, joins, new String[]{"a.*",
				String.format("COUNT(ao.%s) AS count", ALBUM_ID)}, null, null, String.format(
                    "ao.%s", ALBUM_ID), "count < 20",
                    String.format("%s DESC", "a."+LAST_UPDATED), "1");

		if (c.moveToFirst()) {
			previousAlbum = getAlbumFromRow(c, true);
		}

		c.close();
		return previousAlbum;
	}

	/**
	 * After commit the album is flagged as having a stored thumbnail whenever it carried one, so
	 * later syncs without a loaded blob keep it.
	 */
	public void sync(Context context, Album album) {

		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			syncInTxn(db, album);
			db.setTransactionSuccessful();
			if (album.getThumb() != null) {
				album.setThumbStored(true);

			}
		} finally {
			db.endTransaction();
		}
	}

	public void sync(Photo photo) {

		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			syncInTxn(db, photo);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void sync(Collection<Photo> photos) {

		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (Photo photo : photos) {
				syncInTxn(db, photo);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Each part updates existing rows only and never inserts: the thumbnail and partner are
	 * matched by path, and the link status by the photo's id. Returns true when any update matched
	 * at least one row.
	 */
	private boolean syncInTxn(SQLiteDatabase db, Photo photo) {

		boolean changed = false;

		ContentValues values;
		if (photo.getThumb() != null) {
			values = new ContentValues();
			values.put(THUMBNAIL, photo.getThumb());
			int rows = db.update(PHOTO_TABLE, values,
                    String.format("%s=?", "id"),
                    new String[]{String.valueOf(photo.getPath())});
			changed = changed || rows != 0;
		}
		if (photo.getPartner() != null) {
			values = new ContentValues();
			values.put(PARTNER, photo.getPartner());
			// A photo with no partner row keeps none; partner rows are only created by
			// addPhotoWithTxn or addPartner.
			int rows = db.update(PARTNER_TABLE, values, String.format("%s=?", "id"),
					new String[]{String.valueOf(photo.getPath())});
			changed = changed || rows != 0;
		}
		if (photo.getMosaicUUID() != null) {
			values = new ContentValues();
			values.put(BookMaker.STATUS, photo.getStatus().name());
			int rows = db.update(ORDER_TABLE,
                       values, String.format("%s=?", PHOTO_UUID),
					   new String[]{String.valueOf(photo.getMosaicUUID())});
			changed = changed || rows != 0;
		}
		return changed;
	}

	private boolean syncInTxn(SQLiteDatabase db, Album album) {

		ContentValues values = new ContentValues();
		values.put(BookMaker.STATUS, album.getStatus().name());

		if (album.getPath() != null) {
			values.put(PATH, String.valueOf(album.getPath()));
		}

		// A stored thumbnail is only overwritten when a new one has been loaded
		if (!album.isThumbStored() || album.getThumb() != null) {
			values.put(BookMaker.THUMBNAIL, album.getThumb());
		}

		if (album.getCoverPageOrder() != null) {
			// Entries are comma-joined in the format getAlbumFromRow splits, which reads them back
			// only when there are exactly 13.
			values.put(BookMaker.COVER_ORDER, TextUtils.join(",", album.getCoverPageOrder()));
		}

		if (album.getLastUpdated() != null) {
			values.put(BookMaker.LAST_UPDATED, album.getLastUpdated().getTime());
		}

		if (album.getPageColor() != null) {
			values.put(BookMaker.PAGE_COLOR, album.getPageColor().name());
		}

		Long mosaicId = null;
		// A mosaic id of zero is stored as NULL; any other value, including Long.MIN_VALUE, is
		// written as is.
		if (album.getMosaicId() != 0) {
			mosaicId = album.getMosaicId();
		}
		values.put(BookMaker.MOSAIC_ID, mosaicId);

		Long originalOrderId = null;
		// Long.MIN_VALUE, the marker for no original order, becomes NULL so loading leaves the
		// field unset.
		if (album.getOriginalOrderId() != Long.MIN_VALUE) {
			originalOrderId = album.getOriginalOrderId();
		}
		values.put(BookMaker.ORIGINAL_ORDER_ID, originalOrderId);

		// Returns false when no album row has this id, for example after clear.
		int rows = db.update(ALBUM_TABLE, values, String.format("%s=%s", "id",
                album.getId()), null);
		return rows != 0;
	}

	/**
	 * Adds one link row and creates the photo and partner rows only when they are absent, so an
	 * existing thumbnail or partner for the same path is not overwritten. Throws once the album
	 * already has 20 links of any status.
	 */
	private MosaicUUID addPhotoWithTxn(Album album, Photo photo, SQLiteDatabase db) {

		Cursor c = db.rawQuery(String.format("SELECT COUNT(*) from %s where %s=%s",
                ORDER_TABLE, ALBUM_ID, album.getId()), null);
		int size = 0;
		if (c.moveToFirst()) {
			size = c.getInt(0);
		}
		c.close();

		if (size >= 20) {
			throw new IllegalArgumentException("Too many photos added to Album");
		}

		c = db.query(PHOTO_TABLE, new String[]{"id"}, String.format("%s=?",
				"id"), new String[]{String.valueOf(photo.getPath())}, null, null, null);
		if (!c.moveToFirst()) {
			ContentValues photoContent = new ContentValues();
			photoContent.put("id", String.valueOf(photo.getPath()));
			photoContent.put(THUMBNAIL, photo.getThumb());
			db.insertOrThrow(PHOTO_TABLE, null, photoContent);
		}
		c.close();

		if (photo.getPartner() != null) {
			c = db.query(PARTNER_TABLE, new String[]{"id"},
					String.format("%s=?", "id"),
					new String[]{String.valueOf(photo.getPath())}, null, null, null);
			if (!c.moveToFirst()) {
				ContentValues partnerContent = new ContentValues();
				partnerContent.put("id", String.valueOf(photo.getPath()));
				partnerContent.put(PARTNER, photo.getPartner());
				db.insertOrThrow(PARTNER_TABLE, null, partnerContent);
			}
			c.close();
		}

		// A photo that already carries an id keeps it; since the id column is uniquely indexed,
		// linking such a photo a second time makes insertOrThrow fail and rolls back the caller's
		// transaction.
		MosaicUUID uuid = photo.getMosaicUUID();
		if (uuid == null) {
			uuid = MosaicUUID.randomUUID();
		}

		ContentValues orderContent = new ContentValues();
		orderContent.put(ALBUM_ID, album.getId());
		orderContent.put(PHOTO_ID, String.valueOf(photo.getPath()));
		orderContent.put(STATUS, photo.getStatus().name());
		// The current time in milliseconds is the position, which getPhotos sorts ascending.
		orderContent.put(POSITION_VALUE, System.currentTimeMillis());
		orderContent.put(PHOTO_UUID, String.valueOf(uuid));

		db.insertOrThrow(ORDER_TABLE, null, orderContent);

		return uuid;
	}

	public void removePhoto(Album album, Photo photo) {

		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			removePhotosWithTxn(db, album, photo);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void removePhotos(Album album) {

		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (Photo photo : getPhotos(album)) {
				removePhotosWithTxn(db, album, photo);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Deletes the link between this album and this photo; the photo row stays while another album
	 * still links to the same path.
	 */
	private void removePhotosWithTxn(SQLiteDatabase db, Album album, Photo photo) {

		String pathString = String.valueOf(photo.getPath());
		String albumId = album.getIdAsString();

		db.delete(
                ORDER_TABLE,
                String.format("%s=? AND %s=?", ALBUM_ID, PHOTO_ID),
				new String[]{albumId, pathString});

		// Drop the photo and its facebook partner entry once no album refers to it
		Cursor c = db.query(ORDER_TABLE, new String[]{PHOTO_ID}, String.format("%s=?",
                PHOTO_ID), new String[]{pathString}, null, null, null, "1");
		if (!c.moveToFirst()) {
			db.delete(PHOTO_TABLE, String.format("%s=?", "id"),
					new String[]{pathString});

			// Partner rows with any other partner value are kept even when the photo row is
			// deleted.
			db.delete(PARTNER_TABLE, String.format("%s=? AND %s=?", "id", PARTNER),
					new String[]{pathString, "facebook"});
		}
		c.close();
	}

	public void addPartner(String uri, String partner) {

		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			addPartnerWithTxn(uri, partner, db);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * A null partner does nothing, and an existing row for the same uri keeps its current partner
	 * value.
	 */
	private void addPartnerWithTxn(String uri, String partner, SQLiteDatabase db) {

		if (partner != null) {
			Cursor c = db.query(PARTNER_TABLE, new String[]{"id"},
					String.format("%s=?", "id"), new String[]{uri}, null, null, null);
			if (!c.moveToFirst()) {
				ContentValues partnerContent = new ContentValues();
				partnerContent.put("id", uri);
				partnerContent.put(PARTNER, partner);
				db.insertOrThrow(PARTNER_TABLE, null, partnerContent);
			}
			c.close();
		}
	}

	/**
	 * Reloads the album by id with its thumbnail; when the row no longer exists the passed album
	 * is returned unchanged.
	 */
	public Album refresh(Album album) {

		SQLiteDatabase db = getReadableDatabase();
		db.beginTransaction();
		Cursor c = db.query(ALBUM_TABLE, null, String.format("%s=?", "id"),
                new String[]{album.getIdAsString()}, null, null, null);

		if (c.moveToFirst()) {
			album = getAlbumFromRow(c, true);
		}

		c.close();
		db.setTransactionSuccessful();
		db.endTransaction();

		return album;
	}

	/**
	 * All four tables are emptied in one transaction so links never outlive their albums or
	 * photos.
	 */
	public void clear() {

		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();

		db.delete(ORDER_TABLE, null, null);
		db.delete(PHOTO_TABLE, null, null);
		db.delete(PARTNER_TABLE, null, null);
		db.delete(ALBUM_TABLE, null, null);

		db.setTransactionSuccessful();
		db.endTransaction();

		// VACUUM runs after the transaction ends because SQLite refuses to vacuum inside one; it
		// reclaims the space the deleted thumbnail blobs used.
		db.execSQL("vacuum;");
	}
}
