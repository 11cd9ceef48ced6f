/*
 * Stores product filter attributes in a per-package SQLite table named product_filters and reads
 * them back for search. The writing methods (bulkInsert, insertFilter, deleteFilters) each open a
 * writable database from this helper and close it when done, while the static readers create their
 * own helper for each call. selectAllFilters groups the distinct key/value pairs into SearchFilter
 * objects. selectFilters runs a query built by Commands from the chosen SearchFilters and returns
 * the matching values for each key. Rows are split into two sets by the isInspiration column,
 * written as 1 or 0.
 */
package com.welnemex.search.sql;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.welnemex.Configuration;
import com.welnemex.product.LocalProductAttribute;
import com.welnemex.product.ProductAttribute;
import com.welnemex.search.SearchFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class FiltersDatabaseHelper extends SQLiteOpenHelper implements AutoCloseable {
    /**
     * This number is passed to SQLiteOpenHelper; raising it makes the next open call onUpgrade
     * with the old and new numbers.
     */
    private static final int DATABASE_VERSION = 1;


    /**
     * The name is built from the package id, so a package id of "shop" gives "shop_filters.db";
     * getDatabaseFile formats the same pattern, so the two must stay in step.
     */
    public static final String getDatabaseName(Configuration configuration){
        return String.format("%s_filters.db", configuration.getPackageId());
    }

    public static final File getDatabaseFile(Configuration configuration){
        return configuration.getApplicationContext().getDatabasePath(String.format("%s_filters.db", configuration.getPackageId()));
    }

    public FiltersDatabaseHelper(@NonNull Configuration configuration) {
        super(configuration.getApplicationContext(), getDatabaseName(configuration), null, DATABASE_VERSION);
    }

    /**
     * Builds one multi-row INSERT with seven placeholders per filter and a flat argument array in
     * the same column order, then runs it in one transaction so either every row is written or
     * none is. For two filters the statement ends in two placeholder groups joined by a comma, and
     * values holds 14 entries.
     */
    private <T extends ProductAttribute> void bulkInsert(@NonNull final SQLiteDatabase database, @NonNull final String productUuid, final boolean isInspiration, @NonNull Collection<T> filters){
        StringBuilder insertStatement = new StringBuilder("INSERT INTO product_filters ( hash, filterKey, translatedKey, filterValue, translatedValue, productUUID, isInspiration )  VALUES ");

        Object[] values = new Object[filters.size() * 7];
        int i = 0;

        for(T filter : filters){
            // every row after the first one is separated by a comma
            if(i > 6)
                insertStatement.append(",");

            insertStatement.append("( ?, ?, ?, ?, ?, ?, ?)");

            // The index i advances by seven per filter, so the comma test above sees 0 before the
            // first row and at least 7 after it.
            values[i++] = ProductAttribute.hashCode(filter);
            values[i++] = filter.getKey();
            values[i++] = filter.getTranslatedKey();
            values[i++] = filter.getValue();
            values[i++] = filter.getTranslatedValue();
            values[i++] = productUuid;
            values[i++] = isInspiration ? 1 : 0;
        }

        // setTransactionSuccessful is reached only when execSQL returns; if it throws,
        // endTransaction in finally rolls the insert back and the exception passes to the caller.
        database.beginTransaction();
        try {
            database.execSQL(insertStatement.toString(), values);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Opens a writable database, delegates to the private overload and closes the database
     * afterwards. Any failure is logged and not rethrown, including an empty collection, which
     * yields a statement with no row groups, so callers cannot tell whether rows were written.
     */
    public <T extends ProductAttribute> void bulkInsert(@NonNull final String productUuid, boolean isInspiration, @NonNull final Collection<T> filters){
        try(
                final SQLiteDatabase database = this.getWritableDatabase()
        ){
            this.bulkInsert(database, productUuid, isInspiration, filters);
        }catch(Exception e){
            Log.e("Variable-SDK", "bulkInsert error", e);
        }
    }

    /**
     * Writes one row in the same column order as bulkInsert, but without a transaction or catch,
     * so an SQL error propagates to the caller after the database is closed.
     */
    public void insertFilter(@NonNull final String productUuid, final boolean isInspiration, @NonNull final ProductAttribute filter){
        try(
                final SQLiteDatabase database = this.getWritableDatabase()
        ) {
            Object[] values = new Object[]{
                ProductAttribute.hashCode(filter),
                filter.getKey(),
                filter.getTranslatedKey(),
                filter.getValue(),
                filter.getTranslatedValue(),
                productUuid,
                isInspiration ? 1 : 0
            };

            database.execSQL("INSERT INTO product_filters ( hash, filterKey, translatedKey, filterValue, translatedValue, productUUID, isInspiration )  VALUES ( ?, ?, ?, ?, ?, ?, ?);", values);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void close() {
        super.close();
    }

    /**
     * Selects all distinct filters for inspiration or non-inspiration products, grouped by filter key.
     */
    @NonNull
    public static Collection<SearchFilter> selectAllFilters(@NonNull final Configuration configuration, boolean isInspiration){
        // Rows sharing a filterKey collect under one SearchFilter. Because this is a HashMap, the
        // returned filters need not follow the ORDER BY, although values within one filter are
        // added in filterValue order.
        Map<String, SearchFilter> result = new HashMap<>();

        try(
                final FiltersDatabaseHelper helper = new FiltersDatabaseHelper(configuration);
                final SQLiteDatabase database = helper.getReadableDatabase()
        ){
            String sql = " SELECT DISTINCT " +
                    "   filterKey, " +
                    "   filterValue, " +
                    "   translatedKey, " +
                    "   translatedValue " +
                    " FROM product_filters WHERE isInspiration = ? ORDER BY filterKey, filterValue ASC";

            try (
                    Cursor cursor = database.rawQuery(sql, new String[]{isInspiration ? "1" : "0"} )
            ){
                SearchFilter searchFilter;

                // Column 0 is the key and columns 1 to 3 are passed in SELECT-list order. For
                // example, rows (color, red) and (color, blue) add two attributes to one "color"
                // filter. When there are no rows, a new empty list is returned instead.
                if(cursor.moveToFirst()) do{
                    String key = cursor.getString(0);
                    searchFilter = result.get(key);
                    if(searchFilter == null){
                        searchFilter = new SearchFilter(key);
                        result.put(key, searchFilter);
                    }

                    searchFilter.add(new LocalProductAttribute(key, cursor.getString(1), cursor.getString(2), cursor.getString(3), true));
                } while(cursor.moveToNext()); else {
                    return new ArrayList<SearchFilter>();
                }
            }catch(Exception e){
                // On a query error the filters collected so far, possibly none, are returned.
                e.printStackTrace();
            }
        }

        return result.values();
    }

    public static Map<String, Collection<String>> selectFilters(@NonNull final Configuration configuration, boolean isInspiration, @NonNull final Collection<SearchFilter> searchFilters){
        Map<String, Collection<String>> productAttributeFilters = new HashMap<>();


        try(
                FiltersDatabaseHelper helper = new FiltersDatabaseHelper(configuration);
        ) {
            // The cursor is read as column 0 key and column 1 value, so the query built from
            // searchFilters must select them in that order.
            StringBuilder selectionQuery = Commands.prepareFilterSelectionQuery(searchFilters);

            Cursor cursor = helper.getReadableDatabase().rawQuery(selectionQuery.toString(), Commands.prepareFilterSelectionArgs(searchFilters));

            try(cursor) {
                if (cursor.moveToFirst())
                    do {
                        String key = cursor.getString(0);
                        String value = cursor.getString(1);

                        Collection<String> values = productAttributeFilters.get(key);

                        if (values == null) {
                            // A HashSet per key collapses repeated rows: (size, M), (size, M),
                            // (size, L) give size → {M, L}.
                            values = new HashSet<>();
                            productAttributeFilters.put(key, values);
                        }

                        values.add(value);
                    } while (cursor.moveToNext());
            }
        }catch(Exception e){
            // Any error is printed, and the map built so far is returned.
            e.printStackTrace();
        }

        return productAttributeFilters;
    }

    /**
     * Deletes every row in one transaction and then closes the database; on SQLiteException the
     * transaction stays unmarked, so endTransaction rolls it back and the caller is not told.
     */
    public void deleteFilters(){
        SQLiteDatabase database = this.getWritableDatabase();

        try {
            database.beginTransaction();
            database.execSQL(" DELETE FROM product_filters; ");
            database.setTransactionSuccessful();
        }catch(SQLiteException e){
        }finally {
            database.endTransaction();
            database.close();
        }
    }

    /**
     * Opening a writable database makes SQLiteOpenHelper create the file and run onCreate or
     * onUpgrade for DATABASE_VERSION; both the database and the helper are closed afterwards.
     */
    public static void createAndMigrate(@NonNull final Configuration configuration){
        try (FiltersDatabaseHelper helper = new FiltersDatabaseHelper(configuration)) {
            helper.getWritableDatabase().close();
        }
    }
}
