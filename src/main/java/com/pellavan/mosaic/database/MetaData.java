/*
 * Keeps addresses, cards and receipts in three SQLite tables of one database. Each table has a
 * local autoincrement id plus created and last-modified times in epoch milliseconds. Readers map
 * each cursor row to a model object, and writers build ContentValues and try an update by server
 * key, then by local id where there is one, then an insert. Batch writers put all their rows in
 * one transaction, while single writes run without an explicit transaction. The receipt table
 * stores only the keys of an address and a card, so refresh looks those up on demand.
 */
package com.pellavan.mosaic.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Address;
import android.text.TextUtils;

import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.purchase.CardType;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The account's saved addresses, credit cards and order receipts. Addresses are matched by their
 * server (mosaic) address id, cards by their token and receipts by their server order id, so
 * writing what the server sends again updates the rows instead of adding copies.
 */
public class MetaData extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "metadata.db";
    private static final int DATA_VERSION = 1;

    public static final String ADDRESS_TABLE = "address";
    public static final String CREDIT_CARD_TABLE = "credit_card";
    public static final String ORDER_RECEIPT_TABLE = "order_receipt";

    // address
    public static final String MOSAIC_ADDRESS_ID = "mosaic_address_id";
    /**
     * The language and country of the Address's locale, rebuilt into a Locale when the row is read
     * back.
     */
    public static final String LOCALE_LANGUAGE = "locale_language";
    public static final String LOCALE_COUNTRY = "locale_country";
    public static final String PREMISES = "premises";
    /**
     * All address lines, index 0 to getMaxAddressLineIndex, joined with "\n"; null when there are
     * none. A null line is stored as an empty one.
     */
    public static final String ADDRESS_LINES = "address_lines";
    public static final String LOCALITY = "locality";
    public static final String ADMIN_AREA = "admin_area";
    public static final String POSTAL_CODE = "postal_code";
    public static final String COUNTRY_CODE = "country_code";
    public static final String COUNTRY_NAME = "country_name";

    // credit card
    public static final String CARD_TYPE = "card_type";
    public static final String LAST_FOUR = "last_four";
    public static final String TOKEN = "token";

    // order receipt; its time created is the time it was ordered
    public static final String LAST_STATUS_AT = "last_status_at";
    public static final String ESTIMATED_DELIVERY_AT = "estimated_delivery_at";
    public static final String STATUS = "status";
    public static final String ORDER_ID = "order_id";
    public static final String CUSTOMER_ORDER_ID = "customer_order_id";
    public static final String SHIPPING_METHOD = "shipping_method";
    public static final String CREDIT_CARD_TOKEN = "credit_card_token";
    public static final String TAX_RATE = "tax_rate";
    public static final String QUANTITY = "quantity";
    public static final String BOOK_PRICE = "book_price";
    public static final String BALANCE_USED = "balance_used";
    public static final String SHIPPING_PRICE = "shipping_price";
    public static final String ADDRESS_ID = "address_id";
    public static final String MOSAIC_PROJECT_ID = "mosaic_project_id";
    public static final String PAYMENT_METHOD = "payment_method";
    public static final String SOURCE_DESCRIPTION = "source_description";
    public static final String CURRENCY = "currency";
    public static final String TOTAL_PRICE = "total_price";

    /**
     * The columns that follow the id are time created and last modified, which all three tables
     * share. The placeholders must match the arguments one for one: a missing argument makes
     * String.format throw, and an extra one is silently ignored.
     */
    private static final String CREATE_ADDRESS_TABLE = String.format("CREATE TABLE %s ("
            + "%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER, %s INTEGER, %s INTEGER, "
            + "%s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT);",
            ADDRESS_TABLE, DatabaseObject.ID, DatabaseObject.TIME_CREATED, DatabaseObject.LAST_MODIFIED,
            MOSAIC_ADDRESS_ID, LOCALE_LANGUAGE, LOCALE_COUNTRY, PREMISES, ADDRESS_LINES, LOCALITY,
            ADMIN_AREA, POSTAL_CODE, COUNTRY_CODE, COUNTRY_NAME);

    private static final String CREATE_CREDIT_CARD_TABLE = String.format("CREATE TABLE %s ("
            + "%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER, %s INTEGER, %s TEXT, %s TEXT, %s TEXT);",
            CREDIT_CARD_TABLE, DatabaseObject.ID, DatabaseObject.TIME_CREATED, DatabaseObject.LAST_MODIFIED,
            CARD_TYPE, LAST_FOUR, TOKEN);

    /**
     * Prices, ids and quantities are INTEGER columns; the tax rate is the only REAL one.
     */
    private static final String CREATE_ORDER_RECEIPT_TABLE = String.format("CREATE TABLE %s ("
            + "%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, "
            + "%s TEXT, %s INTEGER, %s INTEGER, %s TEXT, %s TEXT, %s REAL, %s INTEGER, %s INTEGER, "
            + "%s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT, %s TEXT, %s TEXT, %s INTEGER);",
            ORDER_RECEIPT_TABLE, DatabaseObject.ID, DatabaseObject.TIME_CREATED, DatabaseObject.LAST_MODIFIED,
            LAST_STATUS_AT, ESTIMATED_DELIVERY_AT, STATUS, ORDER_ID, CUSTOMER_ORDER_ID, SHIPPING_METHOD,
            CREDIT_CARD_TOKEN, TAX_RATE, QUANTITY, BOOK_PRICE, BALANCE_USED, SHIPPING_PRICE, ADDRESS_ID,
            MOSAIC_PROJECT_ID, PAYMENT_METHOD, SOURCE_DESCRIPTION, CURRENCY, TOTAL_PRICE);

    /**
     * Each selection has one placeholder, filled with the server key of the row being updated or
     * looked up.
     */
    private static final String BY_MOSAIC_ADDRESS_ID = String.format("%s=?", MOSAIC_ADDRESS_ID);
    private static final String BY_TOKEN = String.format("%s=?", TOKEN);
    private static final String BY_ORDER_ID = String.format("%s=?", ORDER_ID);

    public MetaData(Context context) {
        // Opening is lazy: the database file and its tables are created on the first
        // getReadableDatabase or getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATA_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All three tables are created together, inside the transaction SQLiteOpenHelper runs
        // onCreate in.
        db.execSQL(CREATE_ADDRESS_TABLE);
        db.execSQL(CREATE_CREDIT_CARD_TABLE);
        db.execSQL(CREATE_ORDER_RECEIPT_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    /**
     * Oldest first: the most recently written card is last, as SavedCreditCardFragment expects.
     */
    public List<CreditCard> getAllCreditCards() {
        SQLiteDatabase db = getReadableDatabase();
        // Ties on last modified are broken by id, so cards written in the same millisecond keep
        // their insertion order.
        Cursor c = db.query(CREDIT_CARD_TABLE, null, null, null, null, null,
                DatabaseObject.LAST_MODIFIED + ", " + DatabaseObject.ID);
        List<CreditCard> cards = new ArrayList<CreditCard>();
        while (c.moveToNext()) {
            cards.add(getCreditCardFromRow(c));
        }
        c.close();
        return cards;
    }

    /**
     * Newest first, as the address picker lists them.
     */
    public List<AddressRecord> getAllAddresses() {
        SQLiteDatabase db = getReadableDatabase();
        // The same ordering as for cards but descending, so the newest comes first, and among
        // equal times the latest inserted.
        Cursor c = db.query(ADDRESS_TABLE, null, null, null, null, null,
                DatabaseObject.LAST_MODIFIED + " DESC, " + DatabaseObject.ID + " DESC");
        List<AddressRecord> addresses = new ArrayList<AddressRecord>();
        while (c.moveToNext()) {
            addresses.add(getAddressFromRow(c));
        }
        c.close();
        return addresses;
    }

    /**
     * The receipts come without their address and card; refresh fills those in.
     */
    public List<OrderReceipt> getAllOrderReceipts() {
        SQLiteDatabase db = getReadableDatabase();
        // Ordered by local id, that is by when each receipt was first stored, not by when it was
        // ordered.
        Cursor c = db.query(ORDER_RECEIPT_TABLE, null, null, null, null, null, DatabaseObject.ID);
        List<OrderReceipt> receipts = new ArrayList<OrderReceipt>();
        while (c.moveToNext()) {
            receipts.add(getOrderReceiptFromRow(c));
        }
        c.close();
        return receipts;
    }

    /**
     * A card written on its own has just been used or added, so it becomes the newest.
     */
    public void write(CreditCard card) {
        // Stamped with now, so the card moves to the end of getAllCreditCards.
        writeInTxn(getWritableDatabase(), card, new Date());
    }

    /**
     * An address written on its own has just been used, so it becomes the newest.
     */
    public void write(AddressRecord record) {
        // Stamped with now, so the address moves to the top of getAllAddresses.
        writeInTxn(getWritableDatabase(), record, new Date());
    }

    public void write(OrderReceipt receipt) {
        // A receipt carries its own times, so no date is stamped here.
        writeInTxn(getWritableDatabase(), receipt);
    }

    /**
     * Each record keeps its own last modified time; a record without one keeps the stored time, or
     * gets the current time when it is new.
     */
    public void writeAddresses(List<AddressRecord> records) {
        SQLiteDatabase db = getWritableDatabase();
        // If any write throws, endTransaction runs without setTransactionSuccessful and rolls back
        // every row of the batch.
        db.beginTransaction();
        try {
            for (AddressRecord record : records) {
                writeInTxn(db, record, record.getLastModified());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Each card keeps its own last modified time; a card without one keeps the stored time, or
     * gets the current time when it is new.
     */
    public void writeCreditCards(List<CreditCard> cards) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (CreditCard card : cards) {
                writeInTxn(db, card, card.getLastModified());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void writeOrders(List<OrderReceipt> receipts) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (OrderReceipt receipt : receipts) {
                writeInTxn(db, receipt);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void clearTables() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Rows are deleted but the tables stay. With AUTOINCREMENT, SQLite keeps the highest
            // id used, so new rows do not reuse old ids.
            db.delete(ADDRESS_TABLE, null, null);
            db.delete(CREDIT_CARD_TABLE, null, null);
            db.delete(ORDER_RECEIPT_TABLE, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sets on the receipt, in place, the stored address with the receipt's server address id and
     * the stored card with the receipt's card token. What is not stored is left as it was.
     */
    public OrderReceipt refresh(OrderReceipt receipt) {
        SQLiteDatabase db = getReadableDatabase();

        // The address is found by the receipt's server address id in MOSAIC_ADDRESS_ID, not by
        // local id, and only the first matching row is used.
        Cursor c = db.query(ADDRESS_TABLE, null, BY_MOSAIC_ADDRESS_ID, DBUtils.these(receipt.getAddressId()),
                null, null, null);
        if (c.moveToFirst()) {
            receipt.setAddress(getAddressFromRow(c));
        }
        c.close();

        // A null or empty token skips the card query, so the receipt keeps the card it already
        // had.
        if (!TextUtils.isEmpty(receipt.getCreditCardToken())) {
            c = db.query(CREDIT_CARD_TABLE, null, BY_TOKEN, new String[]{receipt.getCreditCardToken()},
                    null, null, null);
            if (c.moveToFirst()) {
                receipt.setCreditCard(getCreditCardFromRow(c));
            }
            c.close();
        }

        return receipt;
    }

    /**
     * Updates the row with the record's server id, else the row with its local id, else inserts.
     * A null lastModified leaves the stored time.
     */
    private void writeInTxn(SQLiteDatabase db, AddressRecord record, Date lastModified) {
        Address address = record.getAddress();
        ContentValues values = new ContentValues();
        // Last modified is put first, because putCreatedTimes later checks whether it was set.
        putDate(values, DatabaseObject.LAST_MODIFIED, lastModified);
        values.put(MOSAIC_ADDRESS_ID, record.getMosaicAddressId());
        values.put(LOCALE_LANGUAGE, address.getLocale().getLanguage());
        values.put(LOCALE_COUNTRY, address.getLocale().getCountry());
        values.put(PREMISES, address.getPremises());
        values.put(ADDRESS_LINES, joinAddressLines(address));
        values.put(LOCALITY, address.getLocality());
        values.put(ADMIN_AREA, address.getAdminArea());
        values.put(POSTAL_CODE, address.getPostalCode());
        values.put(COUNTRY_CODE, address.getCountryCode());
        values.put(COUNTRY_NAME, address.getCountryName());

        int rows = 0;
        // Long.MIN_VALUE marks a record without a server id, and such a record can only match by
        // local id.
        if (record.getMosaicAddressId() != Long.MIN_VALUE) {
            rows = db.update(ADDRESS_TABLE, values, BY_MOSAIC_ADDRESS_ID, DBUtils.these(record.getMosaicAddressId()));
        }
        // For example, a record with local id 3 and server id 42, when no row has 42 yet, updates
        // row 3 and writes 42 into it.
        if (rows == 0 && record.getId() != DatabaseObject.NO_ID) {
            rows = db.update(ADDRESS_TABLE, values, DBUtils.FORMAT_BY_ID, DBUtils.these(record.getId()));
        }
        if (rows == 0) {
            // Time created is written only on insert, so an update never changes a row's creation
            // time.
            putCreatedTimes(values, record.getTimeCreated());
            db.insert(ADDRESS_TABLE, null, values);
        }
    }

    /**
     * Updates the row with the card's token, else the row with its local id, else inserts. A null
     * lastModified leaves the stored time.
     */
    private void writeInTxn(SQLiteDatabase db, CreditCard card, Date lastModified) {
        ContentValues values = new ContentValues();
        putDate(values, DatabaseObject.LAST_MODIFIED, lastModified);
        // The card type is stored by enum name and read back with valueOf, so renaming a CardType
        // constant makes valueOf throw for rows that hold the old name.
        values.put(CARD_TYPE, card.getType().name());
        values.put(LAST_FOUR, card.getLastFour());
        values.put(TOKEN, card.getToken());

        int rows = 0;
        // isSaved decides whether the token is used as the match key; otherwise only the local id
        // can match.
        if (card.isSaved()) {
            rows = db.update(CREDIT_CARD_TABLE, values, BY_TOKEN, new String[]{card.getToken()});
        }
        if (rows == 0 && card.getId() != DatabaseObject.NO_ID) {
            rows = db.update(CREDIT_CARD_TABLE, values, DBUtils.FORMAT_BY_ID, DBUtils.these(card.getId()));
        }
        if (rows == 0) {
            putCreatedTimes(values, card.getTimeCreated());
            db.insert(CREDIT_CARD_TABLE, null, values);
        }
    }

    /**
     * Updates the row with the receipt's server order id, else inserts.
     */
    private void writeInTxn(SQLiteDatabase db, OrderReceipt receipt) {
        ContentValues values = new ContentValues();
        // The order time is the row's time created, and it is written on every update as well as
        // on insert.
        putDate(values, DatabaseObject.TIME_CREATED, receipt.getOrderedAt());
        putDate(values, DatabaseObject.LAST_MODIFIED, receipt.getLastModified());
        putDate(values, LAST_STATUS_AT, receipt.getLastStatusAt());
        putDate(values, ESTIMATED_DELIVERY_AT, receipt.getEstimatedDeliveryAt());
        // The status is stored by enum name, or null when there is none; getOrderReceiptFromRow
        // maps it back with valueOf.
        values.put(STATUS, receipt.getStatus() == null ? null : receipt.getStatus().name());
        values.put(ORDER_ID, receipt.getOrderId());
        values.put(CUSTOMER_ORDER_ID, receipt.getCustomerOrderId());
        values.put(SHIPPING_METHOD, receipt.getShippingMethod());
        values.put(CREDIT_CARD_TOKEN, receipt.getCreditCardToken());
        values.put(TAX_RATE, receipt.getTaxRate());
        values.put(QUANTITY, receipt.getQuantity());
        values.put(BOOK_PRICE, receipt.getBookPrice());
        values.put(BALANCE_USED, receipt.getBalanceUsed());
        values.put(SHIPPING_PRICE, receipt.getShippingPrice());
        values.put(ADDRESS_ID, receipt.getAddressId());
        values.put(MOSAIC_PROJECT_ID, receipt.getMosaicProjectId());
        // The payment method is stored by its code, and the row reader passes that string back to
        // the constructor.
        values.put(PAYMENT_METHOD, receipt.getPaymentMethod().getCode());
        values.put(SOURCE_DESCRIPTION, receipt.getSourceDescription());
        // The currency is stored as its ISO code and rebuilt with Currency.getInstance.
        values.put(CURRENCY, receipt.getCurrency() == null ? null : receipt.getCurrency().getCurrencyCode());
        values.put(TOTAL_PRICE, receipt.getTotalPrice());

        // There is no fallback to the local id: receipts match only by order id, so two receipts
        // with the same order id share one row.
        int rows = db.update(ORDER_RECEIPT_TABLE, values, BY_ORDER_ID, DBUtils.these(receipt.getOrderId()));
        if (rows == 0) {
            db.insert(ORDER_RECEIPT_TABLE, null, values);
        }
    }

    /**
     * A new row gets the object's creation time, or now, and now as last modified when none was
     * given.
     */
    private static void putCreatedTimes(ContentValues values, Date timeCreated) {
        Date now = new Date();
        putDate(values, DatabaseObject.TIME_CREATED, timeCreated == null ? now : timeCreated);
        // A last modified the caller already put is kept; otherwise the insert gets now for both
        // times.
        if (values.get(DatabaseObject.LAST_MODIFIED) == null) {
            putDate(values, DatabaseObject.LAST_MODIFIED, now);
        }
    }

    /**
     * A null date is not put, so an update keeps the stored value and an insert stores null.
     */
    private static void putDate(ContentValues values, String key, Date date) {
        if (date != null) {
            // Stored as epoch milliseconds in an INTEGER column.
            values.put(key, date.getTime());
        }
    }

    private static Date getDate(Cursor c, String column) {
        // getColumnIndex gives -1 for a column the cursor lacks, so every column read here must be
        // in the queried table; the queries fetch all columns.
        int index = c.getColumnIndex(column);
        // A NULL column becomes a null Date instead of the epoch 0 that getLong would give.
        return c.isNull(index) ? null : new Date(c.getLong(index));
    }

    private static String getString(Cursor c, String column) {
        return c.getString(c.getColumnIndex(column));
    }

    private static long getLong(Cursor c, String column) {
        return c.getLong(c.getColumnIndex(column));
    }

    private static int getInt(Cursor c, String column) {
        return c.getInt(c.getColumnIndex(column));
    }

    private static String joinAddressLines(Address address) {
        // getMaxAddressLineIndex is -1 when no line is set. That case stores NULL rather than an
        // empty string, so reading the row back sets no lines.
        if (address.getMaxAddressLineIndex() < 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            // Separators go only between lines, so three lines give two newlines, and a null
            // middle line leaves an empty segment: "A", null, "C" gives "A\n\nC".
            if (i > 0) {
                sb.append("\n");
            }
            String line = address.getAddressLine(i);
            if (line != null) {
                sb.append(line);
            }
        }
        return sb.toString();
    }

    private static AddressRecord getAddressFromRow(Cursor c) {
        Address address = new Address(new Locale(getString(c, LOCALE_LANGUAGE), getString(c, LOCALE_COUNTRY)));
        address.setPremises(getString(c, PREMISES));
        String lines = getString(c, ADDRESS_LINES);
        if (lines != null) {
            // The -1 limit keeps trailing empty segments, so "A\n\n" restores three lines, the
            // last two empty, just as joinAddressLines wrote them.
            String[] split = lines.split("\n", -1);
            for (int i = 0; i < split.length; i++) {
                address.setAddressLine(i, split[i]);
            }
        }
        address.setLocality(getString(c, LOCALITY));
        address.setAdminArea(getString(c, ADMIN_AREA));
        address.setPostalCode(getString(c, POSTAL_CODE));
        address.setCountryCode(getString(c, COUNTRY_CODE));
        address.setCountryName(getString(c, COUNTRY_NAME));
        return new AddressRecord(getLong(c, DatabaseObject.ID),
                getDate(c, DatabaseObject.TIME_CREATED),
                getDate(c, DatabaseObject.LAST_MODIFIED),
                getLong(c, MOSAIC_ADDRESS_ID),
                address);
    }

    private static CreditCard getCreditCardFromRow(Cursor c) {
        return new CreditCard(getLong(c, DatabaseObject.ID),
                getDate(c, DatabaseObject.TIME_CREATED),
                getDate(c, DatabaseObject.LAST_MODIFIED),
                CardType.valueOf(getString(c, CARD_TYPE)),
                getString(c, LAST_FOUR),
                getString(c, TOKEN));
    }

    private static OrderReceipt getOrderReceiptFromRow(Cursor c) {
        String status = getString(c, STATUS);
        String currency = getString(c, CURRENCY);
        // Every column is read by name, so the table's column order does not matter; only the
        // argument order of the OrderReceipt constructor does.
        return new OrderReceipt(getLong(c, DatabaseObject.ID),
                getDate(c, DatabaseObject.TIME_CREATED),
                getDate(c, DatabaseObject.LAST_MODIFIED),
                getDate(c, LAST_STATUS_AT),
                getDate(c, ESTIMATED_DELIVERY_AT),
                status == null ? null : OrderReceipt.Status.valueOf(status),
                getLong(c, ORDER_ID),
                getLong(c, CUSTOMER_ORDER_ID),
                getString(c, SHIPPING_METHOD),
                getString(c, CREDIT_CARD_TOKEN),
                c.getDouble(c.getColumnIndex(TAX_RATE)),
                getInt(c, QUANTITY),
                getInt(c, BOOK_PRICE),
                getInt(c, BALANCE_USED),
                getInt(c, SHIPPING_PRICE),
                getLong(c, ADDRESS_ID),
                getLong(c, MOSAIC_PROJECT_ID),
                getString(c, PAYMENT_METHOD),
                getString(c, SOURCE_DESCRIPTION),
                currency == null ? null : Currency.getInstance(currency),
                getInt(c, TOTAL_PRICE));
    }
}
