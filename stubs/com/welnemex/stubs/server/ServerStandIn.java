// Stands in for the outside services the SDK calls over HTTP: the device-data service (device messages, alignments,
// spectro-info zips), the sign-in service, the product-database download hosts and the catalogue search service. One
// JDK HTTP server on 127.0.0.1 answers from a data folder (layout in the comments below); start() points the SDK's
// base-URL properties at it.
package com.welnemex.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welnemex.bluetooth.InternalChromaDeviceMessage.Batch;
import com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.Lab;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ServerStandIn implements AutoCloseable {

    private static final Pattern PRODUCTS = Pattern.compile(".*/vp-dbs-(\\d+)\\.zip");
    private static final Pattern DEVICE = Pattern.compile("/chromaminer/v1/devices/([^/]+)(/alignment)?");
    private static final Pattern SPECTRO = Pattern.compile("/chromaminer/v1/spectro/([^/]+)\\.zip");
    private static final Pattern SEARCH = Pattern.compile("/ss/v2/(search2|filters3|filters3/inspirations)");

    private final HttpServer server;
    private final File data;

    private ServerStandIn(File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves the data folder and points the SDK's base URLs at this server. */
    public static ServerStandIn start(File dataFolder) throws IOException {
        ServerStandIn s = new ServerStandIn(dataFolder);
        System.setProperty("welnemex.chromaminer.url", s.url("/chromaminer/"));
        System.setProperty("welnemex.auth.url", s.url("/auth/"));
        System.setProperty("welnemex.products.url", s.url("/v1/"));
        System.setProperty("welnemex.products.cache.url", s.url("/product-db-zips/v1/"));
        System.setProperty("welnemex.search.url", s.url("/ss/"));
        return s;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Matcher m;
            if (path.equals("/auth/v1/sdk/auth") && exchange.getRequestMethod().equals("POST")) {
                // auth.json: {"<developer token>": {credentials answered to that token}}
                JsonObject request = readBody(exchange);
                JsonObject tokens = readJson(new File(data, "auth.json")).getAsJsonObject();
                JsonElement token = request.get("developer_token");
                if (token == null || token.isJsonNull() || !tokens.has(token.getAsString())) {
                    send(exchange, 401, "application/json", "{\"error\":\"unknown token\"}".getBytes(StandardCharsets.UTF_8), null);
                } else {
                    send(exchange, 200, "application/json", tokens.get(token.getAsString()).toString().getBytes(StandardCharsets.UTF_8), null);
                }
            } else if ((m = DEVICE.matcher(path)).matches()) {
                // devices/<serial>.json: the device description; its "alignment" member is the alignment answer
                File file = new File(data, "devices/" + m.group(1) + ".json");
                JsonObject device = file.isFile() ? readJson(file).getAsJsonObject() : null;
                if (device == null || (m.group(2) != null && !device.has("alignment"))) {
                    send(exchange, 404, "text/plain", new byte[0], null);
                } else if (m.group(2) != null) {
                    send(exchange, 200, "application/json", device.get("alignment").toString().getBytes(StandardCharsets.UTF_8), null);
                } else {
                    send(exchange, 200, "application/x-protobuf", toMessage(device).toByteArray(), null);
                }
            } else if ((m = SPECTRO.matcher(path)).matches()) {
                sendFolderZip(exchange, new File(data, "spectro/" + m.group(1)));
            } else if ((m = PRODUCTS.matcher(path)).matches()) {
                // products/vp-dbs-<sub>.zip as it is, else the folder products/<sub>/ zipped
                File zip = new File(data, "products/vp-dbs-" + m.group(1) + ".zip");
                if (zip.isFile()) {
                    send(exchange, 200, "application/zip", Files.readAllBytes(zip.toPath()), new Date(zip.lastModified()));
                } else {
                    sendFolderZip(exchange, new File(data, "products/" + m.group(1)));
                }
            } else if ((m = SEARCH.matcher(path)).matches() && exchange.getRequestMethod().equals("POST")) {
                // products.json: the catalogue, each product in the shape Product.create reads
                JsonObject request = readBody(exchange);
                JsonArray catalogue = readJson(new File(data, "products.json")).getAsJsonArray();
                JsonObject answer = m.group(1).equals("search2") ? search(catalogue, request.getAsJsonObject("search"))
                        : filters(catalogue, request, m.group(1).endsWith("inspirations"));
                send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8), null);
            } else {
                send(exchange, 404, "text/plain", new byte[0], null);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    /**
     * search2: the products of the kind asked for (the category "Inspirations" an inspiration search adds selects the
     * inspiration products) that match every filter attribute and hold the text term in a translated value; nearest
     * to adjusted_lab first (CIEDE2000 to the product's nearest colour), else in the sort order; then skip and limit.
     */
    private static JsonObject search(JsonArray catalogue, JsonObject search) {
        JsonObject attributes = search.getAsJsonObject("filter").getAsJsonObject("attributes");
        JsonArray category = attributes.has("category") ? attributes.getAsJsonArray("category") : new JsonArray();
        boolean inspirations = category.remove(new JsonPrimitive("Inspirations"));
        if (category.isEmpty()) attributes.remove("category");
        String text = search.has("text_term") ? search.get("text_term").getAsString().toLowerCase(Locale.ROOT) : null;
        Lab target = search.has("adjusted_lab") ? new Lab(search.getAsJsonObject("adjusted_lab")) : null;

        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : catalogue) {
            JsonObject product = e.getAsJsonObject().deepCopy();
            if (isInspiration(product) != inspirations || !matches(product, attributes)) continue;
            if (text != null && array(product, "attributes").asList().stream().noneMatch(a ->
                    a.getAsJsonObject().get("vt").getAsString().toLowerCase(Locale.ROOT).contains(text))) continue;
            if (target != null) {
                JsonObject nearest = null;
                double best = Double.MAX_VALUE;
                for (JsonElement c : array(product, "colors")) {
                    double dE = ColorDelta.compare(ColorDelta.Types.DeltaE2000, target, new Lab(c.getAsJsonObject()));
                    if (dE < best) {
                        best = dE;
                        nearest = c.getAsJsonObject();
                    }
                }
                if (nearest == null) continue;
                product.addProperty("dE", best);
                product.add("matched_color_index", nearest.get("index"));
                product.add("matched_batch", nearest.get("batch"));
            }
            found.add(product);
        }

        Comparator<JsonObject> order = (p, q) -> 0;
        if (target != null) {
            order = Comparator.comparingDouble(p -> p.get("dE").getAsDouble());
        } else {
            for (JsonElement sort : search.getAsJsonArray("sort")) {
                for (Map.Entry<String, JsonElement> entry : sort.getAsJsonObject().entrySet()) {
                    String key = entry.getKey();
                    Comparator<JsonObject> by = (p, q) -> p.get(key).getAsJsonPrimitive().isNumber()
                            ? Double.compare(p.get(key).getAsDouble(), q.get(key).getAsDouble())
                            : p.get(key).getAsString().compareToIgnoreCase(q.get(key).getAsString());
                    order = order.thenComparing(entry.getValue().getAsString().equals("DESC") ? by.reversed() : by);
                }
            }
        }
        found.sort(order);

        JsonArray products = new JsonArray();
        found.stream().skip(search.get("skip").getAsInt()).limit(search.get("limit").getAsInt()).forEach(products::add);
        JsonObject answer = new JsonObject();
        answer.addProperty("count", found.size());
        answer.add("products", products);
        return answer;
    }

    /**
     * filters3 (other products) and filters3/inspirations: each filter attribute's key with its values over the
     * products of that kind that match the filter attributes sent (available_filters), and over all of them.
     */
    private static JsonObject filters(JsonArray catalogue, JsonObject request, boolean inspirations) {
        JsonObject attributes = request.getAsJsonObject("filter").getAsJsonObject("attributes");
        Map<String, Set<String>> available = new TreeMap<>(), all = new TreeMap<>();
        for (JsonElement e : catalogue) {
            JsonObject product = e.getAsJsonObject();
            if (isInspiration(product) != inspirations) continue;
            boolean matching = matches(product, attributes);
            for (JsonElement a : array(product, "attributes")) {
                JsonObject attribute = a.getAsJsonObject();
                if (!attribute.has("filter") || !attribute.get("filter").getAsBoolean()) continue;
                String key = attribute.get("k").getAsString(), value = attribute.get("v").getAsString();
                all.computeIfAbsent(key, k -> new TreeSet<>()).add(value);
                if (matching) available.computeIfAbsent(key, k -> new TreeSet<>()).add(value);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("available_filters", filterList(available));
        answer.add("all_filters", filterList(all));
        return answer;
    }

    private static JsonArray filterList(Map<String, Set<String>> filters) {
        JsonArray list = new JsonArray();
        filters.forEach((key, values) -> {
            JsonObject filter = new JsonObject();
            filter.addProperty("filter_key", key);
            JsonArray array = new JsonArray();
            for (String value : values) {
                JsonObject v = new JsonObject();
                v.addProperty("filter_value", value);
                array.add(v);
            }
            filter.add("filter_values", array);
            list.add(filter);
        });
        return list;
    }

    private static JsonArray array(JsonObject product, String key) {
        return product.has(key) ? product.getAsJsonArray(key) : new JsonArray();
    }

    private static boolean isInspiration(JsonObject product) {
        return product.has("is_inspiration") && product.get("is_inspiration").getAsBoolean();
    }

    /** Whether, for every key sent, the product has an attribute of that key whose value is in the key's list. */
    private static boolean matches(JsonObject product, JsonObject attributes) {
        for (Map.Entry<String, JsonElement> wanted : attributes.entrySet()) {
            if (array(product, "attributes").asList().stream().map(JsonElement::getAsJsonObject).noneMatch(a ->
                    a.get("k").getAsString().equals(wanted.getKey()) && wanted.getValue().getAsJsonArray().contains(a.get("v"))))
                return false;
        }
        return true;
    }

    private static void sendFolderZip(HttpExchange exchange, File dir) throws IOException {
        File[] files = dir.listFiles(File::isFile);
        if (files == null) {
            send(exchange, 404, "text/plain", new byte[0], null);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        long modified = 0;
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f : files) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
                modified = Math.max(modified, f.lastModified());
            }
        }
        send(exchange, 200, "application/zip", bytes.toByteArray(), new Date(modified));
    }

    private static ChromaDevice toMessage(JsonObject device) {
        ChromaDevice.Builder builder = ChromaDevice.newBuilder()
                .setChromaModel(device.get("chroma_model").getAsString())
                .setSerial(device.get("serial").getAsString());
        for (JsonElement c : device.getAsJsonArray("calibrations")) {
            JsonObject cal = c.getAsJsonObject();
            JsonObject batch = cal.getAsJsonObject("batch");
            Batch.Builder b = Batch.newBuilder().setBatchNumber(batch.get("batch_number").getAsInt());
            for (JsonElement a : batch.getAsJsonArray("adjustment_methods")) {
                JsonObject method = a.getAsJsonObject();
                b.addAdjustmentMethods(ChromaDevice.AdjustmentMethod.newBuilder()
                        .setPhysicalTextureType(method.get("physical_texture_type").getAsString())
                        .setPriority(method.get("priority").getAsInt())
                        .setAdjustmentMethodData(text(method.get("adjustment_method_data"))));
            }
            builder.addCalibrations(ChromaDevice.ChromaCalibration.newBuilder()
                    .setPriority(cal.get("priority").getAsInt())
                    .setBatch(b)
                    .setDataJson(text(cal.get("data_json")))
                    .setCalColorSetReferenceDataJson(text(cal.get("cal_color_set_reference_data_json"))));
        }
        return builder.build();
    }

    /** A string member as it is, any other JSON value as its JSON text. */
    private static String text(JsonElement e) {
        return e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : e.toString();
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonElement readJson(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body, Date lastModified) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (lastModified != null) {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            exchange.getResponseHeaders().set("Last-Modified", format.format(lastModified));
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
