/*
 * Models one stored catalog row from the catalogs table. On top of the shared catalog data it adds
 * a database id, a "$"-separated bookmark, an auto-delete-prevention flag and a partial-content
 * state. Bookmark readers and writers both turn an empty value into "$$" first, then split on the
 * divider while keeping empty fields. Each of the three Bookmark positions therefore maps to one
 * field. getInsertValues supplies the values for inserts, while the format-string statements
 * update single columns by catalogID. deleteCatalog removes the database rows first, and only then
 * clears the template package, the spread image cache, the read status and the catalog folder.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.article.ArticleStatusHelper;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.image.SpreadCache;
import com.velrotor.reader.utilities.network.RemoveTemplatePackageTask;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Catalog extends AbstractCatalogData implements Serializable, Comparable {

    private static final String TAG = Catalog.class.getSimpleName();

    /**
     * The divider is escaped because a bare "$" in a regex is the end-of-input anchor and would
     * split nothing.
     */
    private static final Pattern DIVIDER_PATTERN = Pattern.compile("\\$");

    public static final String CATALOG_ID = "catalogID";
    public static final String BOOKMARK = "bookmark";
    public static final String AUTO_DELETE_PREVENTION = "star";

    /**
     * These are String.format templates whose %d and %s slots are filled in order, with the
     * catalogID last in every statement.
     */
    public static final String CATALOG_UPDATE_STAR_STATEMENT = "UPDATE catalogs SET " + AUTO_DELETE_PREVENTION + " = %d WHERE " + CATALOG_ID + " = %d";
    public static final String CATALOG_UPDATE_STATEMENT = "UPDATE catalogs SET version = '%s', title = '%s', width = %d, height = %d WHERE catalogID = %d";
    public static final String CATALOG_UPDATE_BOOKMARK_STATEMENT = "UPDATE catalogs SET " + BOOKMARK + " = '%s' WHERE " + CATALOG_ID + " = %d";
    public static final String CATALOG_UPDATE_PARTIAL_CONTENT = "UPDATE catalogs SET partialcontent = '%s' WHERE " + CATALOG_ID + " = %d";

    /**
     * The UNIQUE constraint allows one row per catalog number and customer pair; partialcontent
     * defaults to the Full constant's name, so rows inserted without it read back as full content.
     */
    public static final String CATALOG_CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS catalogs (" +
            CATALOG_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "bytes INT, " +
            "catalog INT, " +
	        "customer VARCHAR(20), " +
            "height INT, " +
            "pages INT, " +
            "published DATE, " +
            "title VARCHAR(40), " +
            "version INT, " +
            "width INT, " +
	        "folderID VARCHAR(40), " +
	        AUTO_DELETE_PREVENTION + " INT default 0, " +
            BOOKMARK + " VARCHAR(60), " +
	        "type VARCHAR(15), " +
	        "partialcontent VARCHAR(16) DEFAULT '" + PartialContent.Full.name() + "', " +
	        "edition VARCHAR(40), " +
	        "generated DATETIME, " +
	        "CONSTRAINT cc UNIQUE (catalog, customer)" +
            ");";

    private static final String DIVIDER = "$";
    private static final String EMPTY_BOOKMARK = DIVIDER + DIVIDER;

    private static final long serialVersionUID = 2081107821570649724L;

    /**
     * Stays -1 until setCatalogID supplies the database key; equals and hashCode depend only on
     * this value.
     */
    private long catalogID = -1;
    private String bookmark = "";
    private boolean mAutoDeletePrevention;
    private PartialContent partialContent = PartialContent.Full;

    public Catalog(long catalogID, String customer, String generated, String published, int catalog, int pages, int version, int bytes, int height,
            int width, String title, String folderID, boolean isArchive, boolean autoDeletePrevention, String bookmark, String type, String edition) {

        super(customer, generated, published, catalog, pages, version, width, height, bytes, folderID, isArchive, edition);

	    this.catalogID = catalogID;
        this.title = title;
        this.mAutoDeletePrevention = autoDeletePrevention;
        this.bookmark = bookmark;
        // A non-null type must be the exact name of a PartialContent constant, otherwise valueOf
        // throws IllegalArgumentException.
        this.partialContent = (type != null)
                ? PartialContent.valueOf(type)
                : PartialContent.Full;
    }

    @Override
    public int compareTo(Object another) {
        // Orders catalogs by comparing their published strings lexically; the cast throws
        // ClassCastException for any argument that is not a Catalog.
        return published.compareTo(((Catalog) another).getPublished());
    }

    public void setCatalogID(long catalogID) {
        this.catalogID = catalogID;
    }

    public void setAutoDeletePrevention(boolean pPrevention) {
        mAutoDeletePrevention = pPrevention;
    }

	public void setBookmark(int page, int article, int scrollTo) {
		// Produces "page$article$scrollTo", e.g. 12, 3 and 450 give "12$3$450".
		this.bookmark = page + DIVIDER + article + DIVIDER + scrollTo;
	}

	public void setBookmark(int value, Bookmark bm) {

		// Called for its side effect: a null or empty bookmark becomes "$$", so the split below
		// yields three empty fields to replace.
		getBookmark();

		// The -1 limit keeps trailing empty strings; without it "4$$" would split to just ["4"],
		// and the Article and ScrollTo slots would vanish.
		String[] subStrings = DIVIDER_PATTERN.split(this.bookmark, -1);

		StringBuilder sb = new StringBuilder();
		for (int i=0; i < subStrings.length; i++) {

			// Only the field at the enum's index is replaced, e.g. "4$$" with Article and 7
			// becomes "4$7$"; an index beyond the existing fields leaves the bookmark unchanged.
			if (bm.getIndex() == i) {
				sb.append(value);
			}
			else {
				sb.append(subStrings[i]);
			}

			if (i != subStrings.length - 1) {
				sb.append(DIVIDER);
			}
		}

		this.bookmark = sb.toString();
	}

	/**
	 * Each constant's index is its field position in the bookmark string.
	 */
	public enum Bookmark {

		Page(0),
		Article(1),
		ScrollTo(2);

		private final int index;

		Bookmark(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}
	}

	public long getDatabaseID() {
		return catalogID;
	}

    @Override
	public int getHeight() {
        // A stored height of zero or less falls back to the default thumbnail height from
        // resources; getWidth does the same for width.
        return (height > 0) ? height : Application.getVR().getInteger(R.integer.default_catalog_thumb_height);
	}

    public boolean getAutoDeletePrevention() {
        return mAutoDeletePrevention;
    }

    @Override
	public int getWidth() {
        return (width > 0) ? width :  Application.getVR().getInteger(R.integer.default_catalog_thumb_width);
	}

	public boolean isWidthSmallerThanHeight() {
        // Uses the getters, so the fallback sizes take part in the comparison.
        return (getWidth() < getHeight());	}

	public String getBookmark() {

        if (bookmark == null || bookmark.length() <= 0) {
            bookmark = EMPTY_BOOKMARK;
        }

		return bookmark;
	}

	public int getBookmark(Bookmark bm) {

		// -1 is returned both for an empty field and for a position the bookmark string does not
		// have.
		int ret = -1;

		getBookmark();

		String[] subStrings = DIVIDER_PATTERN.split(this.bookmark, -1);

		for (int i=0; i < subStrings.length; i++) {

			if (bm.getIndex() == i) {

				String substring = subStrings[i];
				if (substring.length() != 0) {
					// A non-numeric field makes Integer.valueOf throw NumberFormatException.
					ret = Integer.valueOf(substring);
				}
				break;
			}
		}

		return ret;
	}

	public boolean isArchive() {
		return archive;
	}

	public PartialContent getPartialContent() {
		return partialContent;
	}

	public void setPartialContent(PartialContent partialContent) {
        this.partialContent = partialContent;
	}

	public String getLocalFileLocation(FileType filepattern, int catalogPage) {
		return getFolderForCatalog() + Application.getVR().getString(filepattern.getValue(), catalogPage);
	}

	public String getLockFilename() {
		return "kiosk_" + getCustomer() + "_" + getCatalog() + ".lck";
	}

    /**
     * Convert this model to a list of content values
     * @return the values to insert into the catalogs table
     */
    @Override
    public ContentValues getInsertValues()
    {
	    // catalogID, star and bookmark are left out; width and height are the raw fields, not the
	    // resource defaults the getters substitute.
	    ContentValues values = new ContentValues();
	    values.put("customer", customer);
        values.put("generated", generated);
	    values.put("published", published);
	    values.put("catalog", catalog);
	    values.put("pages", pages);
	    values.put("version", version);
	    values.put("bytes", bytes);
	    values.put("height", height);
	    values.put("width", width);
	    values.put("title", title);
	    values.put("folderID", folderID);
	    // The type column records only the archive flag, while the partial-content state goes to
	    // its own column.
	    values.put("type", (archive ? "archive" : ""));
        values.put("partialcontent", partialContent.name());
        values.put("edition", edition);

        return values;
    }

	public static boolean deleteCatalog(Catalog catalog) {

		boolean success = false;

		// Debug checking of dependency on catalog
		L.d(TAG, "debug_stop_downloading_catalog " + catalog);

		DatabaseHelper db = DatabaseHelper.getDatabaseHelper();

		// Nothing else is cleaned up unless this database delete succeeds.
		success = db.deleteCatalogAndData(catalog);

		if (success) {
			// Runs after the rows are gone, so the remaining-catalog query inside no longer counts
			// this catalog.
			deleteTemplatePackage(catalog.getCustomer(), catalog.getFolderId());

            // The whole "spreads" disk cache is cleared, not only the entries of this catalog.
            SpreadCache.ImageCacheParams cacheParams = new SpreadCache.ImageCacheParams(Application.getAppContext(), "spreads");
            cacheParams.initDiskCacheOnCreate = true;

            SpreadCache spreadCache = new SpreadCache(cacheParams);
			spreadCache.clearCache();
			spreadCache.close();

			ArticleStatusHelper.clearRead(catalog.getCatalog());

			// Remove from file storage
			Storage storage = Storage.getInstance();
			File path = storage.getFile(catalog.getFolderForCatalog());
			if (path != null && path.exists()) {

				if (!storage.deleteDirectory(path)) {

					// A failed folder delete makes the result false even though the database rows
					// are already removed.
					success = false;

					L.e(TAG, "Error deleting path " + path);
				}
				else {

					L.d(TAG, "Deleted path " + path);

					// The parent customer/catalog directory is removed only once it holds no
					// files.
					if (storage.numberOfFilesInDirectory(catalog.getCustomer() + "/" + catalog.getCatalog()) == 0) {

						File dir = storage.getFile(catalog.getCustomer() + "/" + catalog.getCatalog());
						if (storage.deleteDirectory(dir)) {
							L.d(TAG, "Deleted empty catalog path " + dir);
						}
					}
				}
			}
			else {
				L.d(TAG, "Catalog path doesn't exist " + path);
			}
		}

		return success;
	}

	private static void deleteTemplatePackage(String customer, String folder) {

		DatabaseHelper db = DatabaseHelper.getDatabaseHelper(Application.getAppContext());
		// Quotes are doubled so the values stay SQL string literals
		String selection = "customer = '" + String.valueOf(customer).replace("'", "''") + "'";
		// A null or empty folder widens the check to every catalog of the customer; String.valueOf
		// turns a null customer into the text "null".
		if (folder != null && folder.length() > 0) {
			selection += " AND folderID = '" + folder.replace("'", "''") + "'";
		}

		// The removal task starts only when the query returns an empty list; a null result starts
		// nothing.
		List<Catalog> catalogs = db.getCatalogs("1", null, selection);
		if (catalogs != null && catalogs.size() == 0) {
			RemoveTemplatePackageTask removeTask = new RemoveTemplatePackageTask(customer, folder);
			removeTask.execute();
		}
	}

	public String getNameOfCatalog() {
		// An empty title falls back to the edition; otherwise any text matching the provisional
		// title date pattern is stripped.
		return TextUtils.isEmpty(title) ? edition : Provisional.sTitleDatePattern.matcher(title).replaceAll("");
	}

	public String getFormattedTitle() {
		String dateFormat = Application.getVR().getString(R.string.library_date);
		// The published value is converted from YYYYMMDD into the library_date resource format and
		// appended after " - ".
		return getNameOfCatalog() + " - " + DateHelper.convertYYYYMMDD2Format(getPublished(), dateFormat);
	}

	public int getCatalogFilesVersion() {

	    // Stays -1 when storage returns no info file, when the JSON has no integer "version", or
	    // when reading or parsing fails.
	    int ret = -1;

        String infoPath = getInfoFilePath();
        File infoFile = Storage.getInstance().getFile(infoPath);
        if (infoFile != null) {
            try {
                String infoJson = FileUtils.readFileToString(infoFile);
                JSONObject infoObj = new JSONObject(infoJson);
                ret = infoObj.optInt("version", -1);
            }
            catch (FileNotFoundException ex) {
                // No info file, keep the default version
            }
            catch (JSONException | IOException ex) {
                // Other read and JSON failures are logged, and the method still returns -1.
                L.w(TAG, ex.getMessage(), ex);
            }
        }

        return ret;
    }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Catalog catalog = (Catalog) o;

		// Only catalogID is compared, so two unsaved catalogs that both hold -1 are equal.
		if (catalogID != catalog.catalogID) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by XOR-ing its high and low halves, the same result as
		// Long.hashCode.
		return (int) (catalogID ^ (catalogID >>> 32));
	}
}
