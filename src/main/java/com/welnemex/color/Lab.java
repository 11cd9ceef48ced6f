/*
 * Immutable L*a*b* value with its illuminant and observer, built directly, from a Gson JsonObject
 * or from a map. Both readers take the values at the top level or nested under "lab". They look up
 * L, a and b by exact key first, then by lower case, and fall back to D50 and TWO_DEGREE when the
 * names are absent.
 */
package com.welnemex.color;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class Lab implements LabColor {
    private final double l;
    private final double a;
    private final double b;
    private final Illuminants illuminant;
    private final Observer observer;

    public Lab(double l, double a, double b, Illuminants illuminant, Observer observer) {
        this.l = l;
        this.a = a;
        this.b = b;
        this.illuminant = illuminant;
        this.observer = observer;
    }

    /**
     * Reads {"L", "a", "b", "illuminant", "observer"}, or a batched entry holding those under
     * "lab"; D50 and TWO_DEGREE when the names are absent. A null object or missing value
     * throws NullPointerException.
     */
    public Lab(JsonObject object) {
        // The nested object is used only when "lab" holds a JSON object; any other "lab" value
        // leaves reading at the top level.
        JsonObject src = object.has("lab") && object.get("lab").isJsonObject() ? object.getAsJsonObject("lab") : object;
        this.l = number(src, "L").getAsDouble();
        this.a = number(src, "a").getAsDouble();
        this.b = number(src, "b").getAsDouble();
        JsonElement i = src.get("illuminant");
        JsonElement o = src.get("observer");
        // A JSON null counts as absent here, the same as a missing key.
        this.illuminant = i == null || i.isJsonNull() ? Illuminants.D50 : Illuminants.fromString(i.getAsString());
        this.observer = o == null || o.isJsonNull() ? Observer.TWO_DEGREE : Observer.fromString(o.getAsString());
    }

    private static JsonElement number(JsonObject src, String key) {
        // The lower-case fallback matters only for "L", which may arrive as "l". When neither key
        // exists, the NullPointerException message names the key.
        JsonElement e = src.has(key) ? src.get(key) : src.get(key.toLowerCase(Locale.US));
        return Objects.requireNonNull(e, key);
    }

    /** The map counterpart of Lab(JsonObject); values may be numbers or numeric strings. */
    public static Lab fromMap(Map<?, ?> map) {
        Object nested = map.get("lab");
        Map<?, ?> src = nested instanceof Map ? (Map<?, ?>) nested : map;
        Object i = src.get("illuminant");
        Object o = src.get("observer");
        return new Lab(
                toDouble(src, "L"), toDouble(src, "a"), toDouble(src, "b"),
                i == null ? Illuminants.D50 : Illuminants.fromString(i.toString()),
                o == null ? Observer.TWO_DEGREE : Observer.fromString(o.toString()));
    }

    private static double toDouble(Map<?, ?> src, String key) {
        // containsKey picks the exact key even when it maps to null. In that case {"L": null, "l":
        // 50} throws rather than using 50.
        Object v = src.containsKey(key) ? src.get(key) : src.get(key.toLowerCase(Locale.US));
        Objects.requireNonNull(v, key);
        // A string such as "50.5" is parsed; non-numeric text throws NumberFormatException.
        return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString());
    }

    @Override
    public double getL() {
        return l;
    }

    @Override
    public double getA() {
        return a;
    }

    @Override
    public double getB() {
        return b;
    }

    @Override
    public Illuminants getIlluminant() {
        return illuminant;
    }

    @Override
    public Observer getObserverAngle() {
        return observer;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Lab)) {
            return false;
        }
        Lab o = (Lab) other;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // the boxed Doubles hashed below. Only Lab instances compare equal, so a BLC with the same
        // values does not.
        return Double.compare(l, o.l) == 0 && Double.compare(a, o.a) == 0 && Double.compare(b, o.b) == 0
                && illuminant == o.illuminant && observer == o.observer;
    }

    @Override
    public int hashCode() {
        return Objects.hash(l, a, b, illuminant, observer);
    }

    @Override
    public String toString() {
        // Locale.US keeps a dot as the decimal separator whatever the device locale.
        return String.format(Locale.US, "Lab(%.4f, %.4f, %.4f, %s, %s)", l, a, b, illuminant, observer);
    }
}
