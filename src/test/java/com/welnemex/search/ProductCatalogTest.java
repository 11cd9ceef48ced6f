/*
 * Drives product download, colour search, text search, online search and the filter set through
 * the VariableColor module. Each test initializes with its own subscription id, optionally first
 * writing a product zip into the served folder, and most then download before querying. The server
 * serves a temp folder seeded with products.json instead of example/data. The zips written there
 * stay for the whole class, since the folder is static.
 */
package com.welnemex.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.welnemex.SdkTestBase;
import com.welnemex.VariableColorModule;
import com.welnemex.stubs.server.ServerStandIn;
import com.welnemex.util.zip.ZipFileDownloadTask;
import com.welnemex.util.zip.ZipFileNode;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Product download, colour and text search and the filter set, through VariableColor as MainPackage makes it. */
public class ProductCatalogTest extends SdkTestBase {
    private static final long PACKAGE = 7;
    private static File data;
    private VariableColorModule module;

    /** Serves a folder of its own, where each test writes its product zip, with the catalogue the search service reads. */
    @BeforeClass
    public static void startServer() throws Exception {
        data = Files.createTempDirectory("products").toFile();
        Files.copy(new File("example/data/products.json").toPath(), new File(data, "products.json").toPath());
        // Assigned to the base's static field, which the base @AfterClass closes.
        server = ServerStandIn.start(data);
    }

    /** Each test starts the SDK with its own subscription, so no earlier start is reused. */
    private void start(long subscription, boolean withZip) throws Exception {
        // The zip for this package and subscription is written before the SDK starts.
        if (withZip) ProductZip.write(context, data, PACKAGE, subscription);
        module = (VariableColorModule) modules.get("VariableColor");
        assertEquals(true, initialize("{\"device_api_key\":\"k\",\"platform_key\":\"p\",\"session_token\":\"s\","
                + "\"subscription_id\":" + subscription + ",\"package_id\":" + PACKAGE + "}").value);
    }

    private void download() throws Exception {
        // A new subscription must need a download.
        assertTrue(VariableColorModule.variable.getProductManager().isDownloadRequired());
        List<Boolean> onMain = new CopyOnWriteArrayList<>();
        // Records for each event whether it arrived on the main looper's thread.
        context.addDeviceEventListener((name, data) -> onMain.add(Looper.myLooper() == Looper.getMainLooper()));
        Answer answer = call(p -> module.downloadProducts(p));
        assertNull(answer.code);
        // Delivers progress events still posted to the main looper before they are counted.
        idle();
        assertTrue(count("productDownloadDidUpdate") > 0);
        // download and extraction progress alike reach the host on the main thread
        assertFalse(onMain.contains(false));
    }

    private List<String> search(String params) throws Exception {
        Answer answer = call(p -> module.searchProducts(map(params), p));
        assertNull(answer.code);
        ReadableArray results = (ReadableArray) answer.value;
        List<String> out = new ArrayList<>();
        // dE is never below zero, so starting at 0 checks the first result too; results without dE
        // are not checked.
        double last = 0;
        for (int i = 0; i < results.size(); i++) {
            ReadableMap r = results.getMap(i);
            if (r.hasKey("dE")) {
                assertTrue("ascending dE", r.getDouble("dE") >= last);
                last = r.getDouble("dE");
            }
            // Keeps the result order, so callers can compare sequences.
            out.add(r.getMap("product").getString("uuid"));
        }
        return out;
    }

    /**
     * A product colour search around L 44, a −5, b −29 (D50, 2°), by ΔE2000 up to 40, with the
     * given skip and limit.
     */
    private static String colorSearch(int skip, int limit) {
        return "{\"search_type\":\"products\",\"skip\":" + skip + ",\"limit\":" + limit + ",\"color_term\":{\"adjusted_lab\":"
                + "{\"L\":44,\"a\":-5,\"b\":-29,\"illuminant\":\"D50\",\"observer\":\"TWO_DEGREE\"}},"
                + "\"color_search_opts\":{\"illuminant\":\"D50\",\"observer\":\"TWO_DEGREE\",\"delta_e\":\"de_2000\",\"max_delta_e\":40}}";
    }

    @Test
    public void downloadThenColorSearchGivesNearestInDeltaEOrderWithSkipAndLimit() throws Exception {
        start(101, true);
        download();
        assertFalse(VariableColorModule.variable.getProductManager().isDownloadRequired());

        // Within the ±30 Lab box only p1, p2, p3 and the inspiration p8 lie; product searches leave p8 out.
        List<String> all = search(colorSearch(0, 10));
        assertEquals(3, all.size());
        assertEquals("p1", all.get(0));
        // Skip 1 with limit 2 must give the second and third of the full list.
        assertEquals(all.subList(1, 3), search(colorSearch(1, 2)));

        // A newer zip on the server asks for a new download.
        new File(data, "products/vp-dbs-101.zip").setLastModified(System.currentTimeMillis() + 3_600_000);
        assertTrue(VariableColorModule.variable.getProductManager().isDownloadRequired());
    }

    @Test
    public void colorSearchKeepsEachProductsClosestMatchWhateverItsBatch() throws Exception {
        start(106, true);
        download();
        // p8's colour 1 lies at this Lab in the adjusted batch, and a little off in batch b1, which is compared first.
        String lab = "\"L\":46,\"a\":-5,\"b\":-31,\"illuminant\":\"D50\",\"observer\":\"TWO_DEGREE\"}";
        // The adjusted Lab and the b1 batch carry the same numbers, and the result must still
        // report the adjusted match at dE 0.
        Answer answer = call(p -> module.searchProducts(map("{\"search_type\":\"inspirations\",\"online_mode\":\"offline\",\"color_term\":{\"adjusted_lab\":{" + lab
                + ",\"batched_labs\":[{\"batch\":\"b1\"," + lab + "]},\"color_search_opts\":{\"illuminant\":\"D50\","
                + "\"observer\":\"TWO_DEGREE\",\"delta_e\":\"de_2000\"}}"), p));
        ReadableMap p8 = ((ReadableArray) answer.value).getMap(0);
        assertEquals("p8", p8.getMap("product").getString("uuid"));
        assertEquals(0, p8.getDouble("dE"), 1e-6);
        assertEquals("adjusted", p8.getString("matched_batch"));
    }

    @Test
    public void textSearchWithFilterAndSort() throws Exception {
        start(102, true);
        download();
        // %s sets the sort direction; the upper-case term still finds Acme products.
        String acmeBlue = "{\"search_type\":\"products\",\"text_term\":\"BLUE\",\"color_search_opts\":{},"
                + "\"filter_descriptors\":[{\"k\":\"brand\",\"v\":\"acme\",\"kt\":\"Brand\",\"vt\":\"Acme\"}],"
                + "\"sort_descriptors\":[{\"sort_key\":\"Vendor Order\",\"sort_ascending\":%s}]}";
        assertEquals(List.of("p3", "p1"), search(String.format(acmeBlue, "true")));
        // Reversing the direction reverses the order.
        assertEquals(List.of("p1", "p3"), search(String.format(acmeBlue, "false")));
    }

    @Test
    public void onlineSearchAnswersFromTheServiceWithoutLocalDatabase() throws Exception {
        // No zip and no download here, so these results can only come from the online service.
        start(105, false);
        assertEquals(List.of("p3", "p1"), search("{\"search_type\":\"products\",\"online_mode\":\"online\",\"text_term\":\"BLUE\","
                + "\"color_search_opts\":{},\"filter_descriptors\":[{\"k\":\"brand\",\"v\":\"acme\",\"kt\":\"Brand\",\"vt\":\"Acme\"}],"
                + "\"sort_descriptors\":[{\"sort_key\":\"Vendor Order\",\"sort_ascending\":true}]}"));
    }

    private static List<String> filters(Answer answer, String which) {
        ReadableArray array = ((ReadableMap) answer.value).getArray(which);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < array.size(); i++)
            out.add(array.getMap(i).getString("k") + "=" + array.getMap(i).getString("v"));
        // Natural order of the "k=v" strings, so comparisons do not depend on the order of the
        // answer.
        out.sort(null);
        return out;
    }

    @Test
    public void filterSetAddNarrowsAndRemoveRestores() throws Exception {
        start(103, true);
        download();
        List<String> initial = filters(call(p -> module.initializeFilters(map("{\"search_type\":\"products\"}"), p)), "availableFilters");
        assertTrue(initial.containsAll(List.of("brand=borel", "color_family=green", "finish=gloss")));

        Answer added = call(p -> module.addFilter("brand", "acme", p));
        assertEquals(List.of("brand=acme"), filters(added, "selectedFilters"));
        List<String> narrowed = filters(added, "availableFilters");
        // No Acme product is green; the selected key keeps all its values.
        assertFalse(narrowed.contains("color_family=green"));
        assertTrue(narrowed.containsAll(List.of("brand=borel", "color_family=blue", "finish=gloss")));

        // Given as "Acme", the display text, where addFilter took "acme"; the selection still
        // empties and the initial filters return.
        Answer removed = call(p -> module.removeFilter("brand", "Acme", p));
        assertEquals(List.of(), filters(removed, "selectedFilters"));
        assertEquals(initial, filters(removed, "availableFilters"));
    }

    @Test
    public void inspirationFilterSetNarrowsOverInspirationsOnly() throws Exception {
        start(107, true);
        download();
        // The answer is not read; the call sets the inspiration search type for addFilter.
        call(p -> module.initializeFilters(map("{\"search_type\":\"inspirations\",\"online_mode\":\"offline\"}"), p));
        // p8 is the only Acme inspiration; Acme products come in other finishes and families too.
        assertEquals(List.of("brand=acme", "brand=borel", "color_family=blue", "finish=matte"),
                filters(call(p -> module.addFilter("brand", "acme", p)), "availableFilters"));
    }

    @Test
    public void failedDownloadReportsMissingContentOrNetworkError() throws Exception {
        start(104, false);
        // No zip was written for subscription 104, and the download is rejected with 9021.
        assertEquals("9021", call(p -> module.downloadProducts(p)).code);

        String url = System.getProperty("welnemex.products.url");
        // Unreachable products URL, restored in finally; the download is rejected with 9020.
        System.setProperty("welnemex.products.url", "http://127.0.0.1:1/v1/");
        try {
            assertEquals("9020", call(p -> module.downloadProducts(p)).code);
        } finally {
            System.setProperty("welnemex.products.url", url);
        }

        // a damaged entry (its compressed data unreadable) fails the download instead of leaving a short file
        File zip = ProductZip.write(context, data, PACKAGE, 104);
        try (RandomAccessFile file = new RandomAccessFile(zip, "rw")) {
            // In a ZIP local header, offset 26 holds the name length and 28 the extra-field
            // length, little-endian, so reverseBytes turns readShort's big-endian value around;
            // the entry data starts at 30 plus both.
            file.seek(26);
            int nameAndExtra = Short.reverseBytes(file.readShort()) + Short.reverseBytes(file.readShort());
            file.seek(30 + nameAndExtra);
            // Overwrites the first byte of the first entry's compressed data.
            file.write(0xFF);
        }
        // The damaged entry makes the download reject with 9023.
        assertEquals("9023", call(p -> module.downloadProducts(p)).code);
    }

    /** The extract-all node, as the spectro-info download uses it, extracts the files of an archive's subfolders. */
    @Test
    public void extractAllKeepsTheArchiveSubfolders() throws Exception {
        File zip = new File(data, "products/vp-dbs-106.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A folder entry, then a file inside it.
            out.putNextEntry(new ZipEntry("models/"));
            out.putNextEntry(new ZipEntry("models/gloss.pb"));
            out.write("gloss".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        File dest = new File(context.getCacheDir(), "spectro/106");
        // The call is built from the same products URL setting, for subscription 106's zip, and
        // every entry is extracted under dest.
        new ZipFileDownloadTask(context, ColorCloudSearchService.generateZipDownloadCall(
                ColorCloudSearchService.setting("welnemex.products.url", ColorCloudSearchService.Amazon), 106),
                ZipFileNode.all(dest), null).download();
        // The file sits under models/ in dest, so the subfolder was kept.
        assertEquals("gloss", Files.readString(new File(dest, "models/gloss.pb").toPath()));
    }
}
